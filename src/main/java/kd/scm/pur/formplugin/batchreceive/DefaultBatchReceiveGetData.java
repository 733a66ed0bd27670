package kd.scm.pur.formplugin.batchreceive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.pur.business.PurBatchStockHelper;

/**
 * Default data: loads the bills of the context's entity with its select fields and filters and
 * keeps those with at least one entry that is not closed and still has quantity to receive after
 * rejections.
 */
public class DefaultBatchReceiveGetData implements IBatchReceiveGetData {

    @Override
    public void getData(PurBatchReceiveContext context) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(context.getEnttityKey(), context.getSelectFields(),
                context.getFilters().toArray(new QFilter[0]));
        Map<Long, Map<String, BigDecimal>> availableMap = PurBatchStockHelper.assembleSalOutStcokData(bills);
        List<DynamicObject> openBills = new ArrayList<>(bills.length);
        String closed = BillEntryStatusEnum.CLOSED.getVal();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                Map<String, BigDecimal> rowMap = availableMap.get(entry.getLong("id"));
                if (rowMap != null && !closed.equals(entry.getString("entrystatus"))
                        && rowMap.get("qty").subtract(entry.getBigDecimal("rejectqty")).compareTo(BigDecimal.ZERO) > 0) {
                    openBills.add(bill);
                    break;
                }
            }
        }
        context.setDynamicObjects(openBills.toArray(new DynamicObject[0]));
    }
}
