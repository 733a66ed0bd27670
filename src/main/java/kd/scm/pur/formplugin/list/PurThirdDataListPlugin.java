/*
 * Fetches e-commerce reconciliation orders and saves them as one pur_thirddata bill. A successful
 * "getcheckdata" operation opens a modal filter form. When that form closes with a map of source,
 * date range and paging values, the plugin pulls check orders from the API page by page. It then
 * adds each order's amount, parent order id and confirmed return data from local queries, saves
 * one bill with one entry per order, and refreshes the list. The returnData map is shared and
 * changed: queryCheckDataFromApi advances its "pageNo" while recursing, and createCheckData reads
 * the checkOrders list that call filled, so the two must run in that order.
 */
package kd.scm.pur.formplugin.list;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.entity.CheckOrder;
import kd.scm.common.ecapi.entity.CheckOrderGroupParam;
import kd.scm.common.ecapi.entity.CheckOrderGroupResult;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class PurThirdDataListPlugin extends AbstractListPlugin {
	
	/**
	 * Serves as both the operation key and the close-callback action id, so afterDoOperation and
	 * closedCallBack match on the same string.
	 */
	private static final String GETCHECKDATA = "getcheckdata";
	
    private Log log = LogFactory.getLog(this.getClass().getName());
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caption changes only when the list is shown in app "mal" and
        // MalOrderUtil.getDefaultMalVersion() returns true.
        if ("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderUtil.getDefaultMalVersion()) {
            this.getView().executeClientCommand("setCaption",
                    new Object[] {ResManager.loadKDString("电商对账数据导入。", "PurThirdDataListPlugin_3", "scm-pur-formplugin")});
        }
    }
    
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
    	super.afterDoOperation(afterDoOperationEventArgs);
        String opkey = afterDoOperationEventArgs.getOperateKey();
        // The filter form opens only for a non-null, successful result, so a failed fetch
        // operation shows nothing.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (GETCHECKDATA.equals(opkey)) {
            	showThirdDataFilterView();
            }
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Any non-null "status" custom parameter hides the "close" control, whatever its value.
        if (null != fsp.getCustomParam("status")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"close"});
        }
    }
    
    public void showThirdDataFilterView() {
    	FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pur_getcheckdata");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback carries GETCHECKDATA so closedCallBack can tell this form's return from
        // others.
        CloseCallBack cb = new CloseCallBack(this, GETCHECKDATA);
        fsp.setCloseCallBack(cb);
        this.getView().showForm(fsp);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (GETCHECKDATA.equals(closedCallBackEvent.getActionId())) {
        	// The cast assumes the filter form returns string values under the keys source,
        	// startDate, endDate, pageNo and pageSize; a null return skips fetching and saving.
        	Map<String, String> returnData  = (Map<String, String>) closedCallBackEvent.getReturnData();
        	if (returnData != null) {
        		List<CheckOrder> checkOrders = new ArrayList<>();
        		queryCheckDataFromApi(returnData, checkOrders);
        		// Runs only after the API pages are collected; by now returnData's "pageNo" may
        		// already point at the last page fetched.
        		createCheckData(returnData, checkOrders);
        		// Any exception from fetching or saving propagates before this point, so the
        		// refresh runs only after both finish without throwing.
        		this.getView().invokeOperation("refresh");
        	}
        }
    }
    
    /**
     * Builds one header with the filter's dates and source, then one entry per check order, all
     * keyed by the order id that the API returns. Amounts, parent ids and return data come from
     * three lookup maps built before the loop.
     */
    public void createCheckData(Map<String, String> returnData,  List<CheckOrder> checkOrders) {
    	DynamicObject checkDataDyn = BusinessDataServiceHelper.newDynamicObject("pur_thirddata");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
        	// Both dates must match yyyy-MM-dd; a parse failure aborts with the whole returnData
        	// map in the message.
        	checkDataDyn.set("startdate", formatter.parse(returnData.get("startDate")));
        	checkDataDyn.set("enddate", formatter.parse(returnData.get("endDate")));
		} catch (ParseException e) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("日期转换错误:{0}。", "PurThirdDataListPlugin_0", "scm-pur-formplugin"), returnData));
		}
        String source =  returnData.get("source");
        checkDataDyn.set("source", source);

        Map<String, BigDecimal> returnAmountMap = new HashMap<>(16);
		// Fills returnAmountMap as a side effect, so both maps end up keyed by child order id.
		Map<String, DynamicObject> orderIdMalRetReqDynMap = queryMalReturnReq(checkOrders, returnAmountMap);
        
        Map<String, BigDecimal> ecorderIdOrderAmountMap = getQueryOrderAmountMap(checkOrders, source);
        
        // Only ids found by the amount query are looked up for parent orders, so an order missing
        // there also gets no parent order.
        Map<String, DynamicObject> ecorderIdEcOrderMap = getEcorderIdEcOrderMap(ecorderIdOrderAmountMap.keySet(), source);
        
    	DynamicObjectCollection checkDataEntryCol = checkDataDyn.getDynamicObjectCollection("entryentity");
    	checkOrders.forEach(checkOrder -> {
        	DynamicObject checkDataEntry = new DynamicObject(checkDataEntryCol.getDynamicObjectType());
        	checkDataEntry.set("childorder", checkOrder.getOrderId());
        	try {
    			// An unparseable order time is only logged; the entry is still added with billdate
    			// unset.
    			checkDataEntry.set("billdate", formatter.parse(checkOrder.getTime()));
    		} catch (ParseException e1) {
    			log.error("日期转换错误:" + checkOrder);
    		}
        	BigDecimal orderAmount = ecorderIdOrderAmountMap.get(checkOrder.getOrderId());
        	// Orders with no matching amount row get zero rather than null.
        	checkDataEntry.set("orderamount", orderAmount == null ? BigDecimal.ZERO: orderAmount);
        	DynamicObject ecOrderDyn = ecorderIdEcOrderMap.get(checkOrder.getOrderId());
        	if (ecOrderDyn != null) {
        		checkDataEntry.set("parentorder", ecOrderDyn.getString("porderid"));
        	}
        	DynamicObject malRetReqDyn = orderIdMalRetReqDynMap.get(checkOrder.getOrderId());
    		if (malRetReqDyn != null) {
    			checkDataEntry.set("returnstatus", malRetReqDyn.getString("cfmstatus"));
        		BigDecimal returnamount = returnAmountMap.get(checkOrder.getOrderId());
        		// Return amount and status are set only when a confirmed or finished return
        		// request exists for the order.
        		checkDataEntry.set("returnamount", returnamount);
    		}
        	checkDataEntry.set("unpayamount", checkOrder.getOrderPrice());
        	// Every new entry starts with checkstatus "0".
        	checkDataEntry.set("checkstatus", "0");
        	checkDataEntryCol.add(checkDataEntry);
        });
    	// With no orders nothing is saved and no error is raised.
    	if (!checkDataEntryCol.isEmpty()) {
    		OperateOption option = OperateOption.create();
    		option.setVariableValue("ishasright", String.valueOf(true));
    		option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pur_thirddata", new DynamicObject[]{checkDataDyn}, option);
			if (!saveResult.isSuccess()) {
				throw new KDBizException(MessageFormat.format(ResManager.loadKDString("创建电商对账数据失败，原因：{0}。", "PurThirdDataListPlugin_1", "scm-pur-formplugin"), ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
			}
    	}
    }
    
    
    /**
     * Sums returnamount per orderid from pbd_eafservicebill; for example, two rows for order A
     * with 10 and 5 give A = 15.
     */
    protected Map<String, BigDecimal> getReturnAmountMap(List<CheckOrder> checkOrders) {
    	Map<String, BigDecimal> result = new HashMap<>();
    	List<String> childBillNoList = new ArrayList<>();
    	checkOrders.forEach(checkOrder -> childBillNoList.add(checkOrder.getOrderId()));
    	if (!childBillNoList.isEmpty()) {
    		DynamicObjectCollection afDynCol = QueryServiceHelper.query("pbd_eafservicebill", "orderid,returnamount", new QFilter[]{new QFilter("orderid", "in", childBillNoList)});
    		for (DynamicObject afDyn : afDynCol) {
    			String orderId = afDyn.getString("orderid");
    			// Rows with an empty orderid are skipped rather than summed under an empty key.
    			if (StringUtils.isNotEmpty(orderId)) {
					BigDecimal returnAmount = result.get(orderId);
					if (returnAmount == null) {
						returnAmount = afDyn.getBigDecimal("returnamount");
					} else {
						returnAmount = returnAmount.add(afDyn.getBigDecimal("returnamount"));
					}
					result.put(orderId, returnAmount);
    			}
    		}
    	}
    	
    	return result;
    }
    
    
    
    /**
     * For JD and JD pro the query aliases number as orderid and jdorderid as porderid, so rows
     * from every platform expose the same field names to callers.
     */
    public Map<String, DynamicObject> getEcorderIdEcOrderMap(Set<String> ecOrderIds, String source) {
    	Map<String, DynamicObject> res = new HashMap<>();
    	if (ecOrderIds != null && !ecOrderIds.isEmpty()) {
    		DynamicObjectCollection ecOrderCol = null;
    		final String ecsource;
    		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
        		QFilter ecOrderPkfilter = new QFilter("number", "in", ecOrderIds);
        		QFilter[] filters = {ecOrderPkfilter};
        		ecOrderCol = QueryServiceHelper.query("pbd_jdorder", "id,number orderid,jdorderid porderid", filters, null);
    		} else {
    			if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)) {
    				ecsource = "pbd_order_sn";
    			} else if (EcPlatformEnum.ECPLATFORM_XY.getVal().equals(source)) {
    				ecsource = "pbd_order_xy";
    			} else if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(source)) {
    				ecsource = "pbd_order_zkh";
    			} else {
    				// Any other source leaves ecsource empty, runs no query and returns an empty
    				// map instead of failing.
    				ecsource = "";
    			}
    			if (StringUtils.isNotEmpty(ecsource)) {
        			ecOrderCol = QueryServiceHelper.query(ecsource, "id,porderid,orderid", new QFilter[]{new QFilter("orderid", "in", ecOrderIds)}, null);
    			}
    		}
    		if (ecOrderCol != null) {
				// If several rows share an orderid, the last one wins.
				ecOrderCol.forEach(ecOrder -> res.put(ecOrder.getString("orderid"), ecOrder));
    		}
    	}
    	return res;
    }
    
    
    
    /**
     * JD sources read taxamount from pbd_jdorder; other sources resolve their entity through
     * MalNewOrderUtils.getPlatformId and read orderamount.
     */
    public Map<String, BigDecimal> getQueryOrderAmountMap(List<CheckOrder> checkOrders, String source) {
    	Map<String, BigDecimal> result = new HashMap<>();
    	List<String> childBillNoList = new ArrayList<>();
		checkOrders.forEach(checkOrder -> childBillNoList.add(checkOrder.getOrderId()));
    	if (!childBillNoList.isEmpty()) {
    		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
        		QFilter ecOrderPkfilter = new QFilter("number", "in", childBillNoList);
        		QFilter[] filters = {ecOrderPkfilter};
        		// Try-with-resources closes the DataSet even if a row fails.
        		try (DataSet ecds = QueryServiceHelper.queryDataSet("ThirdOrderCheckUtil", "pbd_jdorder", "number,taxamount", filters, null)) {
        			ecds.forEach(row -> { 
        				result.put(row.getString("number"), row.getBigDecimal("taxamount")); 
        			});
        		}
    		} else {
    			String ecsource = MalNewOrderUtils.getPlatformId(source);
    			// Unlike getEcorderIdEcOrderMap, an unresolved platform throws here;
    			// createCheckData calls this first, so such a source aborts the save whenever
    			// there are orders.
    			if (StringUtils.isEmpty(ecsource)) {
    				throw new KDBizException(ResManager.loadKDString("电商平台为空。", "PurThirdDataListPlugin_2", "scm-pur-formplugin"));
    			}
	    		try (DataSet ds = QueryServiceHelper.queryDataSet("ThirdOrderCheckUtil", ecsource, "orderid,orderamount", new QFilter[]{new QFilter("orderid", "in", childBillNoList)}, null)) {
	    			ds.forEach(row -> { 
	    				result.put(row.getString("orderid"), row.getBigDecimal("orderamount")); 
	    			});
					
				}
    		}
    	}
    	
    	return result;
    }
    
	/**
	 * Returns the last confirmed or finished return-request row per child order id, and adds each
	 * row's return amount into returnAmountMap. The query flattens after-sale entries, so one
	 * request can yield several rows.
	 */
	private Map<String, DynamicObject> queryMalReturnReq(List<CheckOrder> checkOrders, Map<String, BigDecimal> returnAmountMap) {
		Map<String, DynamicObject> orderIdMalReturnReqMap = new HashMap<>();
		// An empty list returns before any query is made.
		if (checkOrders.isEmpty()) {
			return orderIdMalReturnReqMap;
		}
		// 平台，退款状态，售后服务申请单-父单号，售后服务申请单-子单号，售后服务申请单-退款金额
		String selectField = "platform,cfmstatus,aftersaleentry.afservicebill.porderid,aftersaleentry.afservicebill.orderid,aftersaleentry.afservicebill.returnamount";
		
		Set<String> orderIdSet = new HashSet<>();
		checkOrders.forEach(checkOrder -> orderIdSet.add(checkOrder.getOrderId()));
		QFilter ecorderFilter = new QFilter("aftersaleentry.afservicebill.orderid", "in", orderIdSet);
		
		// 【确认】或【已完成】状态的售后
		Set<String> cfmStatusSet = new HashSet<>();
		cfmStatusSet.add(ReturnStatusEnum.CONFIRMED.getVal());
		cfmStatusSet.add(ReturnStatusEnum.FINISH.getVal());
		QFilter cfmStatusFilter = new QFilter("cfmstatus", "in", cfmStatusSet);
		QFilter[] filters = {ecorderFilter, cfmStatusFilter};
		DynamicObjectCollection malreturnreqDynCol = QueryServiceHelper.query("mal_returnreq", selectField, filters);
		malreturnreqDynCol.forEach(malreturnreqDyn -> {
			orderIdMalReturnReqMap.put(malreturnreqDyn.getString("aftersaleentry.afservicebill.orderid"), malreturnreqDyn);

			// Amounts accumulate across rows: rows of 30 and 20 for order A leave A = 50, while
			// the status comes from whichever row came last.
			BigDecimal returnAmount = returnAmountMap.get(malreturnreqDyn.getString("aftersaleentry.afservicebill.orderid"));
			if (returnAmount == null) {
				returnAmount = malreturnreqDyn.getBigDecimal("aftersaleentry.afservicebill.returnamount");
			} else {
				returnAmount = returnAmount.add(malreturnreqDyn.getBigDecimal("aftersaleentry.afservicebill.returnamount"));
			}
			returnAmountMap.put(malreturnreqDyn.getString("aftersaleentry.afservicebill.orderid"), returnAmount);
		});
		return orderIdMalReturnReqMap;
	}
	
	public CheckOrderGroupResult queryCheckDataFromApi(Map<String, String> returnData, List<CheckOrder> checkOrders) {
        CheckOrderGroupParam checkOrderGroupParam;
        // The source value "9" sends "1" in the seventh constructor argument, and every other
        // source sends "4".
        if (returnData.get("source").equals("9")) {
        	checkOrderGroupParam = new CheckOrderGroupParam(returnData.get("source"), returnData.get("startDate"), returnData.get("endDate"),
        			returnData.get("pageNo"), returnData.get("pageSize"), "", "1", "0", "");
        } else {
        	checkOrderGroupParam = new CheckOrderGroupParam(returnData.get("source"), returnData.get("startDate"), returnData.get("endDate"),
        			returnData.get("pageNo"), returnData.get("pageSize"), "", "4", "0", "");
        }
        // The DL platform also restricts order item status to "1,2".
        if (EcPlatformEnum.ECPLATFORM_DL.getVal().equals(checkOrderGroupParam.getPlatform())) {
			checkOrderGroupParam.setOrderItemStatus("1,2");
		}
        Map<String, Object> checkOrderGroupParamMap = new HashMap<>();
        // The request map is keyed by platform, and the same key is used below to pick this
        // platform's answer.
        checkOrderGroupParamMap.put(checkOrderGroupParam.getPlatform(), checkOrderGroupParam);
        
        Map<String, Object> result = EcGroupApiUtil.queryEcCheckOrder(checkOrderGroupParamMap);
        Object invokeResult = result.get(checkOrderGroupParam.getPlatform());
        if (invokeResult instanceof CheckOrderGroupResult) {
        	CheckOrderGroupResult checkOrderGroupResult = (CheckOrderGroupResult) invokeResult;
        	checkOrders.addAll(checkOrderGroupResult.getOrders());
        	// 还有后续页时递归拉取下一页
        	int pageNo = Integer.parseInt(returnData.get("pageNo"));
        	if (Integer.parseInt(checkOrderGroupResult.getTotalPage()) > pageNo) {
        		pageNo += 1;
        		returnData.put("pageNo", String.valueOf(pageNo));
        		queryCheckDataFromApi(returnData, checkOrders);
        	}
        	return checkOrderGroupResult;
        } else if (invokeResult instanceof Throwable) {
        	// An error returned in place of a result becomes a KDBizException carrying only its
        	// message.
        	throw new KDBizException(((Throwable) invokeResult).getMessage());
        }
        // Any other value, such as null, adds no orders and returns an empty result.
        return new CheckOrderGroupResult();
    }

}
