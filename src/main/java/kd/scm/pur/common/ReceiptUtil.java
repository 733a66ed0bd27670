package kd.scm.pur.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;

/**
 * Receipt helpers for batch receive.
 */
public class ReceiptUtil {

    /**
     * Keeps the rows whose dispatch entry (entryid plus suffix) is still open in the store: not
     * closed and with quantity left after what was received, put in stock and rejected. Rows of
     * entries no longer in the store are dropped. Never returns null.
     */
    public static List<DynamicObject> getAvailableData(List<DynamicObject> rows, String suffix) {
        List<DynamicObject> availableRows = new ArrayList<>();
        if (rows == null || rows.isEmpty()) {
            return availableRows;
        }
        Set<Long> entryIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            entryIds.add(row.getLong("entryid" + suffix));
        }
        DynamicObjectCollection entries = QueryServiceHelper.query("pur_saloutstock",
                "materialentry.id entryid,materialentry.entrystatus entrystatus,materialentry.qty qty,"
                        + "materialentry.sumreceiptqty sumreceiptqty,materialentry.suminstockqty suminstockqty,"
                        + "materialentry.rejectqty rejectqty",
                new QFilter[]{new QFilter("materialentry.id", "in", entryIds)});
        Map<Long, BigDecimal> openQtyMap = new HashMap<>(entries.size());
        String closed = BillEntryStatusEnum.CLOSED.getVal();
        for (DynamicObject entry : entries) {
            if (closed.equals(entry.getString("entrystatus"))) {
                continue;
            }
            openQtyMap.put(entry.getLong("entryid"), entry.getBigDecimal("qty").subtract(entry.getBigDecimal("sumreceiptqty"))
                    .subtract(entry.getBigDecimal("suminstockqty")).subtract(entry.getBigDecimal("rejectqty")));
        }
        for (DynamicObject row : rows) {
            BigDecimal openQty = openQtyMap.get(row.getLong("entryid" + suffix));
            if (openQty != null && openQty.compareTo(BigDecimal.ZERO) > 0) {
                availableRows.add(row);
            }
        }
        return availableRows;
    }
}
