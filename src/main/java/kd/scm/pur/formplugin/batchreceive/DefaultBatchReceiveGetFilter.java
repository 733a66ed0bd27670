package kd.scm.pur.formplugin.batchreceive;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillEntryStatusEnum;

/**
 * Default filter: audited bills with an entry that is not closed, narrowed by the page cache
 * values (the supplier chosen in the tree, the values returned by the entry filter dialog
 * pur_sendquery, the mall-order source) and, on the first load only, by the custom filter the
 * form was opened with.
 */
public class DefaultBatchReceiveGetFilter implements IBatchReceiveGetFilter {

    @Override
    public void getFilter(PurBatchReceiveContext context) {
        List<QFilter> filters = context.getFilters();
        Map<String, String> cacheParams = context.getCacheParams();
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("materialentry.entrystatus", "!=", BillEntryStatusEnum.CLOSED.getVal()));

        // 供应商树节点
        String supplier = cacheParams.get("supplier");
        if (StringUtils.isNotEmpty(supplier)) {
            filters.add(new QFilter("supplier", "=", Long.valueOf(supplier)));
        }
        // 分录过滤(pur_sendquery)返回的值
        String billno = cacheParams.get("billno");
        if (StringUtils.isNotEmpty(billno)) {
            filters.add(new QFilter("billno", "like", "%" + billno + "%"));
        }
        String pobillno = cacheParams.get("pobillno");
        if (StringUtils.isNotEmpty(pobillno)) {
            filters.add(new QFilter("materialentry.pobillno", "like", "%" + pobillno + "%"));
        }
        String material = cacheParams.get("material");
        if (StringUtils.isNotEmpty(material)) {
            filters.add(new QFilter("materialentry.material", "=", Long.valueOf(material)));
        }
        // Opened from a mall order: only dispatch entries that come from purchase orders.
        if ("mal_order".equals(cacheParams.get("sourceBill"))) {
            filters.add(new QFilter("materialentry.poentryid", ">", 0L));
        }
        if (context.getIsFirst() == null) {
            addCustomFilter(context.getCustomfilter(), filters);
        }
    }

    /**
     * The custom filter is a map (or its JSON text) of field to value; a collection or array
     * value means "in", any other value "=".
     */
    private void addCustomFilter(Object customfilter, List<QFilter> filters) {
        Map<?, ?> filterMap = null;
        if (customfilter instanceof Map) {
            filterMap = (Map<?, ?>) customfilter;
        } else if (customfilter instanceof String && StringUtils.isNotEmpty((String) customfilter)) {
            filterMap = JSON.parseObject((String) customfilter);
        }
        if (filterMap == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : filterMap.entrySet()) {
            Object value = entry.getValue();
            boolean multiValue = value instanceof Collection || (value != null && value.getClass().isArray());
            filters.add(new QFilter(String.valueOf(entry.getKey()), multiValue ? "in" : "=", value));
        }
    }
}
