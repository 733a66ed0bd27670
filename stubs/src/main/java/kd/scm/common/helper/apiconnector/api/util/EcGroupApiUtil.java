// Stand-in for the e-commerce platforms' check-order API: pages of the ec_checkorder records stored per platform.
package kd.scm.common.helper.apiconnector.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.CheckOrder;
import kd.scm.common.ecapi.entity.CheckOrderGroupParam;
import kd.scm.common.ecapi.entity.CheckOrderGroupResult;
import kd.scm.common.util.DateUtil;

public class EcGroupApiUtil {
    public static Map<String, Object> queryEcCheckOrder(Map<String, Object> paramsByPlatform) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : paramsByPlatform.entrySet()) {
            try {
                result.put(entry.getKey(), queryPage((CheckOrderGroupParam) entry.getValue()));
            } catch (RuntimeException e) {
                result.put(entry.getKey(), e);
            }
        }
        return result;
    }

    private static CheckOrderGroupResult queryPage(CheckOrderGroupParam param) {
        int pageNo = Integer.parseInt(param.getPageNo());
        int pageSize = Integer.parseInt(param.getPageSize());
        if (pageNo < 1 || pageSize < 1) {
            throw new KDBizException("Page " + pageNo + " of size " + pageSize + " cannot be read.");
        }
        QFilter filter = new QFilter("platform", "=", param.getPlatform())
                .and(new QFilter("ordertime", ">=", DateUtil.string2date(param.getStartDate(), "yyyy-MM-dd")))
                .and(new QFilter("ordertime", "<", DateUtil.addDays(DateUtil.string2date(param.getEndDate(), "yyyy-MM-dd"), 1)));
        DynamicObjectCollection rows = QueryServiceHelper.query("ec_checkorder", "orderid,ordertime,orderprice",
                new QFilter[] {filter}, "orderid");
        List<CheckOrder> orders = new ArrayList<>();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(rows.size(), pageNo * pageSize); i++) {
            DynamicObject row = rows.get(i);
            orders.add(new CheckOrder(row.getString("orderid"),
                    DateUtil.date2str(row.getDate("ordertime"), "yyyy-MM-dd HH:mm:ss"), row.getBigDecimal("orderprice")));
        }
        return new CheckOrderGroupResult(orders, String.valueOf((rows.size() + pageSize - 1) / pageSize));
    }
}
