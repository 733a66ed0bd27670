/*
 * Sends one invoice application per order in the "data" collection of dataMap to a remote invoice
 * endpoint, and for each accepted order pushes the linked purchase order entries into saved
 * purchase invoices. invoiceSubmit drives the loop: getInvoiceSubmitData builds the form-encoded
 * request body and refills a shared invoiceMap, then autoCreatePurInvoice and handleAfterPushBill
 * read that same map, so it must be filled before they run for each order. Per-order outcomes
 * collect in invoiceStateMap and markIdMap. updateJdInvoiceState writes them to the pbd_jdorder
 * records once, after the loop.
 */
package kd.scm.pur.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
 * 京东开票处理
 */
public class PurEcInvoiceHelper {

    private static Log log = LogFactory.getLog(PurEcInvoiceHelper.class);

    /**
     * Returns the jdchildorderid values of orders whose application or invoice creation failed.
     * Besides "data", dataMap supplies the receiver fields (revname, revphone, jdaddressnum,
     * revaddressdetail, wholeaddress, revaddress) that are shared by every order.
     */
    public List<String> invoiceSubmit(Map<String, Object> dataMap) {
        DynamicObjectCollection dyoCol = (DynamicObjectCollection) dataMap.get("data");
        List<String> failList = new ArrayList<String>();
        // Holds only the current order's values; each iteration overwrites the same keys.
        Map<String, String> invoiceMap = new HashMap();
        Map<String, String> invoiceStateMap = new HashMap();
        // Gets an entry only for orders whose purchase invoice was created, so failed orders keep
        // their stored markid.
        Map<String, String> markIdMap =  new HashMap();
        // Request and response text for all orders is gathered here and written as a single info
        // log after the loop; creation errors go to errorsb and one error log.
        StringBuilder sb = new StringBuilder();
        StringBuilder errorsb = new StringBuilder();
        // 循环申请开票
        for (DynamicObject dyo : dyoCol) {
            String data = getInvoiceSubmitData(dyo, dataMap, invoiceMap);
            String jdChildOrderId = dyo.getString("jdchildorderid");
            sb.append("jdchildorderid").append(jdChildOrderId).append(System.lineSeparator());
            sb.append("@@@invoiceSubmit apply invoice data：").append(data).append(System.lineSeparator());
            String json = JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/invoice/submit", data);
            sb.append("@@@result:").append(json).append(System.lineSeparator());
            JSONObject node = JSONObject.fromObject(json);
            if (node.getBoolean("success")) {
                // 创建成功
                String code = node.getString("resultCode");
                // Even with success true, these four resultCodes send the order to the failed
                // state. Any other code continues to invoice creation.
                switch (code) {
                    case "2007":
                    case "3304":
                    case "5002":
                    case "3302":
                        // 开票失败
                        failList.add(jdChildOrderId);
                        invoiceStateMap.put(jdChildOrderId, PurEcInvoiceEnum.INVOICEFAILED.getVal());
                        break;
                    default:
                        // 开票成功
                        // 建立采购订单与采购发票之间关联
                        try {
                            // invoiceMap was just refilled for this order by getInvoiceSubmitData,
                            // so this call must stay after it and before the next iteration. If
                            // the push fails or finds no source entries, it throws and the order
                            // is marked as failed.
                            autoCreatePurInvoice(dataMap, invoiceMap);
                            // 开票中
                            invoiceStateMap.put(jdChildOrderId, PurEcInvoiceEnum.HANDLING.getVal());
                            // The markId saved here is the one that was also sent in the request
                            // body for this order.
                            markIdMap.put(jdChildOrderId, invoiceMap.get("markId"));
                        } catch (Exception e) {
                            errorsb.append("@@@autoCreatePurInvoice error：").append(
                                ExceptionUtil.getStackTrace(e)).append(
                                System.lineSeparator());
                            // 京东订单开票失败
                            failList.add(jdChildOrderId);
                            invoiceStateMap.put(jdChildOrderId, PurEcInvoiceEnum.INVOICEFAILED.getVal());
                        }
                        break;
                }
            } else {
                // 京东订单开票失败
                failList.add(jdChildOrderId);
                invoiceStateMap.put(jdChildOrderId, PurEcInvoiceEnum.INVOICEFAILED.getVal());
            }
        }
        if (sb.length() > 0) {
            log.info(sb.toString());
        }
        if (errorsb.length() > 0) {
            log.error(errorsb.toString());
        }
        // The write-back runs in its own new transaction. A failure there is logged and thrown, so
        // the caller never gets failList when no order state was saved.
        try (TXHandle h = TX.requiresNew()) {
            this.updateJdInvoiceState(invoiceStateMap, markIdMap);
        } catch (Exception e) {
            log.error("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.invoiceSubmit开票反写异常，异常原因" + ExceptionUtil.getStackTrace(e));
            throw new KDException(JDAPIErrorCode.SYS_ERROR, ExceptionUtil.getStackTrace(e));
        }
        return failList;
    }

