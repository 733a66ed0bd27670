/*
 * Applies for JD invoices for a batch of JD child orders. It loads the matching pbd_jdorder
 * records and rewrites their invoice type from dataMap. It then pushes the pur_order entries that
 * reference those orders into unsaved pur_invoice bills. For each bill it builds a form-encoded
 * request, posts it to the JD invoice submit API and, if JD accepts it, saves the bill. Per-order
 * states and markIds gather in maps and are written back in a separate transaction, and the failed
 * child order numbers are returned. invoiceMap is refilled by getInvoiceSubmitData for each bill
 * and read afterwards by invoiceSubmit and handleAfterPushBills, so that call must come first.
 */
package kd.scm.pur.formplugin.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.PlatformEnums;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.jd.errorcode.JDAPIErrorCode;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;

import net.sf.json.JSONObject;

/**
 * 京东订单申请开票辅助类
 *
 */
public class PurEcInvoiceAllHelper {

	/**
	 * Shared by all methods: debug for empty type mappings, info for request/response traces and
	 * push failures, error for save and write-back failures.
	 */
	private static Log log = LogFactory.getLog(PurEcInvoiceAllHelper.class);
	
	/**
	 * 更新京东订单的开票类型
	 * @param dataMap
	 */
	private void updateinvoceType(DynamicObject[] malJdOrderdyos, Map<String, Object> dataMap ) {
		
		// Keyed by JD order number; the value is the platform-side invoice type, which is
		// converted below before being stored.
		Map<String,String> invoiceTypeMap = (Map<String, String>) dataMap.get("invoceTypeMap");
		//key 域外 ；value 域内
		Map<String,String> invoiceTypeToEcInvTypeMap = new HashMap<>();
		for(DynamicObject dyo : malJdOrderdyos) {
			String number = dyo.getString("number");
			String invoicetype = invoiceTypeMap.get(number);
			if(invoicetype != null) {
				//域外类型转域内类型（已转换过的类型直接从map中取，减少调用）
				String ecInvType = invoiceTypeToEcInvTypeMap.get(invoicetype);
				// A null cache hit triggers one conversion per distinct external type; an empty
				// result is cached too, so it is not retried.
				if(ecInvType == null) {
					ecInvType = GenericEcInvoiceService.ierpMapEcInvType(invoicetype, EcPlatformEnum.ECPLATFORM_JD.getVal());
					invoiceTypeToEcInvTypeMap.put(invoicetype, ecInvType);
				}
				// An empty mapping leaves the order's existing invoicetype untouched.
				if(StringUtils.isNotEmpty(ecInvType)) {
					dyo.set("invoicetype",ecInvType);
				}else if(log.isDebugEnabled()) {
					log.debug("@@\u53d1\u7968\u7c7b\u578b\u503c\u4e3a\u7a7a\u3002"+invoiceTypeMap);
				}
			}
		}
		// Saves every loaded order, including ones with no entry in the map, and runs before
		// submission rather than inside the later write-back transaction.
		SaveServiceHelper.save(malJdOrderdyos);
	}
	
