// Stand-in for the supplier chat service: chat groups held as yzj_chatgroup records.
package kd.scm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplierChatEngineUtil {
    public static Map<String, Object> createSupplierChat(DynamicObject supplier) {
        Map<String, Object> result = new HashMap<>();
        result.put("succed", "false");
        if (supplier == null) {
            result.put("message", "No supplier to chat with.");
            return result;
        }
        long bizPartnerId = supplier.getLong("bizpartner.id");
        List<Long> users = BizPartnerUtil
                .getEnableAdminSupplierUserIdsMapByBizPartner(Collections.singleton(bizPartnerId)).get(bizPartnerId);
        if (users.isEmpty()) {
            result.put("message", "The supplier has no enabled administrator to chat with.");
            return result;
        }
        DynamicObject group = QueryServiceHelper.queryOne("yzj_chatgroup", "openid",
                new QFilter[] {new QFilter("supplier", "=", supplier.getPkValue())});
        String openId;
        if (group == null) {
            DynamicObject newGroup = BusinessDataServiceHelper.newDynamicObject("yzj_chatgroup");
            openId = UUID.randomUUID().toString();
            newGroup.set("supplier", supplier.getPkValue());
            newGroup.set("openid", openId);
            SaveServiceHelper.save(new DynamicObject[] {newGroup});
        } else {
            openId = group.getString("openid");
        }
        result.put("succed", "true");
        result.put("data", openId);
        return result;
    }
}