    /**
     * Loads the pbd_jdorder records whose number is a key of invoiceStateMap and sets invoicestate
     * and markid only where a map holds a value. For example, a failed order gets only a new
     * invoicestate, while a handled order gets both fields.
     */
    private  void updateJdInvoiceState(Map<String, String> invoiceStateMap, Map<String, String> markIdMap) {
        QFilter malOrderFilter = new QFilter("number", "in", invoiceStateMap.keySet());
        DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,invoicestate,markid",
            new QFilter[] {malOrderFilter });
        for(DynamicObject dyo  :  dyos) {
            String number = dyo.getString("number");
            String invoiceStateNum = invoiceStateMap.get(number);
            if(invoiceStateNum != null) {
                dyo.set("invoicestate", invoiceStateNum);
            }
            String markIdNum = markIdMap.get(number);
            if(markIdNum != null) {
                dyo.set("markid", markIdNum);
            }
        }
        // Every record loaded by the filter has an entry in invoiceStateMap, so each saved record
        // carries a changed state.
        SaveServiceHelper.save(dyos);
    }

    /**
     * 组装开票参数
     * @param dyo
     * @param dataMap
     * @param invoiceMap
     * @return
     */
    private String getInvoiceSubmitData(DynamicObject dyo, Map<String, Object> dataMap,
            Map<String, String> invoiceMap) {
        // Returns the body as key=value pairs joined by "&". As a side effect, it fills invoiceMap
        // with jdchildorderid, invtype, markId, invdetail and invoiceamount for the later invoice
        // creation.
        StringBuilder data = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String jdChildOrderId = dyo.getString("jdchildorderid");
        invoiceMap.put("jdchildorderid", jdChildOrderId);
        //发票类型
        String invType =  dyo.getString("invtype");
        invoiceMap.put("invtype", invType);
        //生成唯一码，规则：时间戳+采购订单号
        String markId = this.createMarkId(jdChildOrderId);
        invoiceMap.put("markId", markId);
        //发票明细  1:汇总开票 2:详细开票
        invoiceMap.put("invdetail", "1");
        //发票金额
        String invoiceAmount = String.valueOf(dyo.getBigDecimal("invoiceamount").setScale(2));
        //收票人地址
        String[] jdAddress =
            dataMap.get("jdaddressnum") != null ? String.valueOf(dataMap.get("jdaddressnum")).split("_") : new String[0];

        // A token is fetched again for every order; a failure here aborts the whole loop through
        // getInvoiceToken's exceptions.
        String token =  getInvoiceToken();
        invoiceMap.put("invoiceamount", invoiceAmount);
        data.append("token=").append(token);
        data.append("&supplierOrder=").append(jdChildOrderId);
        data.append("&markId=").append(markId);
        // The child order id serves as both supplierOrder and settlementId.
        data.append("&settlementId=").append(jdChildOrderId);
        String ecInvType = GenericEcInvoiceService.ierpMapEcInvType(invType, EcPlatformEnum.ECPLATFORM_JD.getVal());
        data.append("&invoiceType=").append(ecInvType);
        // A missing tax number or firm name becomes an empty string before trimming and encoding.
        data.append("&enterpriseTaxpayer=").append(
            PurEcInvoiceAllHelper.encodeParam(Objects.toString(dyo.getString("invoiceorg.ftaxregnum"), "").trim()));
        data.append("&bizInvoiceContent=").append(1);
        // 发票抬头
        data.append("&title=").append(
            PurEcInvoiceAllHelper.encodeParam(Objects.toString(dyo.getString("invoiceorg.ffirmname.zh_CN"), "").trim()));
        // Receiver name and phone are sent only as a pair; if either is blank, neither is sent.
        if (StringUtils.isNotBlank(dataMap.get("revname")) && StringUtils.isNotBlank(dataMap.get("revphone"))) {
            //收票人姓名
            data.append("&billToer=").append(PurEcInvoiceAllHelper.encodeParam(dataMap.get("revname")));
            //收票人电话
            data.append("&billToContact=").append(PurEcInvoiceAllHelper.encodeParam(dataMap.get("revphone")));
        }
        int billToProvinceId =0,billToCityId =1,billToCountyId =2;
        // Any other part count leaves out the whole address block, including billToAddress.
        if (jdAddress.length == 3) {
            //收票地址：省级别ID
            data.append("&billToProvince=").append(PurEcInvoiceAllHelper.encodeParam(jdAddress[billToProvinceId]));
            //收票地址：市级别ID
            data.append("&billToCity=").append(PurEcInvoiceAllHelper.encodeParam(jdAddress[billToCityId]));
            //收票地址：县级别ID
            data.append("&billToCounty=").append(PurEcInvoiceAllHelper.encodeParam(jdAddress[billToCountyId]));
            // 街道
            data.append("&billToTown=").append('0');
            data.append("&billToAddress=").append(PurEcInvoiceAllHelper.encodeParam(dataMap.get("revaddressdetail")));
        }
        // 发票开具单位代码
        data.append("&invoiceOrg=").append(this.getInvoiceOrgCode());
        // 发票开具日期
        data.append("&invoiceDate=").append(format.format(new Date()));
        // 数量
        data.append("&invoiceNum=").append(1);
        // Each request describes one batch of one invoice: quantity 1 at the full amount, batch 1
        // of 1, so price and batch total both equal invoiceAmount.
        data.append("&invoicePrice=").append(invoiceAmount);
        // 当前批次号
        data.append("&currentBatch=").append(1);
        data.append("&totalBatch=").append(1);
        // 本次批次共含税价格
        data.append("&totalBatchInvoiceAmount=").append(invoiceAmount);
        return data.toString();
    }

    /**
     * Reads invoiceorgcode from the pmm_ecadmit record of the current tenant for this platform,
     * and returns the fixed fallback when no record exists or the code is blank.
     */
    private String getInvoiceOrgCode() {
        String enterpriseId = RequestContext.getOrCreate().getTenantId();
        String selectFields = "invoiceorgcode";
        QFilter qfiter = new QFilter("tenantid", "=", enterpriseId);
        qfiter.and(new QFilter("platform", "=", PlatformEnums.JD.getValue()));
        DynamicObject dyo = QueryServiceHelper.queryOne("pmm_ecadmit", selectFields, new QFilter[] {qfiter});
        if(null != dyo && StringUtils.isNotBlank(dyo.getString("invoiceorgcode"))) {
            return dyo.getString("invoiceorgcode");
        }
        return "544";
    }

    /**
     * 生成开票唯一号 = yyyyMMddHHmmss + '-' + jdchildorderid
     * @param jdChildOrderId
     * @return
     */
    private String createMarkId(String jdChildOrderId) {
        // The timestamp has second resolution, so two calls for the same order within one second
        // return the same mark id.
        Calendar calendar = Calendar.getInstance();
        StringBuilder markId = new StringBuilder();
        String d = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
        markId.append(d).append('-').append(jdChildOrderId);
        return markId.toString();
    }

    /**
     * 获取京东token
     * @return
     */
    private String getInvoiceToken() {
        // A KDBizException from the token lookup becomes a GET_JDTOKEN_FAILED business error. Any
        // other exception is wrapped as SYS_ERROR with its stack trace.
        String enterpriseId = RequestContext.getOrCreate().getTenantId();
        try {
            return JDAccessTokenUtil.getAccessTokenByKD(enterpriseId);
        } catch(Exception e) {
            if(e instanceof KDBizException) {
                throw new KDBizException(JDAPIErrorCode.GET_JDTOKEN_FAILED);
            } else {
                throw new KDException(JDAPIErrorCode.SYS_ERROR, ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 开票成功，生成采购发票并保存
     * @param dataMap
     * @param invoiceMap
     */
    public void autoCreatePurInvoice(Map<String, Object> dataMap, Map<String, String> invoiceMap)  {
        // Finds the pur_order entries whose material entry references this order, pushes them to
        // pur_invoice, completes each target bill and saves it. Every failure path throws, which
        // invoiceSubmit turns into a failed order.
        DynamicObjectCollection billColl = this.assemblePushBillData(invoiceMap.get("jdchildorderid"), "pur_order");
        // A null or empty result stops with an error.
        if (null == billColl || billColl.isEmpty()) {
            throw new KDBizException(new ErrorCode("getSourceBill error",
                ResManager.loadKDString("申请开票生成开票记录异常，请联系管理员。", "PurEcInvoiceHelper_0", "scm-pur-formplugin")));
        }
        if ((null != billColl) && (billColl.size() > 0)) {
            // 下推
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("pur_order");
            pushArgs.setTargetEntityNumber("pur_invoice");
            pushArgs.setBuildConvReport(true);
            List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>();
            // One selected row per matching material entry; a purchase order with two matching
            // entries contributes two rows with the same id and different entry keys.
            for (DynamicObject billData : billColl) {
                ListSelectedRow row = new ListSelectedRow(Long.valueOf(billData.getLong("id")));
                row.setEntryEntityKey("materialentry");
                row.setEntryPrimaryKeyValue(billData.getLong("entryentity"));
                selectedRowList.add(row);
            }
            pushArgs.setSelectedRows(selectedRowList);

            ConvertOperationResult result = null;
            try {
                // Exceptions from the push are rethrown as a push error that carries the original
                // message as an argument.
                result = ConvertServiceHelper.push(pushArgs);
            } catch (Exception e) {
                throw new KDException(new ErrorCode("push error",
                    ResManager.loadKDString("下推发生了错误，请重新执行。", "PurEcInvoiceHelper_1", "scm-pur-formplugin")),
                    new Object[] {e.getMessage()});
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("pur_invoice");
            if (result.isSuccess()) {
                // Target bills are loaded with their referenced basedata filled through
                // loadRefence, so handleAfterPushBill and the save see complete objects.
                List<DynamicObject> targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] objects, IDataEntityType iDataEntityType) {
                        BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
                    }
                }, mainType);
                // Every pushed bill gets the receiver, order link, type and amounts.
                for (DynamicObject bill : targetData) {
                    this.handleAfterPushBill(bill, dataMap, invoiceMap);
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                option.setVariableValue("WF", String.valueOf(false));
                // Saved through the "save" operation, not a direct save. A failed result logs all
                // error and validation details and throws with the operation's message.
                OperationResult saveResult =
                    OperationServiceHelper.executeOperate("save", "pur_invoice",
                        targetData.toArray(new DynamicObject[0]), option);
                if (!saveResult.isSuccess()) {
                    log.error("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:保存异常，异常原因："
                        + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(new ErrorCode("operation error",
                        ResManager.loadKDString("生成开票记录异常，请联系管理员。", "PurEcInvoiceHelper_2", "scm-pur-formplugin")),
                        new Object[] {saveResult.getMessage()});
                }
            } else {
                // A push failure is logged and thrown, so the caller marks the order as failed.
                log.info("@@@kd.scm.pur.formplugin.util.PurEcInvoiceHelper.autoCreatePurInvoice:单据下推失败："
                    + result.getMessage() + result.getReports());
                throw new KDBizException(new ErrorCode("push error",
                    ResManager.loadKDString("下推发生了错误，请重新执行。", "PurEcInvoiceHelper_1", "scm-pur-formplugin")));
            }
        }
    }

    /**
     * 下推处理
     * @param targetData 下推生成的单据
     * @param dataMap 缓存数据
     * @param invoiceMap 开票信息
     */
    public void handleAfterPushBill(DynamicObject targetData, Map<String, Object> dataMap, Map<String, String> invoiceMap) {
        // Copies receiver data from dataMap. revaddress joins the whole address, the detail
        // address and the address ids with "&".
        targetData.set("revname", dataMap.get("revname"));
        targetData.set("revphone", dataMap.get("revphone"));
        targetData.set("revaddress", dataMap.get("wholeaddress") + "&" + dataMap.get("revaddress") + "&" + dataMap.get("jdaddressnum"));
        DynamicObject dyo = this.getJdOrderData(invoiceMap.get("jdchildorderid"));
        log.info("@@dataMap:" + dataMap);
        // Links the bill to the first pbd_jdorder record whose number equals the child order id.
        targetData.set("jdorder_id", dyo.getString("id"));
        // Source type "2" becomes "6" on the bill, and any other non-blank type becomes "7". A
        // blank type keeps whatever the push produced.
        if(StringUtils.isNotBlank(invoiceMap.get("invtype"))) {
            if(StringUtils.equals("2", invoiceMap.get("invtype"))) {
                targetData.set("invtype", "6");
            }else {
                targetData.set("invtype", "7");
            }
        }
        targetData.set("invdetail", "2");
        targetData.set("reqperson", RequestContext.get().getUserId());
        //含税金额
        targetData.set("sumtaxamount",CommonUtil.getBigDecimalPro(invoiceMap.get("invoiceamount")));
        //应开金额
        targetData.set("payableamt", CommonUtil.getBigDecimalPro(invoiceMap.get("invoiceamount")));
    }


    /**
     * Returns one row per matching material entry: the bill id and the entry id under the alias
     * entryentity, which autoCreatePurInvoice reads.
     */
    private DynamicObjectCollection assemblePushBillData(String jdChildOrderId, String entityKey) {
        QFilter filter = new QFilter("materialentry.jdorder.number", "=", jdChildOrderId);
        return QueryServiceHelper.query(entityKey, "id,materialentry.id entryentity", new QFilter[] {filter});
    }

    private DynamicObject getJdOrderData(String jdChildOrderId) {
        QFilter filter = new QFilter("number", "=", jdChildOrderId);
        return QueryServiceHelper.query("pbd_jdorder", "id", new QFilter[] {filter }).get(0);
    }
}