	/**
	 * 申请开票，返回开票失败的京东订单子订单号;
	 * 主要流程：获取发票数据实体，组装提交数据；提交成功后生成开票单，并记录生成编号；否则返回该订单号。
	 * 
	 * @param dataMap 参数map
	 */
	public List<String> invoiceSubmit(Map<String, Object> dataMap) {
		// Each row must carry jdchildorderid; the set below removes duplicate order numbers before
		// querying.
		DynamicObjectCollection dyoCol = (DynamicObjectCollection) dataMap.get("data");
		List<String> failList = new ArrayList<>();
		Map<String, Object> invoiceMap = new HashMap<>();
		Map<String,String> invoiceStateMap = new HashMap<>();
		Map<String,String> markIdMap = new HashMap<>();
		
		Set<String> jdChildOrderSet = new HashSet<>(dyoCol.size());
		Set<String> childOrderSet = null;//要申请开票的订单集合
		for (DynamicObject dyo : dyoCol) {
			jdChildOrderSet.add(dyo.getString("jdchildorderid"));
		}
		//获取京东订单
		QFilter malOrderFilter = new QFilter("number", "in", jdChildOrderSet);
		// These loaded objects are reused at the end by updateJdInvoiceState, so the state
		// write-back applies to the same instances whose invoice type was just saved.
		DynamicObject[] malJDOrderdyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,invoicestate,markid,invoiceresult,invoicetype", new QFilter[] {malOrderFilter});
		updateinvoceType(malJDOrderdyos,dataMap);
		log.info("@@@\u672c\u6b21\u7533\u8bf7\u5f00\u7968\u7684\u5b50\u8ba2\u5355\u53f7\uff1a"+jdChildOrderSet);
		
		// Null comes back when no pur_order entry matches or the push fails; both abort the whole
		// request before anything is sent to JD.
		List<DynamicObject> targetData = autoCreatePurInvoice(jdChildOrderSet);
		if (targetData == null) {// 生成开票单
			throw new KDBizException(new ErrorCode("getSourceBill error", ResManager.loadKDString("\u7533\u8bf7\u5f00\u7968\u5f02\u5e38\uff0c\u751f\u6210\u53d1\u7968\u7b7e\u6536\u5355\u5f02\u5e38\u3002",
					"PurEcInvoiceAllHelper_0", "scm-pur-formplugin", new Object[0])));
		}
		StringBuilder submitData = new StringBuilder();
		// 地址编码格式为 省_市_区，街道固定传0
		int billToProvinceId = 0;
		int billToCityId = 1;
		int billToCountyId = 2;
		// jdaddressnum is expected as "a_b_c"; any other number of parts, or a missing value,
		// drops all bill-to address parameters.
		String[] jdAddress = dataMap.get("jdaddressnum") != null? String.valueOf(dataMap.get("jdaddressnum")).split("_") : new String[0];
		if(jdAddress.length == 3) {
			submitData.append("&billToProvince=").append(encodeParam(jdAddress[billToProvinceId]));
			submitData.append("&billToCity=").append(encodeParam(jdAddress[billToCityId]));
			submitData.append("&billToCounty=").append(encodeParam(jdAddress[billToCountyId]));
			submitData.append("&billToTown=").append('0');
			submitData.append("&billToAddress=").append(encodeParam(dataMap.get("revaddressdetail")));
		}
		// Recipient name and phone are sent only as a pair; if either one is blank, neither is
		// sent.
		if(StringUtils.isNotBlank(dataMap.get("revname")) && StringUtils.isNotBlank(dataMap.get("revphone"))) {
			submitData.append("&billToer=").append(encodeParam(dataMap.get("revname")));
			submitData.append("&billToContact=").append(encodeParam(dataMap.get("revphone")));
		}
		
		
		// One token, org code and date are computed once and shared by every bill's request in
		// this batch.
		String token = getInvoiceToken();
		submitData.append("&token=").append(token);
		String invoiceOrg = getInvoiceOrgCode();
		submitData.append("&invoiceOrg=").append(invoiceOrg);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		submitData.append("&invoiceDate=").append(format.format(new Date()));
		StringBuilder saveErrorSb = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		// One JD submit call per generated pur_invoice bill; a bill may cover several child
		// orders.
		for (DynamicObject targetbill : targetData) {
			String data = getInvoiceSubmitData(targetbill, dataMap, invoiceMap);
			// Every fragment begins with '&', so the posted body also starts with '&'.
			data = new StringBuilder(submitData).append(data).toString();
			// Read after getInvoiceSubmitData, which replaces the set in the shared invoiceMap for
			// the current bill.
			childOrderSet = (Set<String>) invoiceMap.get("childOrderSet");
			String json = JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/invoice/submit", data);
			sb.append("data:").append(data).append("result:").append(json);
			JSONObject node = JSONObject.fromObject(json);
			// success only reports that the call went through; resultCode then decides whether the
			// application counts as accepted.
			if (node.getBoolean("success")) {
				String code = node.getString("resultCode");
				switch (code) {
					case "2007": // 签收单已发起过发票申请
					case "3304": // 操作频率过快，请间隔时间再操作
					case "5002": // 开票金额超过订单实际金额
					case "3302": // 签收单申请开票的发票总金额，小于订单实际金额
						for (String childid : childOrderSet) {
							failList.add(childid);
							//申请开票失败
							invoiceStateMap.put(childid, PurEcInvoiceEnum.INVOICEFAILED.getVal());
						}
						break;
					// Any resultCode not listed above is treated as accepted, so the bill is saved
					// and its orders move to the handling state.
					default:
						//申请开票成功
						try {
							for (String childid : childOrderSet) {
								//正在开票中
								invoiceStateMap.put(childid, PurEcInvoiceEnum.HANDLING.getVal());
								//markId被当作发票号使用
								markIdMap.put(childid, (String) invoiceMap.get("markId"));
							}
							// Fills the recipient and amount fields, then saves the bill; a failed
							// save is rethrown so the catch below marks these orders failed.
							OperationResult saveResult = aftercreateBill(targetbill, dataMap, invoiceMap);
							if (!saveResult.isSuccess()) {
								throw new KDBizException(new ErrorCode("operation error", ResManager.loadKDString("\u751f\u6210\u5f00\u7968\u8bb0\u5f55\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "PurEcInvoiceAllHelper_3", "scm-pur-formplugin", new Object[0])),new Object[] {ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())});
							}
						} catch (Exception e) {
							//保存异常捕获异常，提示申请开票失败
							saveErrorSb.append("@@@kd.scm.pur.formplugin.util.PurEcInvoiceAllHelper.autoCreatePurInvoice save error:").append(ExceptionUtil.getStackTrace(e)).append(System.lineSeparator());
							
							// Overwrites the handling state set just above; the markId already
							// stored for these orders is kept.
							for (String childid : childOrderSet) {
								failList.add(childid);
								invoiceStateMap.put(childid,PurEcInvoiceEnum.INVOICEFAILED.getVal());
							}
						}
				}
			} else {
				//申请开票失败
				for (String childid : childOrderSet) {
					// Orders rejected outright are inserted at the front, while other failures are
					// appended, so the returned list is not in submission order.
					failList.add(0, childid);
					invoiceStateMap.put(childid, PurEcInvoiceEnum.INVOICEFAILED.getVal());
				}
			}
		}
		if (sb.length() > 0) {
			log.info("@@@invoiceSubmit\u7533\u8bf7\u5f00\u7968data\u53ca\u8c03\u7528\u7533\u8bf7\u5f00\u7968\u63a5\u53e3\u7ed3\u679c\uff1a{}", sb.toString());
		}
		if (saveErrorSb.length() > 0) {
			log.error("@@@\u751f\u6210\u5f00\u7968\u5355\u5931\u8d25\uff1a{}", saveErrorSb.toString());
		}
		//反写京东订单发票状态，在独立事务中执行
		try(TXHandle h = TX.requiresNew()){
			updateJdInvoiceState(invoiceStateMap, markIdMap, malJDOrderdyos);
		}catch(Exception e) {
			log.error("@@@kd.scm.pur.formplugin.util.PurEcInvoiceAllHelper.invoiceSubmit\u5f00\u7968\u53cd\u5199\u5f02\u5e38\uff0c\u5f02\u5e38\u539f\u56e0"+ExceptionUtil.getStackTrace(e));
			throw new KDException(JDAPIErrorCode.SYS_ERROR, ExceptionUtil.getStackTrace(e));
		}
		
		// Contains each child order of every rejected bill; an empty list means every bill was
		// accepted and saved.
		return failList;
	}
	
	/**
	 * String.valueOf turns null into the text "null" before encoding; spaces become '+'. UTF-8 is
	 * always supported, so the catch is not reached in practice.
	 */
	static String encodeParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Only orders present in the maps are changed, but every order passed in is saved.
	 */
	private void updateJdInvoiceState(Map<String, String> invoiceStateMap,Map<String, String> markIdMap,DynamicObject[] dyos) {
		for(DynamicObject dyo:dyos) {
			String number = dyo.getString("number");
			String invoiceStateNum = invoiceStateMap.get(number);
			// A new state also resets invoiceresult to a single space, clearing any earlier result
			// text.
			if(invoiceStateNum != null) {
				dyo.set("invoicestate", invoiceStateNum);
				//清空开票结果信息
				dyo.set("invoiceresult" , " ");
			}
			String markIdNum = markIdMap.get(number);
			if(markIdNum != null) {
				dyo.set("markid", markIdNum);
			}
		}
		SaveServiceHelper.save(dyos);
	}
	
	/**
	 * 获取开票提交接口相关参数
	 * @param targetbill
	 * @param dataMap
	 * @param invoiceMap
	 * @return
	 */
	private String getInvoiceSubmitData(DynamicObject targetbill,Map<String, Object> dataMap,Map<String, Object> invoiceMap) {
		StringBuilder data = new StringBuilder();
		// Amounts keyed by child order number; an order without an amount adds nothing to the
		// total.
		Map<String, BigDecimal> amountMap = (Map<String, BigDecimal>) dataMap.get("amountmap");
		DynamicObjectCollection entries = null;
		//一次申请开票涉及的子订单
		Set<String> childOrderSet = new HashSet<>();
		String invType = null;
		String markId = null;
		String childOrder = null;
		StringBuilder childOrderStr = new StringBuilder();
		DynamicObject invoiceorg = null;
		BigDecimal invoiceAmount = new BigDecimal("0.00");
		entries = targetbill.getDynamicObjectCollection("entryentity1");
		invType = targetbill.getString("invtype");
		invoiceorg =targetbill.getDynamicObject("org");
		// Entries without a JD order are skipped; each distinct order is added to the list and the
		// total only once.
		for (DynamicObject entry : entries) {
			// 子订单
			DynamicObject entryjdorder = entry.getDynamicObject("entryjdorder");
			if(entryjdorder != null) {
				childOrder = entryjdorder.getString("number");
				if(childOrderSet.add(childOrder)) {
					childOrderStr.append(childOrder).append(',');
					//相同的子订单这里只统计一次金额
					if(amountMap.get(childOrder) != null) {
						invoiceAmount = invoiceAmount.add(amountMap.get(childOrder));
					}
					
				} 
			}
			
		}
		// childOrder holds the last order found in the loop, so the markId carries that order's
		// number.
		markId = createMarkId(childOrder);
		// Requires at least one entry with a JD order, otherwise the builder is empty and
		// substring(0, -1) throws; "A,B," becomes "A,B".
		data.append("&supplierOrder=").append(childOrderStr.toString().substring(0,childOrderStr.length() - 1));
		// Bill type "6" is sent as 2, and every other value, null included, is sent as 3.
		if(StringUtils.equals(invType, "6")) {
			data.append("&invoiceType=").append(2);
		}else {
			data.append("&invoiceType=").append(3);
		}
		// markId和settlementId使用同一个值
		data.append("&markId=").append(markId);
		// 发票申请记录唯一键
		data.append("&settlementId=").append(markId);
		if(invoiceorg != null) {
			// A null tax number or firm name is sent as an empty string; values are trimmed before
			// encoding.
			data.append("&enterpriseTaxpayer=").append(encodeParam(Objects.toString(invoiceorg.getString("ftaxregnum"), "").trim()));
			data.append("&title=").append(encodeParam(Objects.toString(invoiceorg.getString("ffirmname.zh_CN"), "").trim()));
		}
		//是否包含图书（1：是，2：否）
		data.append("&bizInvoiceContent=").append(1);
		//发票总数量，也就是子订单数量
		data.append("&invoiceNum=").append(childOrderSet.size());
		// The same sum is sent as the batch total because each bill is submitted as batch 1 of 1;
		// e.g. orders at 10.50 and 4.50 give 15.00.
		data.append("&invoicePrice=").append(invoiceAmount);// 发票申请的总金额
		data.append("&currentBatch=").append(1);
		data.append("&totalBatch=").append(1);
		data.append("&totalBatchInvoiceAmount=").append(invoiceAmount);
		// This value keeps the trailing comma, unlike supplierOrder above; invoiceamount is read
		// later by handleAfterPushBills.
		invoiceMap.put("jdchildorderid", childOrderStr.toString());
		invoiceMap.put("invtype", invType);
		invoiceMap.put("markId", markId);
		invoiceMap.put("invdetail", "1");
		invoiceMap.put("invoiceamount", String.valueOf(invoiceAmount));
		//一次申请开票涉及的子订单
		invoiceMap.put("childOrderSet", childOrderSet);
		return data.toString();
	}
	/**
	 * 获取京东开票组织编码，未配置时使用默认值
	 * @return
	 */
	private String getInvoiceOrgCode() {
		// Looks up the current tenant's JD admission record; a missing record or blank code falls
		// back to the constant below.
		String enterpriseId = RequestContext.getOrCreate().getTenantId();
		String selectFields = "invoiceorgcode";
		QFilter qfiter = new QFilter("tenantid", "=", enterpriseId);
		qfiter.and(new QFilter("platform", "=", PlatformEnums.JD.getValue()));
		DynamicObject dyo = QueryServiceHelper.queryOne("pmm_ecadmit", selectFields, new QFilter[] { qfiter });
		if (null != dyo && StringUtils.isNotBlank(dyo.getString("invoiceorgcode"))) {
			return dyo.getString("invoiceorgcode");
		}
		return "544";
		
	}
	
	/**
	 *  组装markId：时间戳-子订单号
	 * @param jdChildOrderId
	 * @return
	 */
	private String createMarkId(String jdChildOrderId) {
		// Built as "yyyyMMddHHmmss-<order>", so the value is unique only down to the second for a
		// given order.
		Calendar calendar = Calendar.getInstance();
		StringBuilder markId = new StringBuilder();
		String d = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
		markId.append(d).append('-').append(jdChildOrderId);
		return markId.toString();
	}
	
	/**
	 *  生成token
	 * @return
	 */
	public String getInvoiceToken() {
		// A business exception from the token lookup is reported as a token failure; anything else
		// becomes a system error carrying the stack trace.
		String enterpriseId = RequestContext.getOrCreate().getTenantId();
		try {
			// 获取jdtoken
			return JDAccessTokenUtil.getAccessTokenByKD(enterpriseId);

		} catch (Exception e) {
			if (e instanceof KDBizException) {
				throw new KDBizException(JDAPIErrorCode.GET_JDTOKEN_FAILED);
			} else {
				throw new KDException(JDAPIErrorCode.SYS_ERROR, ExceptionUtil.getStackTrace(e));
			}
		}

	}

	private DynamicObjectCollection getPurOrderData(Set<String> jdChildOrderSet, String entityKey) {
		// Returns one row per matching material entry, with the order id and the entry id aliased
		// as entryentity.
		QFilter filter = new QFilter("materialentry.jdorder.number", "in", jdChildOrderSet);
		return QueryServiceHelper.query(entityKey, "id,materialentry.id entryentity",
				new QFilter[] { filter });
	}

	public List<DynamicObject> autoCreatePurInvoice(Set<String> jdChildOrderSet) {
		List<DynamicObject> targetData = null;
		DynamicObjectCollection billColl = getPurOrderData(jdChildOrderSet, "pur_order");
		if (null == billColl) {
			throw new KDBizException(new ErrorCode("getSourceBill error", ResManager.loadKDString("\u7533\u8bf7\u5f00\u7968\u751f\u6210\u5f00\u7968\u8bb0\u5f55\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "PurEcInvoiceAllHelper_1", "scm-pur-formplugin", new Object[0])));
		}
		// An empty result skips the push and returns null, which invoiceSubmit treats as an error.
		if (null != billColl && billColl.size() > 0) {
			PushArgs pushArgs = new PushArgs();
			// 采购订单分录下推发票签收单的转换规则
			pushArgs.setRuleId("919591508682895360");
			pushArgs.setSourceEntityNumber("pur_order");
			pushArgs.setTargetEntityNumber("pur_invoice");
			pushArgs.setBuildConvReport(true);
			List<ListSelectedRow> selectedRowList = new ArrayList<>();
			// Each row selects a single material entry, so only entries referencing the requested
			// orders are pushed, not whole orders.
			for (DynamicObject billData : billColl) {
				ListSelectedRow row = new ListSelectedRow(billData.getLong("id"));
				row.setEntryEntityKey("materialentry");
				row.setEntryPrimaryKeyValue(billData.getLong("entryentity"));
				selectedRowList.add(row);
			}
			pushArgs.setSelectedRows(selectedRowList);

			ConvertOperationResult result = null;
			try {
				// Any push exception is wrapped with its message; the later isSuccess check covers
				// push results that report failure.
				result = ConvertServiceHelper.push(pushArgs);
			} catch (Exception e) {
				throw new KDException(new ErrorCode("push error", ResManager.loadKDString("\u4e0b\u63a8\u53d1\u751f\u4e86\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u6267\u884c\u3002", "PurEcInvoiceAllHelper_2", "scm-pur-formplugin", new Object[0])), new Object[]{e.getMessage()});
			}
			MainEntityType mainType = EntityMetadataCache.getDataEntityType("pur_invoice");
			if (result.isSuccess()) {
				// Reference data is loaded into the target bills so fields such as the org's tax
				// number are readable in getInvoiceSubmitData.
				targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
					@Override
					public void fillReferenceData(Object[] objects, IDataEntityType iDataEntityType) {
						BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
					}
				}, mainType);
			} else {
				// A failed push is only logged, and the method returns null.
				log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceAllHelper.autoCreatePurInvoice:\u5355\u636e\u4e0b\u63a8\u5931\u8d25\uff1a" + result.getMessage() + result.getReports());
			}
		}
		return targetData;
	}
	
	/**
	 * Saves with permission checks marked as passed, non-strict validation and no workflow,
	 * returning the result to the caller instead of throwing.
	 */
	private OperationResult aftercreateBill(DynamicObject targetbill,Map<String, Object> dataMap,Map<String, Object> invoiceMap) {
		// 收货信息、地址、金额等信息
		handleAfterPushBills(targetbill, dataMap, invoiceMap);
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		// 非严格
		option.setVariableValue("isStrict", String.valueOf(false));
		// 不启动工作流
		option.setVariableValue("WF", String.valueOf(false));
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pur_invoice",
				new DynamicObject[] { targetbill }, option);
		return saveResult;
	}

	/**
	 * 下推单据后，处理相关参数。
	 * 
	 * @param targetData
	 * @param dataMap
	 * @param invoiceMap
	 */
	public void handleAfterPushBills(DynamicObject targetData, Map<String, Object> dataMap,
			Map<String, Object> invoiceMap) {
		// 发票收货人信息
		targetData.set("revname", dataMap.get("revname"));
		// String concatenation writes null parts as "null" in revaddress.
		targetData.set("revphone", dataMap.get("revphone"));
		// 发票收货人地址信息(详细地址)
		targetData.set("revaddress", dataMap.get("wholeaddress") + "&" + dataMap.get("revaddress") + "&" + dataMap.get("jdaddressnum"));

		// Sets both total fields from the invoiceamount string that getInvoiceSubmitData stored
		// for this bill.
		targetData.set("invdetail", "2");
		targetData.set("reqperson", RequestContext.get().getUserId());
		targetData.set("sumtaxamount", CommonUtil.getBigDecimalPro(invoiceMap.get("invoiceamount")));
		targetData.set("payableamt", CommonUtil.getBigDecimalPro(invoiceMap.get("invoiceamount")));
	}
}
