/*
 * Handles a business event whose keys are mal_order ids and closes the matching pur_order bills
 * and lines. It first loads the pur_orders whose material lines name one of those ids as source
 * bill, then queries mal_order lines with entry status "F". A source order with billstatus "Z"
 * closes the whole pur_order, and any source line in the result closes the pur_order line that
 * points to it. All loaded orders are saved together and the event id is returned.
 */
package kd.scm.pur.formplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.util.EcDateUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;

import net.sf.json.util.JSONUtils;

public class PurMalOrderCancelEventServicelPlugin implements IEventServicePlugin {


    private static final Log log = LogFactory.getLog(PurMalOrderCancelEventServicelPlugin.class);


    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        EntityEvent event = (EntityEvent) kdBizEvent;
        List<String> businesskeys = event.getBusinesskeys();
        log.info("事件订阅参数mal_order fid={}", JSONUtils.valueToString(businesskeys));
        DynamicObject[] orderDynamicObjects = getPurPrderDynamicObjectBySrcbillid(businesskeys);
        // With no linked pur_order there is nothing to close, so the mal_order query is skipped.
        if (orderDynamicObjects == null || orderDynamicObjects.length == 0) {
            return kdBizEvent.getEventId();
        }

        //查询线上mal_order的表体状态
        Set<Long> malOrderIds = new HashSet<>(16);
        // Each key must be a numeric id; a non-numeric key throws NumberFormatException.
        businesskeys.forEach(id -> {
            malOrderIds.add(Long.parseLong(id));
        });
        QFilter qFilter = new QFilter("id", "in", malOrderIds);
        // The query yields one row per matching entry, so only orders with at least one "F" line
        // can enter allCancelIds.
        qFilter.and(new QFilter("entryentity.entrystatus", "=", "F"));

        String selectors = "billstatus,id,entryentity.id,entryentity.entrystatus";
        DynamicObjectCollection orders = QueryServiceHelper.query("mal_order", selectors, qFilter.toArray());

        Set<String> allCancelIds = new HashSet<>(16);
        Set<String> allCancelEntryIds = new HashSet<>(16);

        for (DynamicObject order : orders) {
            // Ids are kept as strings to compare directly with the string source ids on pur_order.
            String id = order.getString("id");
            String entryId = order.getString("entryentity.id");
            if ("Z".equals(order.getString("billstatus"))) {
                allCancelIds.add(id);
            }
            allCancelEntryIds.add(entryId);
        }

        for (DynamicObject orderDynamic : orderDynamicObjects) {
            // Formatting and re-parsing the current time drops sub-second precision; one value is
            // shared by the header and its lines.
            Date currDate = DateUtil.string2date(EcDateUtil.getFormatCurrentTime(), "yyyy-MM-dd HH:mm:ss");

            String srcBillId = orderDynamic.getString("materialentry.srcbillid");
            //订单整单关闭
            if (allCancelIds.contains(srcBillId)) {
                orderDynamic.set("closedate", currDate);
                orderDynamic.set("closer", RequestContext.get().getCurrUserId());
                orderDynamic.set("billstatus", BillStatusEnum.CLOSED.getVal());
                orderDynamic.set("cfmstatus", "");
            }
            //关闭订单行结关
            DynamicObjectCollection dynamicObjectEntitys = orderDynamic.getDynamicObjectCollection("materialentry");
            for (DynamicObject dynamicObjectEntity : dynamicObjectEntitys) {
                String srcEntryId = dynamicObjectEntity.getString("srcentryid");
                // Lines that are already closed are skipped so their existing close date and
                // closer stay unchanged.
                if (allCancelEntryIds.contains(srcEntryId) && !BillEntryStatusEnum.CLOSED.getVal().equals(dynamicObjectEntity.getString("entrystatus"))) {
                    dynamicObjectEntity.set("rowclosedate", currDate);
                    dynamicObjectEntity.set("rowcloser", RequestContext.get().getCurrUserId());
                    dynamicObjectEntity.set("entrystatus", BillEntryStatusEnum.CLOSED.getVal());
                }

            }
        }

        // Every loaded order is saved in one call, including those with no change.
        SaveServiceHelper.save(orderDynamicObjects);

        return kdBizEvent.getEventId();

    }

    /**
     * Loads only the listed fields, which the close steps read or set; an order matches if any of
     * its lines has one of the ids as source bill.
     */
    public DynamicObject[] getPurPrderDynamicObjectBySrcbillid(List<String> ids) {
        String selectFields = "cfmstatus,id,billstatus,closer,closedate,materialentry.srcbillid,materialentry.srcentryid,materialentry.id,materialentry.rowcloser,materialentry.rowclosedate,materialentry.entrystatus";
        Set<String> malOrderFIds = new HashSet<>(ids.size());
        ids.forEach(id -> {
            malOrderFIds.add(id);
        });
        QFilter filter = new QFilter("materialentry.srcbillid", "in", malOrderFIds);
        return BusinessDataServiceHelper.load("pur_order", selectFields, new QFilter[]{filter});
    }
}
