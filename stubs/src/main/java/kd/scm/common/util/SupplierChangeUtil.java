// Stand-in for the maker's shared library: header fields that follow the supplier.
package kd.scm.common.util;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class SupplierChangeUtil {
    public static void supplierChange(IDataModel model, DynamicObject supplier) {
        long bizPartnerId = supplier.getLong("bizpartner.id");
        model.setValue("bizpartner", bizPartnerId == 0 ? null : bizPartnerId);
        List<Long> users = BizPartnerUtil
                .getEnableAdminSupplierUserIdsMapByBizPartner(Collections.singleton(bizPartnerId)).get(bizPartnerId);
        model.setValue("contacter", users.isEmpty() ? null : users.get(0));
    }
}
