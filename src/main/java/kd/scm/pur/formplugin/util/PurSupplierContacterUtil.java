/*
 * When a supplier is chosen on a form, its bizpartner is copied into the data model and the
 * contacter field is reset and then refilled from that partner's enabled admin supplier users.
 * supplierChange scans the supplier's properties, acts only on bizpartner_id, and hands the id to
 * setContacter for the user lookup.
 */
package kd.scm.pur.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;

public class PurSupplierContacterUtil {
    /**
     * 供应商改变
     *
     * @param dataModel
     * @param supplier
     */
    public static final void supplierChange(IDataModel dataModel, DynamicObject supplier) {
        // Only the bizpartner_id key triggers an action; all other properties are ignored.
        List<String> proEntity = DynamicObjectUtil.getEntryentityProperties(supplier.getDynamicObjectType());

        for (String key : proEntity
                ) {
            Object value = supplier.get(key);
            switch (key) {
                case "bizpartner_id":
                    dataModel.setValue("bizpartner", value);
                    // Clearing first means that when no admin user is found, contacter stays empty
                    // instead of keeping the previous supplier's contact.
                    dataModel.setValue("contacter", null);
                    setContacter(dataModel, value, "contacter");
                    break;
            }
        }
    }

    /**
     * The id is converted through toString, so a Long 1001 or the text "1001" both become 1001L.
     */
    private static void setContacter(IDataModel dataModel, Object bizpartnerId, String property) {
        Set<Long> bizpartnerIdSet = new HashSet<>(1);
        Long bizpartnerid = Long.valueOf(bizpartnerId.toString());
        bizpartnerIdSet.add(bizpartnerid);
        DynamicObject dataEntity = dataModel.getDataEntity();
        Map<Long, List<Long>> adminSupUserId = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(bizpartnerIdSet);
        if (!adminSupUserId.isEmpty()) {
            DynamicProperty contacter = dataEntity.getDynamicObjectType().getProperty(property);
            List<Long> supplierUserIds = adminSupUserId.get(bizpartnerid);
            if (!supplierUserIds.isEmpty()) {
                dataModel.setValue(property, supplierUserIds.get(0));
                // Sets the contacter to the first admin user id in the list, as the basedata
                // object loaded from cache for the property's basedata type.
                dataModel.setValue(property, BusinessDataServiceHelper.loadSingleFromCache(supplierUserIds.get(0), ((BasedataProp) contacter).getDynamicComplexPropertyType()));
            }
        }
    }
}
