// Stand-in for the maker's shared library: writes rejected quantities back to the dispatch bills.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteBackUtil {
    public static void partRejWriteBack(List<Object> poEntryIds, List<Object> saloutBillIds,
            HashMap<String, HashMap<String, Object>> rejData, Object unused, String mode) {
        if (rejData == null || rejData.isEmpty() || saloutBillIds == null || saloutBillIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_saloutstock", "id,materialentry.rejectqty",
                new QFilter[] {new QFilter("id", "in", saloutBillIds)});
        for (Map.Entry<String, HashMap<String, Object>> rej : rejData.entrySet()) {
            DynamicObject entry = findEntry(bills, "id", rej.getKey());
            if (entry == null) {
                entry = findEntry(bills, "poentryid", rej.getKey());
            }
            if (entry == null) {
                continue;
            }
            BigDecimal qty = CommonUtil.getBigDecimalPro(rej.getValue().get("rejectqty_rej"));
            entry.set("rejectqty", "add".equals(mode) ? entry.getBigDecimal("rejectqty").add(qty) : qty);
            entry.set("rejectreason", rej.getValue().get("rejectreason_rej"));
        }
        SaveServiceHelper.save(bills);
    }

    private static DynamicObject findEntry(DynamicObject[] bills, String field, String value) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                if (value.equals(entry.getString(field))) {
                    return entry;
                }
            }
        }
        return null;
    }
}
