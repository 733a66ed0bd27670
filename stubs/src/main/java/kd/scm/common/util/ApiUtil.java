// Stand-in for the other ERP behind the receive/inbound API: turns the dispatch rows of the payload into stored pur_receipt/pur_instock bills.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApiUtil {
    public static void putUserNUmberData(Map<String, Object> param, String entityKey) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number",
                new QFilter[] {new QFilter("id", "=", RequestContext.get().getCurrUserId())});
        param.put("userNumber", user == null ? null : user.getString("number"));
        param.put("entityKey", entityKey);
    }

    public static String purSaloutToRec(Map<String, Object> param) {
        return createBills(param, "pur_receipt", true);
    }

    public static String purSaloutToInware(Map<String, Object> param) {
        return createBills(param, "pur_instock", false);
    }

    @SuppressWarnings("unchecked")
    public static String botpQuery(Map<String, Object> param) {
        Map<String, Object> data = (Map<String, Object>) param.get("data");
        List<Map<String, Object>> rules = new ArrayList<>();
        for (ConvertRuleElement rule : ScmcUtil.getRuleList(String.valueOf(data.get("srctype")),
                String.valueOf(data.get("targetBillType")))) {
            if (rule.isEnabled()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", rule.getId());
                item.put("name", rule.getName().getLocaleValue());
                item.put("default", rule.isDefRule());
                rules.add(item);
            }
        }
        if (rules.isEmpty()) {
            Map<String, Object> item = new HashMap<>();
            item.put("error", "No conversion rule leads from " + data.get("srctype") + " to " + data.get("targetBillType") + ".");
            rules.add(item);
        }
        return JSON.toJSONString(rules);
    }

    public static BigDecimal getLeftQty(DynamicObject dispatchEntry) {
        return dispatchEntry.getBigDecimal("qty").subtract(dispatchEntry.getBigDecimal("sumreceiptqty"))
                .subtract(dispatchEntry.getBigDecimal("suminstockqty")).subtract(dispatchEntry.getBigDecimal("rejectqty"));
    }

    public static String newBillNo(String entityKey) {
        int count = QueryServiceHelper.query(entityKey, "id", new QFilter[0]).size();
        return entityKey.toUpperCase() + "-" + String.format("%05d", count + 1);
    }

    public static void copy(DynamicObject from, String fromField, DynamicObject to, String toField) {
        if (from.getDynamicObjectType().getProperty(fromField) != null
                && to.getDynamicObjectType().getProperty(toField) != null) {
            Object value = from.get(fromField);
            to.set(toField, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    @SuppressWarnings("unchecked")
    private static String createBills(Map<String, Object> param, String targetEntity, boolean receive) {
        Map<String, Object> data = (Map<String, Object>) param.get("data");
        String action = String.valueOf(param.get("action"));
        String status = data.get("billstatus") == null ? "A" : data.get("billstatus").toString();
        List<Object> entryIds = new ArrayList<>();
        for (Object group : data.values()) {
            if (group instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) group) {
                    entryIds.add(Long.valueOf(String.valueOf(row.get("srcEntryId"))));
                }
            }
        }
        DynamicObject[] dispatchBills = BusinessDataServiceHelper.load("pur_saloutstock", "id",
                new QFilter[] {new QFilter("materialentry.id", "in", entryIds)});
        Map<String, DynamicObject> entries = new HashMap<>();
        Map<String, DynamicObject> billOfEntry = new HashMap<>();
        for (DynamicObject bill : dispatchBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                entries.put(entry.getString("id"), entry);
                billOfEntry.put(entry.getString("id"), bill);
            }
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Object group : data.values()) {
            if (!(group instanceof List)) {
                continue;
            }
            DynamicObject target = null;
            List<Map<String, Object>> answers = new ArrayList<>();
            for (Map<String, Object> row : (List<Map<String, Object>>) group) {
                String entryId = String.valueOf(row.get("srcEntryId"));
                BigDecimal qty = CommonUtil.getBigDecimalPro(row.get("qty"));
                DynamicObject entry = entries.get(entryId);
                Map<String, Object> answer = new HashMap<>();
                answer.put("billtype", action);
                answer.put("billnumber", "");
                answer.put("billstatus", "");
                result.put(entryId, answer);
                if (entry == null) {
                    answer.put("error", "Dispatch entry " + entryId + " does not exist.");
                } else if (qty.signum() <= 0 || qty.compareTo(getLeftQty(entry)) > 0) {
                    answer.put("error", "Quantity " + qty.toPlainString() + " is over what is left ("
                            + getLeftQty(entry).toPlainString() + ").");
                } else {
                    if (target == null) {
                        target = newTarget(targetEntity, status, billOfEntry.get(entryId));
                    }
                    addTargetRow(target, entry, row, qty);
                    String field = receive ? "sumreceiptqty" : "suminstockqty";
                    entry.set(field, entry.getBigDecimal(field).add(qty));
                    answer.put("error", "");
                    answers.add(answer);
                }
            }
            if (target != null) {
                SaveServiceHelper.save(new DynamicObject[] {target});
                for (Map<String, Object> answer : answers) {
                    answer.put("billnumber", target.getString("billno"));
                    answer.put("billstatus", status);
                }
            }
        }
        SaveServiceHelper.save(dispatchBills);
        return JSON.toJSONString(result);
    }

    private static DynamicObject newTarget(String targetEntity, String status, DynamicObject dispatchBill) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        target.set("billno", newBillNo(targetEntity));
        target.set("billstatus", status);
        copy(dispatchBill, "org", target, "org");
        copy(dispatchBill, "supplier", target, "supplier");
        return target;
    }

    private static void addTargetRow(DynamicObject target, DynamicObject entry, Map<String, Object> row,
            BigDecimal qty) {
        DynamicObject targetRow = target.getDynamicObjectCollection("materialentry").addNew();
        for (String field : new String[] {"material", "unit"}) {
            String baseEntity = ((BasedataProp) targetRow.getDynamicObjectType().getProperty(field)).getBaseEntityId();
            DynamicObject ref = QueryServiceHelper.queryOne(baseEntity, "id", new QFilter[] {new QFilter("number", "=", row.get(field))});
            targetRow.set(field, ref == null ? null : ref.get("id"));
        }
        copy(entry, "poentryid", targetRow, "poentryid");
        targetRow.set("qty", qty);
        targetRow.set("lot", row.get("lot"));
    }
}
