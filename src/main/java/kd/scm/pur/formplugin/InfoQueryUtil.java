package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Queries the supplier-side bills shown by the logistics query form.
 */
public class InfoQueryUtil {

    /**
     * 订单、发货单、收货单共用的查询字段
     */
    private static final String BILL_SELECT_FIELDS = "id,billno,billdate,billstatus,org,supplier,logbillno,logsupplier";

    /**
     * Select list of the given entity: scp_order, scp_saloutstock or scp_receive.
     *
     * @param entityKey 单据标识
     * @return 查询字段, null for any other entity
     */
    public static String assembleSelectFlied(String entityKey) {
        switch (entityKey) {
            case "scp_order":
            case "scp_saloutstock":
            case "scp_receive":
                return BILL_SELECT_FIELDS;
            default:
                return null;
        }
    }

    /**
     * Loads the bills matching every filter.
     *
     * @param entityKey    单据标识
     * @param selectFields 查询字段
     * @param filters      field -> {operator -> value}, e.g. {"billstatus": {"=": "C"}}
     * @return the bills; empty when a filter value is null
     */
    public static List<DynamicObject> queryDynamicData(String entityKey, String selectFields,
                                                       Map<String, Map<String, Object>> filters) {
        List<QFilter> qFilters = new ArrayList<>(filters.size());
        for (Map.Entry<String, Map<String, Object>> filter : filters.entrySet()) {
            for (Map.Entry<String, Object> condition : filter.getValue().entrySet()) {
                // 条件值为空时不查询
                if (condition.getValue() == null) {
                    return new ArrayList<>(0);
                }
                qFilters.add(new QFilter(filter.getKey(), condition.getKey(), condition.getValue()));
            }
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, selectFields, qFilters.toArray(new QFilter[0]));
        return new ArrayList<>(Arrays.asList(bills));
    }
}
