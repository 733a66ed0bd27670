// Stand-in for the host platform's bill data model.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType entityType) {
        super(entityType);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    public void load(Object pk) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, getEntityType().getName());
        if (stored != null) {
            setDataEntity(stored);
        }
    }
}
