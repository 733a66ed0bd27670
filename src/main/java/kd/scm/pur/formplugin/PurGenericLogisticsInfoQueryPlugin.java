package kd.scm.pur.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.logistics.LogisticsTrackServer;
import kd.scm.common.util.DateUtil;

/**
 * Base of the logistics query form (pur_logquery): the bill grid "entryentity" with each bill's
 * logistics bill number and company, and the tracking grid "logentryentity" of the clicked bill.
 */
public abstract class PurGenericLogisticsInfoQueryPlugin extends AbstractFormPlugin {

    protected static final String BILL_ENTRY = "entryentity";

    protected static final String LOG_ENTRY = "logentryentity";

    /**
     * 查询的单据标识
     */
    public abstract String[] getEntityKeys();

    /**
     * Queries the bills and fills the bill grid.
     */
    protected abstract void allotClickDynamicData();

    /**
     * Date range filter of the entity from flog_startdate and flog_enddate; the end day is
     * included.
     *
     * @param entityKey 单据标识
     * @return field -> {operator -> value}
     */
    protected Map<String, Map<String, Object>> assembleFilterValue(String entityKey) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>(1);
        Date startDate = (Date) this.getModel().getValue("flog_startdate");
        Date endDate = (Date) this.getModel().getValue("flog_enddate");
        Map<String, Object> dateMap = new HashMap<>(2);
        if (startDate != null) {
            dateMap.put(">=", DateUtil.formatStartDate(startDate));
        }
        if (endDate != null) {
            dateMap.put("<", DateUtil.addDays(DateUtil.formatStartDate(endDate), 1));
        }
        if (!dateMap.isEmpty()) {
            filterMap.put("billdate", dateMap);
        }
        return filterMap;
    }

    /**
     * Fills the bill grid with the bills: number, type, supplier, logistics bill number and
     * company. A bill found twice is listed once.
     *
     * @param dynamicObjects 单据
     */
    protected void allotDynamicData(List<DynamicObject> dynamicObjects) {
        clearData();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        Set<String> listed = new HashSet<>(dynamicObjects.size());
        int rowCount = 0;
        for (DynamicObject bill : dynamicObjects) {
            String entityKey = bill.getDataEntityType().getName();
            if (!listed.add(entityKey + bill.getPkValue())) {
                continue;
            }
            vs.set("billno", bill.getString("billno"), rowCount);
            vs.set("billtype", EntityMetadataCache.getDataEntityType(entityKey).getDisplayName().getLocaleValue(), rowCount);
            vs.set("supplier", bill.getLong("supplier.id"), rowCount);
            vs.set("logbillno", bill.getString("logbillno"), rowCount);
            vs.set("logsupplier", bill.getLong("logsupplier.id"), rowCount);
            rowCount++;
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(BILL_ENTRY, vs);
    }

    /**
     * Empties the bill grid and the tracking grid.
     */
    protected void clearData() {
        this.getModel().deleteEntryData(BILL_ENTRY);
        this.getModel().deleteEntryData(LOG_ENTRY);
    }

    /**
     * Asks the logistics tracking service for the tracking records of a waybill.
     *
     * @param queryLogMap com: logistics company number (optional), num: logistics bill number
     * @return the tracking records, newest first
     */
    protected List<Map<String, Object>> queryLogData(Map<String, Object> queryLogMap) {
        Object com = queryLogMap.get("com");
        Object num = queryLogMap.get("num");
        return LogisticsTrackServer.query(com == null ? null : com.toString(), num == null ? null : num.toString());
    }

    /**
     * Fills the tracking grid with the records; none gives a tip.
     *
     * @param resultData 物流记录: time, context
     */
    protected void allotLogDynamicData(List<Map<String, Object>> resultData) {
        this.getModel().deleteEntryData(LOG_ENTRY);
        if (resultData == null || resultData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查询到物流信息。",
                "PurGenericLogisticsInfoQueryPlugin_0", "scm-pur-formplugin", new Object[0]));
            return;
        }
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (int i = 0; i < resultData.size(); i++) {
            vs.set("logtime", resultData.get(i).get("time"), i);
            vs.set("logcontext", resultData.get(i).get("context"), i);
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(LOG_ENTRY, vs);
    }
}
