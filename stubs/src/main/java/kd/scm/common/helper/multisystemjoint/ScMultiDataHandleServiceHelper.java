// Stand-in for the multi-system joint handler: the other ERP's bills of a manual scene are created in the store.
package kd.scm.common.helper.multisystemjoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.CommonUtil;

public class ScMultiDataHandleServiceHelper {
    public static MultiDataHandleResult executeManualSceneHandle(String sceneNumber, List<DynamicObject> rows,
            String billIdField, String channelField, Map<String, String> customParam) {
        String targetEntity = customParam.get("targetEntity");
        if (rows == null || rows.isEmpty()) {
            return new MultiDataHandleResult(false, null, "Scene " + sceneNumber + " has nothing to push to " + targetEntity + ".");
        }
        Map<String, Object> answer = new HashMap<>();
        String suffix = billIdField.substring("billid".length());
        boolean receive = sceneNumber.startsWith("manualtoreceive");
        Map<String, String> transfer = JSON.parseObject(customParam.get("transferPropertyMap"), Map.class);
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String channel = row.getString(channelField);
            if ((channel == null || channel.isEmpty()) && SystemJointChannelHelper.getDefaultJointChannelId() == null) {
                answer.put("succed", Boolean.FALSE);
                answer.put("message", "No data channel leads to the other system.");
                return new MultiDataHandleResult(true, JSON.toJSONString(answer), null);
            }
            groups.computeIfAbsent(row.getString(billIdField), k -> new ArrayList<>()).add(row);
        }
        List<Object> entryIds = new ArrayList<>();
        rows.forEach(row -> entryIds.add(row.get("entryid" + suffix)));
        DynamicObject[] dispatchBills = BusinessDataServiceHelper.load("pur_saloutstock", "id",
                new QFilter[] {new QFilter("materialentry.id", "in", entryIds)});
        List<DynamicObject> targets = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            for (DynamicObject row : group) {
                BigDecimal qty = CommonUtil.getBigDecimalPro(row.get("receiveqty" + suffix));
                DynamicObject entry = findEntry(dispatchBills, row.getString("entryid" + suffix));
                if (entry == null || qty.compareTo(ApiUtil.getLeftQty(entry)) > 0) {
                    answer.put("succed", Boolean.FALSE);
                    answer.put("message", "Quantity " + qty.toPlainString() + " of dispatch bill "
                            + row.getString("billno" + suffix) + " is over what is left.");
                    return new MultiDataHandleResult(true, JSON.toJSONString(answer), null);
                }
                String field = receive ? "sumreceiptqty" : "suminstockqty";
                entry.set(field, entry.getBigDecimal(field).add(qty));
                DynamicObject targetRow = target.getDynamicObjectCollection("billentry").addNew();
                ApiUtil.copy(row, "entryid" + suffix, targetRow, "srcsysbillentryid");
                ApiUtil.copy(row, "poentryid" + suffix, targetRow, "mainbillentryid");
                targetRow.set("qty", qty);
                ApiUtil.copy(row, "material" + suffix, targetRow, "material");
                if (transfer != null) {
                    for (Map.Entry<String, String> pair : transfer.entrySet()) {
                        String from = row.getDynamicObjectType().getProperty(pair.getKey()) != null ? pair.getKey()
                                : pair.getKey() + suffix;
                        ApiUtil.copy(row, from, targetRow, pair.getValue());
                    }
                }
            }
            targets.add(target);
        }
        // Each bill is saved before the next is numbered, so that each gets its own number.
        for (DynamicObject target : targets) {
            target.set("billno", ApiUtil.newBillNo(targetEntity));
            SaveServiceHelper.save(new DynamicObject[] {target});
        }
        SaveServiceHelper.save(dispatchBills);
        List<Object> ids = new ArrayList<>();
        targets.forEach(target -> ids.add(target.getPkValue()));
        answer.put("succed", Boolean.TRUE);
        answer.put("data", ids);
        answer.put("message", "");
        return new MultiDataHandleResult(true, JSON.toJSONString(answer), null);
    }

    private static DynamicObject findEntry(DynamicObject[] bills, String entryId) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                if (entry.getString("id").equals(entryId)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
