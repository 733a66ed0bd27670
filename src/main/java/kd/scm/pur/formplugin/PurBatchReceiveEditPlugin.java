/*
 * Drives a batch receiving form for dispatch bills, whose entity key defaults to pur_saloutstock.
 * Bills load through extension points into a header grid, a supplier tree and a hidden all-entries
 * grid. allotDynamicData is the central reload: it runs the selector, filter and data extensions
 * and binds the bills. Clicking header rows copies their entries into the detail grid and rebuilds
 * a per-material-and-unit summary grid. Push buttons validate the detail rows, open a
 * conversion-rule picker, and on its close create receive or inbound bills through an API call, a
 * multi-system scene handler or an auto-push. Two application caches keyed by page id share
 * remaining and original receivable quantities between binding, editing and result handling until
 * beforeClosed removes them.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurBatchStockHelper;
import kd.scm.pur.common.ReceiptUtil;
import kd.scm.pur.formplugin.batchreceive.BatchFillEntryHelper;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetData;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetEASTransferProperty;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetFilter;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetSelector;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetXHTransferProperty;
import kd.scm.pur.formplugin.batchreceive.PluginExtendHelper;
import kd.scm.pur.formplugin.batchreceive.PurBatchReceiveContext;
import kd.scm.pur.formplugin.batchreceive.ShelfLifeDateUtil;
import kd.scm.pur.formplugin.info.SumMaterailInfo;

public class PurBatchReceiveEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(PurBatchReceiveEditPlugin.class);
    /**
     * Header grid key: one row per loaded dispatch bill, with field keys that carry no suffix.
     */
    private static final String HEAD_ENTRY_ENTITY = "head_entryentity";

    /**
     * Detail grid key: the entries of the header rows the user clicked, the rows the push and
     * reject actions read.
     */
    private static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
    /**
     * Each grid reuses the same base field names with its own suffix, so receiveqty becomes
     * receiveqty1 in the detail grid, receiveqty2 in the summary grid and receiveqty4 in the
     * all-entries grid.
     */
    private static final String SUFFIX__DETAIL = "1";

    /**
     * Hidden grid that holds every receivable entry of every loaded bill; addDetailData copies
     * rows from here into the detail grid by bill id.
     */
    private static final String ALL_ENTRY_ENTITY = "all_entryentity";
    private static final String SUFFIX_ALL = "4";

    private static final String SUM_ENTRY_ENTITY = "sum_matentryentity";
    private static final String SUFFIX_SUM = "2";
    //分录过滤
    private static final String ACTION_QUERYFILTER = "queryfilter";

    //拒收原因
    private static final String ACTION_REJECTED = "rejected";
    /**
     * Callback id for the rule picker when the push goes through the API or the goods-type
     * auto-push; closedCallBack routes on the returned target entity.
     */
    private static final String ACTION_BOTPLIST = "botpList";
    /**
     * Action codes sent to the API and also compared against the billtype returned per entry in
     * dealDataByMsg.
     */
    private static final String TO_INWARE = "toInware";
    private static final String TO_RECEIVE = "toReceive";

    /**
     * Base name of the receivable quantity field, combined with a grid suffix wherever it is read
     * or written.
     */
    private static String RECEIVEQTY = "receiveqty";

    /**
     * Page cache key that is handed to the loading context before it is set to "1", so only the
     * first load of a page sees it unset.
     */
    private static final String IS_FIRST = "isFirst";
    private static final String[] NEED_BATCH_FILL_PRO = {"receiveqty1", "warehouse1", "location1", "lot1"};
    /**
     * 收货数量与入库数量控制
     */
    protected IAppCache restOfReceiveQtyCache = AppCache.get("restOfReceiveQty");
    /**
     * Both caches hold a map from dispatch entry id to quantity under the page id. The rest cache
     * is filled in bindDetailEntityData and reduced after each push. The origin cache is filled in
     * addDetailData and is the upper limit checked in propertyChanged.
     */
    protected IAppCache originReceiveQtyCache = AppCache.get("originReceiveQty");

    /**
     * Format pattern for the per-page "already loaded" flag; because %S upper-cases its argument,
     * a page id "ab1" gives the key scm_pur_bacthreceive_AB1.
     */
    private static final String poped_flag = "scm_pur_bacthreceive_%S";

    /**
     * Created lazily by getPluginExtendHelper and kept for the life of this plugin instance.
     */
    private PluginExtendHelper pluginExtendHelper = null;

    /**
     * After binding, reads the joint channel id that afterCreateNewData cached, falling back to
     * the default channel. It then switches between the two button sets according to whether that
     * channel has the "self" joint type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String jointchanneldata = this.getView().getPageCache().get("jointchanneldata");
        if (jointchanneldata == null) {
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        //通过通道Id,判断能否跳转到产品质量一体化系统平台的采购订单
        setVisible(SystemJointChannelHelper.hasSpecJointType(jointchanneldata, "self"));
    }

    /**
     * The two groups are shown exclusively: when isCQ is true the cq buttons appear and the
     * standard push buttons plus the warehouse, location and lot columns are hidden, and the
     * reverse when it is false.
     */
    private void setVisible(boolean isCQ) {
        getView().setVisible(isCQ, new String[]{"bar_to_cq_instock", "bartocqreceipt"});
        getView().setVisible(!isCQ, new String[]{"baritemap1", "bar_to_inware", "location1", "warehouse1", "lot1"});
    }

    /**
     * Runs on every new-data creation of the page, including reloads, and uses page cache flags so
     * the tree reset and the initial data load happen only when needed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        IPageCache cache = this.getPageCache();
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The source marker is kept in the page cache because allotDynamicData reads it from there
        // on every later reload, not only on the first.
        if ("mal_order".equals(customParams.get("sourceBill"))) {
            cache.put("sourceBill", "mal_order");
        }
        // 非树节点点击触发时，将供应商树重置为根节点
        if(!"1".equals(cache.get("isTreeNodeClick"))){
            TreeView treeView = this.getControl("treeviewap");
            TreeNode node = new TreeNode("", "0", ResManager.loadKDString("全部", "PurBatchReceiveEditPlugin_0", "scm-pur-formplugin", new Object[0]));
            treeView.deleteAllNodes();
            treeView.addNode(node);
            treeView.focusNode(node);
        }
        // The flag key includes the page id, so the load below runs once per page even if new data
        // is created again on the same page.
        String cacheKey = String.format(poped_flag, this.getView().getPageId());
        cache.put("cacheKey", cacheKey);

        String poped = cache.get(cacheKey);

        // First load only: caches the joint channel so afterBindData and openBotpListPage can read
        // it, then fills the grids.
        if(!"1".equals(poped)){
            // 重新载入时，控制更新页签数据
            Object jointchanneldata = customParams.get("jointchanneldata");
            if (jointchanneldata == null) {
                //获取默认值
                jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
            }
            //缓存数据通道信息
            this.getView().getPageCache().put("jointchanneldata", String.valueOf(jointchanneldata));
            // FALSE means an empty result still shows the "no data" tip.
            allotDynamicData(Boolean.FALSE);
            this.getPageCache().put(cacheKey, "1");
        }

        // Filling grids marks the model dirty; clearing the flag keeps the form from treating
        // loaded rows as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Only the context passed on the first call is used to build the helper; later calls ignore
     * their argument and return the same instance.
     */
    protected PluginExtendHelper getPluginExtendHelper(PurBatchReceiveContext context){
        if(pluginExtendHelper==null){
            pluginExtendHelper = new PluginExtendHelper(context);
        }

        return pluginExtendHelper;
    }

    /**
     * Validates toolbar clicks before they run. The reject button is checked against the header
     * selection. The four push buttons are checked against every row of the detail grid, not only
     * selected rows, and any mixing of business types that the checks forbid cancels the click.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ACTION_REJECTED.equals(itemKey)) {
            //拒收操作检验规则
            this.checkIsRejected(evt);
        }
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        // With no detail rows the type checks are skipped and the click proceeds.
        if(null==datas||datas.length==0){
            return;
        }

        // Order matters: goods-type mixing is checked first, then process outsourcing mixing, then
        // product outsourcing mixing; the first failing check shows its message and cancels.
        if ("baritemap1".equals(itemKey) || "bartocqreceipt".equals(itemKey)
                || "bar_to_inware".equals(itemKey)|| "bar_to_cq_instock".equals(itemKey)) {
            if (!receiveCheckIsGoodsBizTypeOnly(itemKey, datas)) {
                evt.setCancel(true);
                return;
            }

            if (!checkIsOmBizTypeOnly(itemKey, datas)) {
                evt.setCancel(true);
                return;
            }

            // checkIsCpOmBizTypeOnly shows its message whenever rows are mixed, but only the two
            // inbound buttons are cancelled on that result; the two receive buttons still proceed.
            if (!checkIsCpOmBizTypeOnly(itemKey, datas)
                   && ("bar_to_inware".equals(itemKey) || "bar_to_cq_instock".equals(itemKey))) {
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Routes operations by key. The four push keys all go to doReceiveAndInware with a default
     * source and target and the callback id that closedCallBack will see when the rule picker
     * closes.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // An empty operation key gets no handling.
        if (key.isEmpty()) {
            return;
        }
        IFormView view = this.getView();
        String sourceentityname;
        String targetEntityName;
        switch (key) {
            case ACTION_QUERYFILTER: //分录过滤
                this.openQueryFilterPage();
                break;
            case "goto_receive":
                Map<String, Object> param = new HashMap();
                ListShowParameter listpar = new ListShowParameter();
                listpar.setBillFormId("pur_receipt");
                listpar.setCustomParams(param);
                listpar.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(listpar);
                break;
            case "to_receive":
                sourceentityname = ResManager.loadKDString("采购订单", "PurBatchReceiveEditPlugin_25", "scm-pur-formplugin", new Object[0]);
                targetEntityName = ResManager.loadKDString("采购收货单", "PurBatchReceiveEditPlugin_26", "scm-pur-formplugin", new Object[0]);
                // "order" and "receive" are type codes for the API path; doReceiveAndInware may
                // still replace them when the detail grid holds goods-type rows.
                doReceiveAndInware(args, "order", "receive", sourceentityname, targetEntityName, ACTION_BOTPLIST);
                break;
            case "to_inware":
                sourceentityname = ResManager.loadKDString("采购订单", "PurBatchReceiveEditPlugin_25", "scm-pur-formplugin", new Object[0]);
                targetEntityName = ResManager.loadKDString("采购入库单", "PurBatchReceiveEditPlugin_27", "scm-pur-formplugin", new Object[0]);
                doReceiveAndInware(args, "order", "inware", sourceentityname, targetEntityName, ACTION_BOTPLIST);
                break;
            case "to_cq_receive":
                // The cq variants pass entity numbers instead of type codes and use callbacks that
                // lead to the multi-system scene handler in closedCallBack.
                doReceiveAndInware(args, "pm_purorderbill", "im_purreceivebill", null, null, "tocqreceipt");
                break;
            case "to_cq_instock":
                doReceiveAndInware(args, "pm_purorderbill", "im_purinbill", null, null, "tocqinstock");
                break;
            case "batchfillentry":
                // BatchFillEntryHelper fills the detail rows; beforeBatchFillEntry then decides
                // per cell whether a value may be written.
                this.valideBatchFillPro(args);
                break;
            case "wechat":
                this.weChat();
                break;
            default:
                break;
        }

    }

    /**
     * Checks run in a fixed order and each failure cancels the operation: shelf-life dates first,
     * then rejection reasons and quantities, then whether any row has a positive receive quantity.
     * Only after that are source and target chosen from the business types in the detail grid.
     */
    private void doReceiveAndInware(BeforeDoOperationEventArgs e, String sourceEntity, String targetEntity
            , String sourceentityname, String targetEntityName, String callback) {

        boolean isEntryZero = false;
        if (this.checkMaterialEnableshelflife()) {
            e.setCancel(true);
            return;
        }
        if (!this.checkPartRej()) {
            e.setCancel(true);
            return;
        }
        List<DynamicObject> entryList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        // getSelectedData returns only rows whose receiveqty1 is positive, so this is true when
        // the user entered only rejections or nothing at all.
        isEntryZero = entryList == null || entryList.size() <= 0;
        if (isEntryZero) {
            // A reject-only action is still completed here: with a null bill-number map
            // writePartRejData writes the pending rejections, shows success and reloads.
            this.writePartRejData(null, null);
            e.setCancel(true);
            return;
        }

        // Goods-type rows override any button choice: source pur_order, target pur_receipt, and
        // the botpList callback. The callback change means the outsourcing overrides below, which
        // only match the cq callbacks, leave this choice alone.
        boolean isGoodsBizTypeOrder = this.checkIsGoodsBizTypeOrder();
        if (isGoodsBizTypeOrder) {
            sourceEntity = "pur_order";
            targetEntity = "pur_receipt";
            sourceentityname = ResManager.loadKDString("协同采购订单", "PurBatchReceiveEditPlugin_31", "scm-pur-formplugin", new Object[0]);
            targetEntityName = ResManager.loadKDString("采购收货单", "PurBatchReceiveEditPlugin_26", "scm-pur-formplugin", new Object[0]);
            callback = ACTION_BOTPLIST;
        }
        // Process outsourcing swaps the source to pm_om_purorderbill for both cq callbacks, with
        // the inbound target becoming im_mdc_omcmplinbill and the receive target staying
        // im_purreceivebill.
        boolean isOmBizTypeOrder = this.checkIsPmOmBussinessType();
        if (isOmBizTypeOrder) {
            if ("tocqinstock".equals(callback)) {
                sourceEntity = "pm_om_purorderbill";
                targetEntity = "im_mdc_omcmplinbill";
            }else if ("tocqreceipt".equals(callback)) {
                sourceEntity = "pm_om_purorderbill";
                targetEntity = "im_purreceivebill";
            }
        }
        // Product outsourcing only changes the cq inbound path: source pm_purorderbill, target
        // im_mdc_omcmplinbill. Because it runs last, it overrides the process outsourcing choice
        // for that path.
        boolean isCpOmBizTypeOrder = this.checkIsCpOmBussinessType();
        if (isCpOmBizTypeOrder) {
            if ("tocqinstock".equals(callback)) {
                sourceEntity = "pm_purorderbill";
                targetEntity = "im_mdc_omcmplinbill";
            }
        }

        this.openBotpListPage(sourceEntity, targetEntity, sourceentityname, targetEntityName, entryList, callback);
    }

    /**
     * Opens the common rule picker modally. It passes the source and target, the cached joint
     * channel, and the order bill and entry ids of the rows to push. It also hides the
     * replenishtype element. The picker's return arrives in closedCallBack under the given
     * callback id.
     */
    private void openBotpListPage(String sourceEntity, String targetEntity, String sourceentityname,
                                  String targetentityname, List<DynamicObject> entryList, String callback) {

        boolean isGoodsBizTypeOrder = this.checkIsGoodsBizTypeOrder();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("pbd_common_botp");
        formShowParameter.setCustomParam("sourceentity", sourceEntity);
        String jointchanneldata = this.getView().getPageCache().get("jointchanneldata");
        formShowParameter.setCustomParam("jointchanneldata", jointchanneldata);
        formShowParameter.setCustomParam("sourceentity", sourceEntity);
        formShowParameter.setCustomParam("targetentity", targetEntity);
        formShowParameter.setCustomParam("sourceentityname", sourceentityname);
        formShowParameter.setCustomParam("targetentityname", targetentityname);
        List<String> element = new ArrayList<>();
        element.add("replenishtype");
        formShowParameter.setCustomParam("invisible", element);
        Map<String, Object> billInfoMap = this.getBillIdInfo(entryList);
        // The flag travels inside customParams so the picker can tell goods-type pushes apart.
        if (isGoodsBizTypeOrder) {
            billInfoMap.put("isGoodsBizType", "true");
        }
        formShowParameter.setCustomParam("customParams", billInfoMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callback));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Allows the reject dialog only when exactly one header row is selected and that bill has
     * nothing received or in stock yet; zero or several rows cancel with a message.
     */
    public void checkIsRejected(BeforeItemClickEvent evt) {
        IFormView view = this.getView();
        EntryGrid grid = this.getControl(HEAD_ENTRY_ENTITY);
        //获取选中行数
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length > 1) {
            //一次只能拒一张发货单，请重新选择。
            evt.setCancel(true);
            this.getView().showMessage(ResManager.loadKDString("一次只能拒收一张发货单，请重新选择。", "PurBatchReceiveEditPlugin_1", "scm-pur-formplugin", new Object[0]));
        } else if (selectRows.length == 1) {
            IEntryOperate entryOperate = this.getModel();
            // The bill checked is the one at the current row index of the header grid, which is
            // read separately from the selected rows counted above.
            int currentIndex = entryOperate.getEntryCurrentRowIndex(HEAD_ENTRY_ENTITY);
            DynamicObject dyn = entryOperate.getEntryRowEntity(HEAD_ENTRY_ENTITY, currentIndex);
            boolean isreject = this.isRejected(dyn);
            if (!isreject) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("该发货单已收货或已入库，不允许拒收。", "PurBatchReceiveEditPlugin_2", "scm-pur-formplugin", new Object[0]));
            }
        } else if (selectRows.length == 0) {
            evt.setCancel(true);
            view.showMessage(ResManager.loadKDString("请选中一条数据才能下推。", "PurBatchReceiveEditPlugin_3", "scm-pur-formplugin", new Object[0]));
        }
    }

    /**
     * Loads the dispatch bill by bill number and returns false as soon as any entry has a nonzero
     * suminstockqty or sumreceiptqty. For example entries (0,0) and (0,5) give false. A bill
     * number that matches no bill gives true.
     */
    public boolean isRejected(DynamicObject dyn) {
        boolean isreject = true;
        String billno = dyn.getString("billno");
        QFilter prodfilter = new QFilter("billno", "=", billno);
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_saloutstock", "billno,number,materialentry.suminstockqty,materialentry.sumreceiptqty", new QFilter[]{prodfilter});
        if (prodArray.length > 0) {
            DynamicObjectCollection entryCol = prodArray[0].getDynamicObjectCollection("materialentry");
            DynamicObject entry = null;
            for (int i = 0; i < entryCol.size(); ++i) {
                entry = entryCol.get(i);
                if (entry.getBigDecimal("suminstockqty").compareTo(BigDecimal.ZERO) != 0 || entry.getBigDecimal("sumreceiptqty").compareTo(BigDecimal.ZERO) != 0) {
                    isreject = false;
                    break;
                }
            }
        }
        return isreject;
    }

    /**
     * Refresh drops the supplier tree filter before reloading so all suppliers come back. Reject
     * opens the reason dialog, whose return is handled under ACTION_REJECTED in closedCallBack.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "barrefresh":
                this.getPageCache().remove("supplier");
                this.allotDynamicData(Boolean.FALSE);
                break;
            case ACTION_REJECTED:
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_rejectreson", new HashMap(), new CloseCallBack(this, ACTION_REJECTED), ShowType.Modal));
                break;
            default:
                break;
        }
    }

    /**
     * Opens a chat with the supplier of the current header row. The helper's result map signals
     * success with the string "true" under "succed". On success its "data" value is passed as
     * openId to a YzjContextMenuClickPlugin bound to this view; otherwise its message is shown.
     */
    protected void weChat() {
        IEntryOperate entryOperate = this.getModel();
        int currentIndex = entryOperate.getEntryCurrentRowIndex(HEAD_ENTRY_ENTITY);
        DynamicObject supplier = (DynamicObject) entryOperate.getEntryRowEntity(HEAD_ENTRY_ENTITY, currentIndex).get("supplier");
        Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
        if ("true".equals(resultMap.get("succed"))) {
            YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
            yzj.setView(this.getView());
            Map<String, Object> mData = new HashMap();
            mData.put("openId", resultMap.get("data"));
            mData.put("userName", "");
            mData.put("chattype", "chat_pc");
            yzj.yzjInterface("createAndChat", mData);
        } else {
            this.getView().showMessage(resultMap.get("message").toString());
        }
    }

    /**
     * The event argument is not read; the fill goes through the helper for the detail grid only.
     */
    private void valideBatchFillPro(BeforeDoOperationEventArgs evt) {
        BatchFillEntryHelper.batchFillRow(this.getView(), DETAIL_ENTRY_ENTITY);
    }

    /**
     * Registers toolbar, tree and grid listeners and adds two F7 filters to the detail grid. The
     * anonymous listeners capture this form's model and view to read the row being edited.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        this.addItemClickListeners(new String[]{"tbmain"});
        TreeView treeView = this.getControl("treeviewap");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        BasedataEdit warehouse1 = this.getControl("warehouse1");
        warehouse1.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Restricts the warehouse list to warehouses whose createorg is the row's org1.
                // When org1 is empty no filter is added. When org1 holds something other than a
                // data object, the selection is cancelled with a message.
                int row = beforeF7SelectEvent.getRow();
                DynamicObject rowEntity = dataModel.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
                if (null != rowEntity) {
                    Object org = rowEntity.get("org1");
                    if (null != org) {
                        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        if (org instanceof DynamicObject) {
                            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", ((DynamicObject) org).getPkValue()));
                        } else {
                            beforeF7SelectEvent.setCancel(true);
                            formView.showMessage(ResManager.loadKDString("单据无收货方不能添加仓库。", "PurBatchReceiveEditPlugin_6", "scm-pur-formplugin", new Object[0]));
                        }
                    }
                }
            }
        });

        BasedataEdit location1 = this.getControl("location1");
        location1.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // A location can only be picked after a warehouse. The warehouse is reloaded so
                // its entryentity locations can be collected, and the list is limited to those
                // ids; a warehouse without locations yields an empty id set.
                int row = beforeF7SelectEvent.getRow();
                DynamicObject rowEntity = dataModel.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Object warehouse = rowEntity.get("warehouse1");
                if (!(warehouse instanceof DynamicObject)) {
                    beforeF7SelectEvent.setCancel(true);
                    formView.showMessage(ResManager.loadKDString("请设置仓库", "PurBatchReceiveEditPlugin_7", "scm-pur-formplugin", new Object[0]));
                    return;
                }
                QFilter destFilter = new QFilter("id", "=", ((DynamicObject) warehouse).getPkValue());
                DynamicObject[] destArray = BusinessDataServiceHelper.load("bd_warehouse", "id,name,number,entryentity.id,entryentity.location", new QFilter[]{destFilter});
                Set<Long> idSet = new HashSet<>();
                if (destArray.length > 0) {
                    for (int i = 0; i < destArray.length; ++i) {
                        DynamicObjectCollection entry = destArray[i].getDynamicObjectCollection("entryentity");
                        for (int j = 0; j < entry.size(); ++j) {
                            DynamicObject location = entry.get(j).getDynamicObject("location");
                            if (null != location) {
                                idSet.add(location.getLong("id"));
                            }
                        }
                    }
                }
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
        });

        // The header grid needs row clicks, which build the detail grid, and hyperlinks; the
        // detail grid needs hyperlinks for bill numbers.
        EntryGrid headGrid = getView().getControl(HEAD_ENTRY_ENTITY);
        headGrid.addRowClickListener(this);
        headGrid.addHyperClickListener(this);

        EntryGrid detailGrid = getView().getControl(DETAIL_ENTRY_ENTITY);
        detailGrid.addHyperClickListener(this);
        detailGrid.addRowClickListener(this);

    }

    /**
     * Handles every modal this form opens, keyed by callback id. The goods-type flag is computed
     * once from the detail grid before any branch reloads it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();

        boolean isGoodsBizTypeOrder = this.checkIsGoodsBizTypeOrder();
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_QUERYFILTER:
                if (returnData == null) {
                    return;
                }
                // 过滤分录
                IPageCache cache = this.getPageCache();
                // Each returned filter value is stored in the page cache as a string, or null;
                // allotDynamicData passes the whole page cache to the extensions, which read their
                // filters from there.
                Map<String, Object> map = ((returnData instanceof Map) ? (Map) returnData : new HashMap());
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
                this.allotDynamicData(Boolean.FALSE);
                // The supplier key is removed only after this reload, so the reload itself still
                // applies the supplier picked in the tree.
                this.getPageCache().remove("supplier");
                this.getView().updateView();
                break;
            case ACTION_BOTPLIST:
                Map<String, Object> result = (Map) returnData;
                if (null == returnData || CollectionUtils.isEmpty(result)) {
                    return;
                }

                // botpdata is the chosen rule number; targetentity is either one of the API type
                // codes from beforeDoOperation or pur_receipt when doReceiveAndInware switched to
                // the goods path.
                Object botpDataObject = result.get("botpdata");
                Object targetEntityObject = result.get("targetentity");
                if (botpDataObject == null || targetEntityObject == null) {
                    break;
                }

                String botpData = botpDataObject.toString();
                String targetEntity = targetEntityObject.toString();

                if("inware".equals(targetEntity)){
                    this.toInware(String.valueOf(botpData));
                }else if("receive".equals(targetEntity)){
                    this.toRecive(botpData);
                }else if("pur_receipt".equals(targetEntity) && isGoodsBizTypeOrder){
                    this.goodsBizTypeOrderPushReceipt();
                }
                break;
            case "tocqreceipt":
                if (isGoodsBizTypeOrder) {
                    this.goodsBizTypeOrderPushReceipt();
                    break;
                }
                // 非商品类订单继续按 tocqinstock 的流程处理
            case "tocqinstock":
                Map<String, Object> result2 = (Map) returnData;
                if (null == returnData || CollectionUtils.isEmpty(result2)) {
                    return;
                }

                Object botpDataObject2 = result2.get("botpdata");
                Object sourceEntityObject2 = result2.get("sourceentity");
                Object targetEntityObject2 = result2.get("targetentity");
                if (botpDataObject2 == null || targetEntityObject2 == null) {
                    break;
                }

                String appId = null;
                String botpData2 = botpDataObject2.toString();
                String sourceentity = sourceEntityObject2.toString();
                String targetEntity2 = targetEntityObject2.toString();
                PurBatchReceiveContext context = new PurBatchReceiveContext();
                // Extensions fill the transfer property map, which is serialized to JSON so it
                // fits the string-valued parameter map.
                PluginExtendHelper.invokeExtensions(IBatchReceiveGetXHTransferProperty.class.getSimpleName(),context);

                Map<String, String> transferPropertyMap = context.getTransferPropertyMap();

                Map<String, String> customParam = new HashMap<String, String>(1);
                // The handler reads bill id and bill number from the detail rows through these
                // field names, and groups rows by the joint data channel in jointdatachannelid1.
                customParam.put("keyField", "billid1");
                customParam.put("billNoField", "billno1");
                customParam.put("transferPropertyMap",  JSON.toJSONString(transferPropertyMap));
                customParam.put("sourceEntity", sourceentity);
                customParam.put("targetEntity",targetEntity2);
                customParam.put("botpNumber", botpData2);

                // When the target matches none of the three scenes, this empty result is what the
                // code below inspects.
                MultiDataHandleResult executeManualSceneHandle = new MultiDataHandleResult();
                // Scene chosen by target: im_purinbill gives manualtoinbill; im_purreceivebill
                // gives manualtoreceivebypmom for process outsourcing orders and manualtoreceive
                // otherwise; im_mdc_omcmplinbill gives manualtoinbillbyom. appId is the
                // application the created bills are later opened in.
                if("im_purinbill".equals(targetEntity2)) {
                    appId = "pm";
                    executeManualSceneHandle = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualtoinbill", this.getSelectedData(DETAIL_ENTRY_ENTITY), "billid1", "jointdatachannelid1", customParam);
                }else if("im_purreceivebill".equals(targetEntity2)){
                    appId = "pm";
                    if("pm_om_purorderbill".equals(sourceentity)){
                        executeManualSceneHandle = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualtoreceivebypmom", this.getSelectedData(DETAIL_ENTRY_ENTITY), "billid1", "jointdatachannelid1", customParam);
                    }else{
                        executeManualSceneHandle = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualtoreceive", this.getSelectedData(DETAIL_ENTRY_ENTITY), "billid1", "jointdatachannelid1", customParam);
                    }
                }else if("im_mdc_omcmplinbill".equals(targetEntity2)){
                    appId = "im";
                    executeManualSceneHandle = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualtoinbillbyom", this.getSelectedData(DETAIL_ENTRY_ENTITY), "billid1", "jointdatachannelid1", customParam);
                }

                String message =  executeManualSceneHandle.getMessage();

                Map<String, Object> resultMap = null;
                // On failure the handler's exception text is shown. On success its message must
                // parse as a JSON map; a blank message or a parse error ends in the generic
                // unexpected-error message.
                if (!executeManualSceneHandle.isSuccess()) {
                    this.getView().showMessage(executeManualSceneHandle.getExceptionMessage());
                } else {
                    if(!StringUtils.isBlank(message)){
                        try {
                            resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(message, Map.class);
                        }catch(Exception e) {
                            log.warn(e);
                        }
                    }
                    if (resultMap == null) {
                        this.getView().showMessage(ResManager.loadKDString("发生了意料之外的异常。", "PurBatchReceiveEditPlugin_40", "scm-pur-formplugin", new Object[0]));
                    } else {
                        Object resObj = resultMap.get("succed");
                        // "data" lists the ids of the created bills. They are turned into a map
                        // from dispatch entry id to bill number so writePartRejData can link
                        // pending rejections to the new bills.
                        if (resObj!=null && (boolean) resObj) {

                            @SuppressWarnings("unchecked")
                            List<Object> pkIds = (List<Object>)resultMap.get("data");
                            HashMap<String, String> inOrRecNoMap = queryInwareOrReciveNo("pur_saloutstock", pkIds, null, true, targetEntity2);
                            writePartRejData(inOrRecNoMap, null);

                            // One created bill opens directly in edit mode; several open as a list
                            // filtered to exactly those ids.
                            if (pkIds != null && !pkIds.isEmpty() && pkIds.size() == 1) {
                                BillShowParameter billShowParameter = new BillShowParameter();
                                billShowParameter.setFormId(targetEntity2);
                                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                                billShowParameter.setPkId(pkIds.get(0));
                                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                                billShowParameter.setAppId(appId);
                                this.getView().showForm(billShowParameter);
                            } else if (pkIds != null && !pkIds.isEmpty() && pkIds.size() > 1) {
                                ListShowParameter listShowParameter = new ListShowParameter();
                                listShowParameter.setBillFormId(targetEntity2);
                                listShowParameter.setFormId("bos_list");
                                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
                                listShowParameter.setAppId(appId);
                                this.getView().showForm(listShowParameter);
                            }

                            // Reloads so pushed quantities disappear from the grids.
                            this.allotDynamicData(Boolean.FALSE);
                        } else if (resObj!=null){
                            this.getView().showMessage(resultMap.get("message").toString());
                        }
                    }
                }

                break;
            case ACTION_REJECTED:
                //拒收
                this.updateResonToPurSalout(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Narrows a batch fill so it only writes cells the row allows. Shelf-life and lot flags come
     * from the JSON map cached by addDetailData under keys of flag name, org id and material id;
     * org 100 with material 200 gives "enableshelflifemgr100200".
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        Map<String, String> materialEnableshelflifeMap = new HashMap<>(8);
        String materialEnableshelflifeMapStr = this.getPageCache().get("materialEnableshelflifeMap");
        if (StringUtils.isNotEmpty(materialEnableshelflifeMapStr)) {
            materialEnableshelflifeMap = JSON.parseObject(materialEnableshelflifeMapStr, Map.class);
        }

        final Map<String, String> materialEnableshelflifeMapFinal = materialEnableshelflifeMap;

        // The new predicate is combined with the framework's own, so a row is filled only when
        // both accept it.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            int row = rowItem.getRow();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
            DynamicObject material = entryRowEntity.getDynamicObject("material1");
            DynamicObject org = entryRowEntity.getDynamicObject("org1");
            // Rows without material or org take no filled values at all.
            if (material == null) {
                return false;
            }
            if (org == null) {
                return false;
            }

            if (materialEnableshelflifeMapFinal == null) {
                return false;
            }

            String enableshelflifemgrStr = materialEnableshelflifeMapFinal.get("enableshelflifemgr" + org.getPkValue() + material.getPkValue());
            String enablelotStr = materialEnableshelflifeMapFinal.get("enablelot" + org.getPkValue() + material.getPkValue());
            IDataEntityProperty selProp = rowItem.getSelProp();
            // Production and due dates are filled only for shelf-life-managed materials and lot
            // only for lot-managed ones; a missing flag counts as disabled. All other fields are
            // always fillable.
            switch (selProp.getName()) {
                case "proddate1":
                case "duedate1":
                    if (StringUtils.isBlank(enableshelflifemgrStr)) {
                        return false;
                    }
                    boolean enableshelflifemgr = Boolean.parseBoolean(enableshelflifemgrStr);
                    if(!enableshelflifemgr){
                        return false;
                    }
                    break;
                case "lot1":
                    if (StringUtils.isBlank(enablelotStr)) {
                        return false;
                    }
                    boolean enablelot = Boolean.parseBoolean(enablelotStr);
                    if(!enablelot){
                        return false;
                    }
                    break;
                default:
                    return true;
            }

            return true;
        }));
    }


    /**
     * Pushes the selected rows into inbound bills through the API. The target entity only has to
     * be non-empty, because the non-cq branch of queryInwareOrReciveNo takes bill numbers from the
     * API reply.
     */
    public void toInware(String botpNumber) {
        this.toReciveOrInware(botpNumber, TO_INWARE, "inware", "pur_outstock", "pur_instock");
    }

    /**
     * Same as toInware but with the receive action and type code.
     */
    public void toRecive(String botpNumber) {
        this.toReciveOrInware(botpNumber, TO_RECEIVE, "receive", "pur_outstock", "pur_receipt");
    }

    /**
     * A null return, as when the dialog is closed without a reason, writes nothing. Otherwise
     * every qualifying detail row is rejected in full with that reason.
     */
    private void updateResonToPurSalout(ClosedCallBackEvent closedCallBackEvent) {

        if (null != closedCallBackEvent.getReturnData()) {
            String reason = String.valueOf(closedCallBackEvent.getReturnData());
            this.writePartRejData(null, reason);
        }

    }

    /**
     * Builds a map from entry id to generated bill number, or null when the target is empty or the
     * query finds nothing. On the cq path it queries the target bills by id and prefers each
     * line's source-system entry id as the key over its main bill entry id. On the API path it
     * copies billnumber for each entry whose error text is empty.
     */
    private HashMap<String, String> queryInwareOrReciveNo(String entityNumber, List<Object> pkIds, Map<String, Object> retMap, boolean isCQ, String targetEntity){
        HashMap<String, String> billNoMap = new HashMap<String, String>();
        if (StringUtils.isEmpty(targetEntity)) {
            return null;
        }

        if(isCQ){
            // With no ids or an empty entity number the cq path returns an empty map, which
            // writePartRejData treats like no bills at all.
            if(null != pkIds && pkIds.size() > 0 && StringUtils.isNotEmpty(entityNumber)) {
                QFilter qFilter = new QFilter("id", "in", pkIds);
                DynamicObjectCollection colObj = QueryServiceHelper.query(targetEntity, "id,billno, billentry.mainbillentryid entryid,"
                        + "billentry.srcsysbillentryid saloutentryid", new QFilter[]{qFilter});
                if(null == colObj || colObj.size() == 0) {
                    return null;
                }

                for(DynamicObject obj : colObj) {
                    String saloutEntryId = obj.getString("saloutentryid");
                    if(StringUtils.isNotEmpty(saloutEntryId)) {
                        billNoMap.put(saloutEntryId, obj.getString("billno"));
                        continue;
                    }
                    billNoMap.put(obj.getString("entryid"), obj.getString("billno"));
                }
            }
        }
        else {
            if (null != retMap && retMap.size() > 0) {
                retMap.forEach((k,v) -> {
                    if(null != v) {
                        Map<String, Object> tempMap = (Map<String, Object>) v;
                        String errorMsg = String.valueOf(tempMap.get("error"));
                        if (StringUtils.isEmpty(errorMsg)) {
                            billNoMap.put(k, tempMap.get("billnumber").toString());
                        }
                    }
                    
                });
            }
        }

        return billNoMap;
    }

    /**
     * Checks every row of the detail grid, not only selected ones. Each row with a positive
     * rejected quantity needs a reason, and at least one row must have a nonzero received or
     * rejected quantity. Missing quantities count as zero. Row numbers in messages are 1-based: a
     * rejection of 2 without a reason in the first row reports row 1.
     */
    public boolean checkPartRej() {
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        if(null==datas || datas.length==0){
            return true;
        }

        StringBuilder sBuilder = new StringBuilder();
        boolean allEmptyFlag = true;
        for (int i = 0; i < datas.length; ++i) {
            DynamicObject tempObject = datas[i];
            BigDecimal rejQty = tempObject.getBigDecimal("newrejqty1");
            BigDecimal receiveQty = tempObject.getBigDecimal("receiveqty1");
            Object reasonObj = tempObject.get("rejreason1");

            rejQty = (null == rejQty) ? BigDecimal.ZERO : rejQty;
            receiveQty = (null == receiveQty) ? BigDecimal.ZERO : receiveQty;

            if ((rejQty.compareTo(BigDecimal.ZERO) > 0) && (null == reasonObj || StringUtils.isEmpty(reasonObj.toString()))) {
                //请输入第{0}行不合格原因。
                sBuilder.append(MessageFormat.format(ResManager.loadKDString("请输入第{0}行不合格原因。", "PurBatchReceiveEditPlugin_9", "scm-pur-formplugin", new Object[0]), String.valueOf(i + 1)));
                sBuilder.append(System.lineSeparator());
            }

            if (rejQty.compareTo(BigDecimal.ZERO) != 0 || receiveQty.compareTo(BigDecimal.ZERO) != 0) {
                allEmptyFlag = false;
            }
        }

        // The all-empty message takes precedence over the missing-reason list.
        if(allEmptyFlag) {
            this.getView().showMessage(ResManager.loadKDString("请输入数量信息。", "PurBatchReceiveEditPlugin_10", "scm-pur-formplugin", new Object[0]));
            return false;
        }

        String msg = sBuilder.toString();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showMessage(msg);
            return false;
        }

        return true;
    }

    /**
     * Writes partial or whole rejections for the rows of the detail grid. inOrRecBillNoMap
     * maps a dispatch entry id or an order entry id to the generated receive or inbound bill
     * number. A non-empty wholeRejReason rejects each row's full quantity qty1 with that reason.
     */
    public void writePartRejData(HashMap<String, String> inOrRecBillNoMap, String wholeRejReason) {
        // An empty detail grid means nothing to write, not even the success message.
        IDataModel model = getModel();
        List<DynamicObject> entryCols = model.getEntryEntity(DETAIL_ENTRY_ENTITY);
        if (null == entryCols || entryCols.isEmpty()) {
            return;
        }

        HashMap<String, HashMap<String, Object>> rejDataMap = new HashMap<String, HashMap<String, Object>>();
        ArrayList< Object > poOrderIdList = new ArrayList<Object>();
        ArrayList< Object > saloutIdList = new ArrayList<Object>();

        HashMap<String, Object> detailDataMap = null;
        Object entryId;
        Object materialObj;
        Object unitObj;

        // Stays true only when no bill numbers were supplied, which is the reject-only case; it
        // decides below whether this method shows success and reloads.
        boolean onlyRejFlag = true;

        for (int i = 0; i < entryCols.size(); ++i) {
            DynamicObject obj = entryCols.get(i);
            if (null == obj) {
                continue;
            }

            if (null != inOrRecBillNoMap && !inOrRecBillNoMap.isEmpty()) {
                onlyRejFlag = false;
            }

            Object rejQty = obj.get("newrejqty1");
            Object revQtyObj = obj.get("qty1");
            String rejReason = obj.getString("rejreason1");
            // A whole rejection replaces each row's pending rejection and reason with its full
            // qty1 and the given reason.
            if (!StringUtils.isEmpty(wholeRejReason)) {
                //整单拒收
                rejReason = wholeRejReason;
                rejQty = revQtyObj;
            }

            if (null != rejQty) {
                BigDecimal rejQtyDecimal = new BigDecimal(rejQty.toString());
                // Rows whose push failed carry an error in reason1 and are skipped. Their pending
                // rejection stays in the grid, while rows pushed without error get theirs written
                // and cleared.
                if (rejQtyDecimal.compareTo(BigDecimal.ZERO) > 0 && StringUtils.isEmpty(obj.getString("reason1"))) {
                    detailDataMap = new HashMap<String, Object>();

                    //获取每一行的数据
                    String orderNoStr = obj.getString("pobillno1");
                    saloutIdList.add(obj.getLong("billid1"));
                    Object poEntryId = obj.getString("poentryid1");
                    materialObj = obj.get("material1");
                    entryId = obj.getString("entryid1");
                    unitObj = obj.get("unit1");
                    Object orderId = obj.getString("pobillid1");
                    poOrderIdList.add(poEntryId);

                    String inOrRecBillNo = null;

                    String saloutEntryId = (null == entryId) ? "" : entryId.toString();
                    String poEntryIdStr = (null == poEntryId) ? "" : poEntryId.toString();

                    // The bill number is looked up first by dispatch entry id, then by order entry
                    // id, matching the two key choices queryInwareOrReciveNo makes.
                    if (null != inOrRecBillNoMap && !inOrRecBillNoMap.isEmpty() && null != entryId) {
                        inOrRecBillNo = inOrRecBillNoMap.get(entryId.toString());
                        if (StringUtils.isEmpty(inOrRecBillNo)) {
                            inOrRecBillNo = inOrRecBillNoMap.get(poEntryIdStr);
                        }
                    }

                    detailDataMap.put("pobillno_rej", orderNoStr);
                    detailDataMap.put("inbillno_rej", inOrRecBillNo);
                    detailDataMap.put("materialid_rej", materialObj);
                    detailDataMap.put("rejdate_rej", TimeServiceHelper.now());
                    detailDataMap.put("rejectqty_rej", rejQtyDecimal);
                    detailDataMap.put("rejectreason_rej", rejReason);
                    detailDataMap.put("poentryid_rej", poEntryId);
                    detailDataMap.put("pobillid_rej", orderId);
                    detailDataMap.put("unitid_rej", unitObj);

                    // The rejection is keyed by dispatch entry id, or by order entry id when the
                    // row has none; a row with neither still adds its ids to the two lists but
                    // leaves no rejection record.
                    if (!StringUtils.isEmpty(saloutEntryId)) {
                        rejDataMap.put(saloutEntryId, detailDataMap);
                    } else if (!StringUtils.isEmpty(poEntryIdStr)) {
                        rejDataMap.put(poEntryIdStr, detailDataMap);
                    }

                    //每条发货单的拒收数和理由只能拒收一次
                    model.setValue("newrejqty1", BigDecimal.ZERO, i);
                    model.setValue("rejreason1", "", i);
                }
            }
        }

        // The write-back runs even when no row qualified, passing empty lists and an empty map.
        WriteBackUtil.partRejWriteBack(poOrderIdList, saloutIdList, rejDataMap, null, "add");
        // After a push the caller already reports results and reloads, so success is shown and the
        // grids are reloaded here only for a whole rejection or a reject-only action.
        if (!StringUtils.isEmpty(wholeRejReason) || onlyRejFlag) {
            this.getView().showMessage(ResManager.loadKDString("操作成功。", "PurBatchReceiveEditPlugin_11", "scm-pur-formplugin", new Object[0]));
            this.getPageCache().remove("supplier");
            allotDynamicData(Boolean.FALSE);
        }

    }

    /**
     * Disables the push button while the API call runs; the finally block re-enables it even when
     * handleResult throws. With no qualifying rows nothing is sent.
     */
    public void toReciveOrInware(String botpNumber, String action, String tobilltype, String billtype, String targetEntity) {
        setButtonEnableStatus("baritemap1", false);
        try {
            Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
            Map<String, Object> billInfoMap = getBillInfo(batchExtEntryPro);

            if (billInfoMap.size() > 0) {
                // Only with the EAS configuration does the request get a split strategy.
                if (ApiConfigUtil.hasEASScmConfig()) {
                    ScmcUtil.putSplitStrategyMap(billInfoMap);
                }
                // billstatus1 holds one status per receiving org number, from getParamByrecOrg;
                // billstatus holds a single value read without org ids.
                billInfoMap.put("billstatus1", getParamByrecOrg("recbillstatus"));
                billInfoMap.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
                billInfoMap.put("botpNumber", botpNumber);
                Map<String, Object> param = new HashMap<>();
                param.put("tobilltype", tobilltype);
                param.put("billtype", billtype);
                param.put("data", billInfoMap);
                param.put("action", action);
                param.put("code", "200");
                ApiUtil.putUserNUmberData(param, "scp_saloutstock");
                //添加日志
                log.info(param.toString());
                String msg = null;
                // The action decides between the inbound and receive API calls; both return the
                // raw reply that handleResult parses.
                if(TO_INWARE.equals(action)){
                    msg = ApiUtil.purSaloutToInware(param);
                }else{
                    msg = ApiUtil.purSaloutToRec(param);
                }
                Map<String, Object> map = this.handleResult(msg);
                // The reply map is keyed by dispatch entry id, so the bill numbers line up with
                // the keys writePartRejData looks up.
                HashMap<String, String> inOrRecNoMap = queryInwareOrReciveNo("pur_saloutstock", null, map, false, targetEntity);
                this.writePartRejData(inOrRecNoMap, null);
            }
        } finally {
            setButtonEnableStatus("baritemap1", true);
        }
    }

    /**
     * Wraps the view's enable call for a single toolbar item.
     */
    private void setButtonEnableStatus(String btnKey, boolean isEnable) {
        this.getView().setEnable(Boolean.valueOf(isEnable), new String[]{btnKey});
    }


    /**
     * Collects the distinct order entry ids and order bill ids of rows that have an order entry
     * id, skipping the rest. An empty list returns a map without either key.
     */
    public Map<String, Object> getBillIdInfo(List<DynamicObject> entryList) {
        Map<String, Object> dataMap = new HashMap<>(8);
        if (entryList.size() == 0) {
            return dataMap;
        }
        Set<String> entryIdSet = new HashSet<>();
        Set<String> billIdSet = new HashSet<>();
        String srcEntryId;
        for (DynamicObject entry : entryList) {
            srcEntryId = entry.getString("poentryid1");
            if (StringUtils.isNotEmpty(srcEntryId)) {
                entryIdSet.add(srcEntryId);
                String billId = String.valueOf(entry.get("pobillid1"));
                billIdSet.add(billId);
            }
        }
        dataMap.put("billId", billIdSet);
        dataMap.put("entryId", entryIdSet);
        return dataMap;

    }

    /**
     * Same as the list version, using the rows getSelectedData returns for the detail grid.
     */
    public Map<String, Object> getBillIdInfo() {
        List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);
        return this.getBillIdInfo(entryList);
    }

    /**
     * Kept for compatibility; true when no detail row has a positive receive quantity.
     */
    @Deprecated
    public boolean isAllEntryIsZero() {

        List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);

        return entryList == null || entryList.size() <= 0;
    }

    /**
     * Reads one parameter per receiving org of the selected header rows and returns it keyed by
     * org number. Org number "A01" with id "10" and a parameter result {"10":"X"} gives
     * {"A01":"X"}.
     */
    public Map getParamByrecOrg(String billtype) {
        EntryGrid grid = this.getControl(HEAD_ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        Set<String> recOrgIdSet = new HashSet<>(1024);
        Map<String, String> org_IdMap = new HashMap<>(1024);
        DynamicObject orgDyn = null;
        IDataModel model = this.getModel();
        DynamicObjectCollection headCols = model.getEntryEntity(HEAD_ENTRY_ENTITY);
        DynamicObject dyn = null;
        for (int index : selectRows) {
            dyn = headCols.get(index);
            orgDyn = dyn.getDynamicObject("org");
            recOrgIdSet.add(orgDyn.getString("id"));
            org_IdMap.put(orgDyn.getString("number"), orgDyn.getString("id"));
        }

        Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", billtype, recOrgIdSet);
        // Replacing each entry's value during the iteration only overwrites existing keys, so the
        // map's key set does not change.
        for (Map.Entry<String, String> map : org_IdMap.entrySet()) {
            org_IdMap.put(map.getKey(), paramMap.get(map.getValue()));
        }

        return org_IdMap;
    }


    /**
     * Turns each detail row with an order entry id into a map of request fields keyed by its
     * dispatch entry id, then groups the maps by dispatch bill. The transfer property map from the
     * extensions pairs a base field name with a request property; the value is read from that name
     * plus suffix "1". A null value becomes an empty string and a data object becomes its number.
     */
    public Map<String, Object> getBillInfo(Map<String, String> batchExtEntryPro) {

        List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);

        Map<String, Object> dataMap = new HashMap<>(8);
        for (DynamicObject entry : entryList) {
            Map<String, Object> detailMap = new HashMap<>();
            Object srcEntryId = entry.get("poentryid1");
            if (srcEntryId != null && !srcEntryId.toString().trim().isEmpty()) {
                PurBatchReceiveContext context = new PurBatchReceiveContext();
                // The extensions run once per row, each time into a new context.
                PluginExtendHelper.invokeExtensions(IBatchReceiveGetEASTransferProperty.class.getSimpleName(),context);
                Map<String, String> transferPropertyMap = context.getTransferPropertyMap();
                for (Map.Entry<String, String> row : transferPropertyMap.entrySet()) {
                    Object val = entry.get(row.getKey() + SUFFIX__DETAIL);
                    String property = row.getValue();
                    if (null == val) {
                        detailMap.put(property, "");
                    } else if (val instanceof DynamicObject) {
                        Object number = DynamicObjectUtil.getBDNumberOfValue((DynamicObject) val);
                        detailMap.put(property, number);
                    } else {
                        detailMap.put(property, val);
                    }
                }
                BigDecimal recieveQty = CommonUtil.getBigDecimalPro(entry.get(RECEIVEQTY + SUFFIX__DETAIL));
                String entryIdStr = entry.getString("entryid1");
                String billIdStr = entry.getString("billid1");
                String billNoStr = entry.getString("billno1");

                Date proddate = entry.getDate("proddate1");
                Date duedate = entry.getDate("duedate1");
                String lot1 = entry.getString("lot1");
                String suplot1 = entry.getString("suplot1");
                detailMap.put("entryId", srcEntryId);
                detailMap.put("billid", entry.get("pobillid1"));
                detailMap.put("qty", recieveQty);
                detailMap.put("srcEntryId", entryIdStr);
                detailMap.put("srcBillId", billIdStr);
                detailMap.put("srcBillNo", billNoStr);
                //生产日期和到期日期同时以字符串和日期两种形式传递
                detailMap.put("proddate", proddate == null ? "" : DateUtil.date2str(proddate, "yyyy-MM-dd"));
                detailMap.put("mfg", proddate == null ? "" : proddate);
                detailMap.put("duedate", duedate == null ? "" : DateUtil.date2str(duedate, "yyyy-MM-dd"));
                detailMap.put("exp", duedate == null ? "" : duedate);
                detailMap.put("lot", lot1);
                detailMap.put("suplot", suplot1);
                if (ApiConfigUtil.hasEASScmConfig()) {
                    detailMap.put("extFieldSet", batchExtEntryPro.values());
                }
                // Extra stock fields from PurBatchStockHelper are merged into the row map. Under
                // the XK configuration they are also sent as one string, the entry fields as
                // EOtherFields and the header fields as HOtherFields.
                Map<String, String> assembleExtStockData = PurBatchStockHelper.assembleExtStockData(entry, batchExtEntryPro);
                detailMap.putAll(assembleExtStockData);
                if (ApiConfigUtil.hasXKScmConfig()) {
                    if (!CollectionUtils.isEmpty(assembleExtStockData)) {
                        String assembleExtDataString = this.assembleExtDataString(assembleExtStockData);
                        detailMap.put("EOtherFields", assembleExtDataString);
                    }
                    Map<String, String> batchExtHeadPro = PurBatchStockHelper.assembleBatchExtHeadPro();
                    Map<String, String> assembleExtHeadStockData = PurBatchStockHelper.assembleExtStockData(entry, batchExtHeadPro);
                    if (!CollectionUtils.isEmpty(assembleExtHeadStockData)) {
                        String assembleExtDataString = this.assembleExtDataString(assembleExtHeadStockData);
                        detailMap.put("HOtherFields", assembleExtDataString);
                    }
                }
                dataMap.put(entryIdStr, detailMap);
            }
        }

        return this.groupDataBySrcBillId(dataMap);

    }

    /**
     * Joins the pairs as key:value; in the map's iteration order, so {a=1, b=2} gives "a:1;b:2;".
     */
    private String assembleExtDataString(Map<String, String> billMap) {
        StringBuilder extDataString = new StringBuilder();
        for (Map.Entry<String, String> entry : billMap.entrySet()) {
            extDataString.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        return extDataString.toString();
    }

    /**
     * Kept for compatibility; builds the extra entry property map itself.
     */
    @Deprecated
    public Map<String, Object> getBillInfo() {
        Map<String, String> batchExtEntryPro = PurBatchStockHelper.assembleBatchExtEntryPro();

        return this.getBillInfo(batchExtEntryPro);
    }


    /**
     * Groups row maps by dispatch bill id into lists. Without the XK configuration, rows of bill 7
     * form one list under "7". With it, a group may hold each order entry only once: rows for
     * order entries e1, e1 and e2 of bill 7 become "71" with e1 and e2, then "72" with the second
     * e1.
     */
    public Map<String, Object> groupDataBySrcBillId(Map<String, Object> dataMap) {
        Map<String, Object> groupedData = new HashMap<>();
        if (!ApiConfigUtil.hasXKScmConfig() || dataMap.isEmpty()) {
            dataMap.forEach((key, val) -> {
                Map<String, Object> data = (Map<String, Object>) val;
                String srcBillId = String.valueOf(data.get("srcBillId"));
                List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data);
                groupedData.put(srcBillId, list);
            });
            return groupedData;
        }
        Collection<Object> values = dataMap.values();
        List<Object> valueList = new ArrayList<>(values);

        // 同一分组内不允许出现重复的订单分录，重复的放到下一轮分组
        for (int num = 1; !valueList.isEmpty(); num++) {
            valueList = this.setGroupedData(valueList, groupedData, num);
        }
        return groupedData;
    }

    /**
     * Places rows into groups keyed by bill id plus round number and returns the rows whose order
     * entry id is already in their group. The first row met for a new key always starts its list,
     * which keeps each round placing at least one row.
     */
    private List<Object> setGroupedData(List<Object> values, Map<String, Object> groupedData, int num) {
        List<Object> unDoData = new ArrayList<>();
        for (Object o : values) {
            Map<String, Object> data = (Map<String, Object>) o;
            String srcBillId = String.valueOf(data.get("srcBillId"));
            String entryId = String.valueOf(data.get("entryId"));
            srcBillId = srcBillId + num;
            List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
            if (list == null) {
                list = new ArrayList<>();
                list.add(data);
                groupedData.put(srcBillId, list);
                continue;
            }
            boolean present = list.stream().filter(l -> l.get("entryId").equals(entryId)).findAny().isPresent();
            if (!present) {
                list.add(data);
                groupedData.put(srcBillId, list);
            } else {
                unDoData.add(data);
            }
        }

        return unDoData;
    }

    /**
     * The grid's selection only has to be non-empty. The rows returned are every row of the entry
     * whose receiveqty1 is positive, whether selected or not, narrowed further by
     * ReceiptUtil.getAvailableData. An empty selection shows a message and returns an empty list.
     */
    public List<DynamicObject> getSelectedData(String entryKey) {
        IFormView view = this.getView();
        EntryGrid grid = this.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        List<DynamicObject> selectDynaObj = new ArrayList<>();
        if (selectRows == null || selectRows.length == 0) {
            view.showMessage(ResManager.loadKDString("请选中一条数据才能下推。", "PurBatchReceiveEditPlugin_3", "scm-pur-formplugin", new Object[0]));
            return selectDynaObj;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection entryCols = model.getEntryEntity(entryKey);
        entryCols.forEach(entry -> {
            BigDecimal qty = entry.getBigDecimal(RECEIVEQTY + SUFFIX__DETAIL);
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                selectDynaObj.add(entry);
            }
        });

        return ReceiptUtil.getAvailableData(selectDynaObj, SUFFIX__DETAIL);
    }

    /**
     * Parses the API reply into a map keyed by dispatch entry id and applies it to the detail grid
     * first, then the all-entries grid. A null reply returns null. Any exception from parsing or
     * from updating the grids is logged and turned into a business exception that carries the raw
     * reply.
     */
    public Map<String, Object> handleResult(String msg) {
        if (msg == null) {
            return null;
        }
        try {
            Map<String, Object> map = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
            log.info("解析成功");
            dealDataByMsg(map, DETAIL_ENTRY_ENTITY, SUFFIX__DETAIL);
            log.info("详情解析成功");
            dealDataByMsg(map, ALL_ENTRY_ENTITY, SUFFIX_ALL);
            log.info("所有解析成功");
            return map;
        } catch (Exception e) {
            log.error(e);
        }
        throw new KDBizException(MessageFormat.format(ResManager.loadKDString("返回数据{0}{1}。", "PurBatchReceiveEditPlugin_13", "scm-pur-formplugin", new Object[0]), "==>", msg));

    }

    /**
     * Copies each entry's result into the grid given by entryKey and suffix. Rows without an error
     * get the new bill number, and their remaining quantities go down by what was received and
     * rejected. Errors are collected into one message, with each distinct error text listed once
     * and prefixed by its bill number when one is present.
     */
    private void dealDataByMsg(Map<String, Object> map, String entryKey, String index) {

        IDataModel model = this.getModel();
        DynamicObjectCollection cols = model.getEntryEntity(entryKey);

        StringBuilder msgSB = new StringBuilder();
        
        BigDecimal receiveQty = BigDecimal.ZERO;
        BigDecimal restOfReceiveQty = BigDecimal.ZERO;
        BigDecimal rejQty = BigDecimal.ZERO;

        String srcEntryIdStr = null;
        // Either map can be null, for instance when the caches were never filled for this page;
        // the quantity updates are then skipped.
        Map<String, BigDecimal> restOfQtyMap = (Map<String, BigDecimal>) restOfReceiveQtyCache.get(this.getView().getPageId(), Map.class);
        Map<String, BigDecimal> originReceiveQtyMap = (Map<String, BigDecimal>) originReceiveQtyCache.get(this.getView().getPageId(), Map.class);
        
        for (int i = 0; i < cols.size(); ++i) {
            DynamicObject col = cols.get(i);
            //对应发货明细Id和服务返回的发货明细Id
            Long srcEntryId = col.getLong("entryid" + index);
            srcEntryIdStr = String.valueOf(srcEntryId);
            String errorMsg = null;
            Object billNumber = null;
            Object mapObj = map.get(srcEntryIdStr);
            if (mapObj != null) {
                Map<String, Object> msgMap = (Map<String, Object>) mapObj;
                errorMsg = String.valueOf(msgMap.get("error"));
                if (errorMsg.isEmpty() || errorMsg.length() == 0) {
                    billNumber = msgMap.get("billnumber");
                    model.setValue("tobillno" + index, billNumber, i);
                }

                // The type label is set only for the two known action codes, and the status only
                // when one is returned.
                if(TO_RECEIVE.equals(msgMap.get("billtype"))){
                    model.setValue("tobilltype"+index,ResManager.loadKDString("收货单", "PurBatchReceiveEditPlugin_14", "scm-pur-formplugin", new Object[0]), i);
                }else if(TO_INWARE.equals(msgMap.get("billtype"))){
                    model.setValue("tobilltype"+index,ResManager.loadKDString("入库单", "PurBatchReceiveEditPlugin_15", "scm-pur-formplugin", new Object[0]), i);
                }

                Object billstatus = msgMap.get("billstatus");
                if(billstatus != null && !billstatus.toString().isEmpty()){
                    model.setValue("tobillstatus"+index,msgMap.get("billstatus"), i);
                }

                if (errorMsg != null && errorMsg.length() != 0) {
                    model.setValue("reason" + index, errorMsg, i);
                    if (!msgSB.toString().contains(errorMsg)) {
                        if (billNumber != null && !msgSB.toString().contains(billNumber.toString())) {
                            msgSB.append(billNumber);
                        }
                        msgSB.append(errorMsg).append(";\n");
                    }
                } else {
                    model.setValue("reason" + index, null, i);

                    receiveQty = col.getBigDecimal(RECEIVEQTY + index);
                    // Rejections are only subtracted for the detail grid; in the all-entries pass
                    // rejQty is not read again.
                    if (SUFFIX__DETAIL.equals(index)) {
                       rejQty =  col.getBigDecimal("newrejqty1");
                    }

                    // The detail pass subtracts from the shared remaining map and the all-entries
                    // pass only copies the result. With 10 remaining, 6 received and 1 rejected,
                    // the detail pass stores 3 and writes it to receiveqty1, and the all-entries
                    // pass then writes the same 3 to receiveqty4.
                    if (null != restOfQtyMap) {
                        restOfReceiveQty = restOfQtyMap.get(srcEntryIdStr);
                        if(restOfReceiveQty != null && !SUFFIX_ALL.equals(index)) {
                            restOfQtyMap.put(srcEntryIdStr, restOfReceiveQty.subtract(receiveQty).subtract(rejQty));
                        }
                        if(restOfReceiveQty != null) {
                            model.setValue(RECEIVEQTY + index, restOfQtyMap.get(srcEntryIdStr), i);
                        }
                        // The original limit shrinks the same way, so later edits in
                        // propertyChanged are checked against what is still receivable.
                        if(SUFFIX__DETAIL.equals(index) && null != originReceiveQtyMap && null != originReceiveQtyMap.get(srcEntryIdStr)){
                            BigDecimal subtract = originReceiveQtyMap.get(srcEntryIdStr).subtract(receiveQty).subtract(rejQty);
                            originReceiveQtyMap.put(srcEntryIdStr, subtract);
                        }
                        
                    }

                }
            }
        }

        // The maps are written back under the page id so the reduced quantities are seen on later
        // reads.
        originReceiveQtyCache.put(this.getView().getPageId(), originReceiveQtyMap);
        restOfReceiveQtyCache.put(this.getView().getPageId(), restOfQtyMap);

        // Only the detail pass reports to the user, so one push shows one notification.
        if (SUFFIX_ALL.equals(index)) {
            return;
        }

        IFormView view = this.getView();
        if (msgSB.length() == 0) {
            view.showSuccessNotification(ResManager.loadKDString("生成成功。", "PurBatchReceiveEditPlugin_16", "scm-pur-formplugin", new Object[0]));
        } else {
            view.showMessage(ResManager.loadKDString("生成单据失败。", "PurBatchReceiveEditPlugin_17", "scm-pur-formplugin", new Object[0]), msgSB.toString(), MessageTypes.Default);
        }
    }

    /**
     * Reloads everything from the current page cache: filters, the supplier key and the first-load
     * flag go into a new context. The selector, filter and data extension points then run in that
     * order, and the bills they leave in the context are bound. The flag TRUE only suppresses the
     * "no data" tip for the goods-type push, whose pushed rows are expected to disappear.
     */
    private void allotDynamicData(Boolean isGoodsOrderPush) {
        log.info("###batchReceive 开始查询数据");
        IFormView view = this.getView();
        PurBatchReceiveContext context = new PurBatchReceiveContext();
        // Ensures the extension helper exists; only the first call of the page builds it with a
        // context.
        getPluginExtendHelper(context);

        context.setCacheParams(view.getPageCache().getAll());
        // The flag is read before being set, so the extensions see null only on the page's first
        // load.
        context.setIsFirst(getPageCache().get(IS_FIRST));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        context.setCustomfilter(customParams.get("customfilter"));
        context.setEnttityKey(this.assembleShowEntryKey());
        getPageCache().put(IS_FIRST, "1");

        //选择单据
        PluginExtendHelper.invokeExtensions(IBatchReceiveGetSelector.class.getSimpleName(),context);


        //设置过滤条件执行
        PluginExtendHelper.invokeExtensions(IBatchReceiveGetFilter.class.getSimpleName(),context);

        //获取数据
        PluginExtendHelper.invokeExtensions(IBatchReceiveGetData.class.getSimpleName(),context);

        //通过插件获取后服务端的查询结果
        DynamicObject[] dynamicObjects = context.getDynamicObjects();

        //过滤
        dynamicObjects = this.doOtherFilter(dynamicObjects);

        String sourceBill = getPageCache().get("sourceBill");
        // When opened from mal_order, only entries of the order entries passed in the show
        // parameters are kept.
        if ("mal_order".equals(sourceBill)) {
            List<String> purOrderEntryId = (List<String>) customParams.get("purOrderEntryIds");
            dynamicObjects = this.doFromMalOrderJumpFilter(dynamicObjects, purOrderEntryId);
        }

        log.info("###batchReceive 查询数据结束");

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            this.clearData();
            this.bindTreeData(null);
            view.updateView();

            if (!isGoodsOrderPush) {
                //对不起,暂无相关数据
                view.showTipNotification(ResManager.loadKDString("对不起，暂无相关数据。", "PurBatchReceiveEditPlugin_18", "scm-pur-formplugin", new Object[0]));
            }

            return;
        }
        // Grids are cleared before binding so rows from the previous load never mix with the new
        // ones.
        this.clearData();
        // A reload caused by clicking a supplier node keeps the existing tree so the other
        // suppliers stay clickable.
        if(!"1".equals(getPageCache().get("isTreeNodeClick"))){
            this.bindTreeData(dynamicObjects);
        }
        log.info("###开始构造数据!");
        this.bindEntityData(dynamicObjects, HEAD_ENTRY_ENTITY, "");

        //初始化选中
        EntryGrid headEntry = this.getControl(HEAD_ENTRY_ENTITY);
        // The header selection is reset so the detail grid stays empty until the user clicks
        // header rows.
        headEntry.clearEntryState();

    }

    /**
     * Kept for compatibility; always returns an empty map.
     */
    @Deprecated
    public Map<String, Map<String, Object>> assembleQueryFilterMap() {
        Map<String, Map<String, Object>> queryFilterMap = new HashMap<>();
        return queryFilterMap;
    }

    /**
     * The entity key comes from the ENTRY_KEY show parameter and defaults to pur_saloutstock.
     */
    protected String assembleShowEntryKey() {

        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        if (showParameterMap != null) {
            String keyStr = (String) showParameterMap.get("ENTRY_KEY");
            if (keyStr != null) {
                return keyStr;
            }
        }

        return "pur_saloutstock";
    }

    /**
     * Kept for compatibility; returns header and materialentry fields for pur_saloutstock and an
     * empty string for any other key.
     */
    @Deprecated
    public String assembleSelectFilds(String entityKey) {
        String selectFields = "";
        if (entityKey.equals("pur_saloutstock")) {
            selectFields = DynamicObjectUtil.getSelectfields(entityKey, false);
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, entityKey, "materialentry", false);
        }
        return selectFields;
    }

    /**
     * Returns its input unchanged; as a public method it can be overridden to drop bills after the
     * extensions ran.
     */
    public DynamicObject[] doOtherFilter(DynamicObject[] dynamicObjects) {

        return dynamicObjects;
    }

    /**
     * Empties all four grids, including the hidden one and the summary.
     */
    private void clearData() {
        IDataModel model = this.getModel();
        model.deleteEntryData(HEAD_ENTRY_ENTITY);
        model.deleteEntryData(DETAIL_ENTRY_ENTITY);
        model.deleteEntryData(SUM_ENTRY_ENTITY);
        model.deleteEntryData(ALL_ENTRY_ENTITY);
    }

    /**
     * Writes one row per distinct bill id into the given grid, setting each field whose name plus
     * suffix is a grid property. When the grid has the matching id property, the bill id is
     * written to billid instead. It then always binds the bills' entries into the all-entries
     * grid.
     */
    public void bindEntityData(DynamicObject[] dynamicObjects, String entryEntityKey, String index) {
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryEntityKey).getDynamicObjectType());
        int rowCount = 0;

        TableValueSetter vs = new TableValueSetter(new String[0]);
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (idSet.contains(dynamicObject.get("id"))) {
                continue;
            }

            idSet.add(dynamicObject.get("id"));
            Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
            for (Map.Entry<String, Object> entry : objectMap.entrySet()) {

                if (propertiesentity.contains(entry.getKey() + index) && !"id".equals(entry.getKey())) {
                    vs.set(entry.getKey() + index, entry.getValue(), rowCount);
                } else if (propertiesentity.contains(entry.getKey() + index) && "id".equals(entry.getKey())) {
                    vs.set("billid" + index, entry.getValue(), rowCount);
                }
            }
            rowCount++;
        }

        model.batchCreateNewEntryRow(entryEntityKey, vs);
        bindDetailEntityData(dynamicObjects, ALL_ENTRY_ENTITY, SUFFIX_ALL);
    }

    /**
     * Fills the all-entries grid with every entry that can still be received and rebuilds the
     * page's remaining-quantity map. Entries are de-duplicated by id. The receivable quantity is
     * the available qty from PurBatchStockHelper minus the entry's total rejected quantity; with
     * 10 available and 2 rejected, the row gets receiveqty4 8 and rejqty4 2.
     */
    protected void bindDetailEntityData(DynamicObject[] dynamicObj, String entryEntityKey, String index) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(entryEntityKey).getDynamicObjectType());
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = PurBatchStockHelper.assembleSalOutStcokData(dynamicObj);
        if (dynamicObj == null || dynamicObj.length <= 0) {
            return;
        }
        int rowCount = 0;
        Set<Object> entryIdSet = new HashSet<Object>();
        TableValueSetter vs = new TableValueSetter(new String[0]);

        Map<String, BigDecimal> restOfQtyMap = new HashMap<String, BigDecimal>();
        for (DynamicObject bill : dynamicObj) {
            DynamicObjectCollection entryDynamicObjects = DynamicObjectUtil.getEntryEntityData(bill);
            for (DynamicObject entry : entryDynamicObjects) {
                if(entryIdSet.contains(entry.getPkValue())) {
                    continue;
                }

                entryIdSet.add(entry.getPkValue());

                Long entryId = entry.getLong("id");
                Map<String, BigDecimal> RowMap = orderAvailableDataMap.get(entryId);
                BigDecimal availableSalQty = BigDecimal.ZERO;
                if (RowMap != null) {
                    availableSalQty = RowMap.get("qty");
                }
                //扣减驳回的量
                BigDecimal totalRejQty = CommonUtil.getBigDecimalPro(entry.get("rejectqty"));
                availableSalQty =  availableSalQty.subtract(totalRejQty);

                // The remaining quantity is recorded for every entry, including ones skipped just
                // below, so dealDataByMsg can find any entry id.
                restOfQtyMap.put(String.valueOf(entry.getPkValue()), availableSalQty);

                // Entries with nothing left to receive or with a closed status get no row.
                if (availableSalQty.compareTo(BigDecimal.ZERO) <= 0 || entry.getString("entrystatus").equals(BillEntryStatusEnum.CLOSED.getVal())) {
                    continue;
                }
                Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(entry);
                for (Map.Entry<String, Object> entryMap : objectMap.entrySet()) {

                    if (propertiesentity.contains(entryMap.getKey() + index) && !"id".equals(entryMap.getKey())) {
                        vs.set(entryMap.getKey() + index, entryMap.getValue(), rowCount);
                    } else if (propertiesentity.contains(entryMap.getKey() + index) && "id".equals(entryMap.getKey())) {
                        vs.set("billid" + index, entryMap.getValue(), rowCount);
                    }
                }

                // Bill fields are written after entry fields, so a bill field overwrites an entry
                // field with the same name; the explicit values set afterwards overwrite both.
                Map<String, Object> billObjectMap = DynamicObjectUtil.object2MapByQuery(bill);
                for (Map.Entry<String, Object> entryMap : billObjectMap.entrySet()) {
                    if (propertiesentity.contains(entryMap.getKey() + index)) {
                        vs.set(entryMap.getKey() + index, entryMap.getValue(), rowCount);
                    }
                }
                vs.set("entryid" + index, entry.getPkValue(), rowCount);
                vs.set(RECEIVEQTY + index, availableSalQty, rowCount);
                vs.set("rejqty" + index, totalRejQty, rowCount);
                vs.set("billno" + index, bill.get("billno"), rowCount);
                // billid4 is the bill's id, which addDetailData matches against the header row's
                // billid.
                vs.set("billid" + index, bill.getPkValue(), rowCount);
                rowCount++;
            }
        }

        // Replaces the previous map for this page rather than merging into it.
        restOfReceiveQtyCache.put(this.getView().getPageId(), restOfQtyMap);

        model.batchCreateNewEntryRow(entryEntityKey, vs);
    }

    /**
     * Always rebuilds the tree with a root node "0" labelled "all". When bills are given, it adds
     * one child per distinct supplier id, using the supplier name; bills without a supplier add no
     * node.
     */
    public void bindTreeData(DynamicObject[] dynamicObjects) {

        TreeView treeView = this.getControl("treeviewap");
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "PurBatchReceiveEditPlugin_0", "scm-pur-formplugin", new Object[0]));
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }

        List<TreeNode> treeNodes = new ArrayList<>();
        Set<String> nodeIdSet = new HashSet<>();
        for (DynamicObject obj : dynamicObjects) {
            DynamicObject supplier = obj.getDynamicObject("supplier");
            if (null != supplier) {
                String supplierPk = String.valueOf(supplier.getPkValue());
                if (!nodeIdSet.contains(supplierPk)) {
                    nodeIdSet.add(supplierPk);
                    TreeNode node = new TreeNode("0", supplierPk, supplier.getString("name"));
                    treeNodes.add(node);
                }
            }
        }

        treeView.addNodes(treeNodes);
        treeView.expand("0");

    }

    public void initialize() {

        super.initialize();
    }

    /**
     * Opens the bill behind a clicked bill number: billno in the header and billno1 in the detail
     * open the dispatch bill, and pobillno1 opens the purchase order. Other link fields leave the
     * entity key null, and showBillForm then does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
        EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();
        String gridKey = grid.getKey();
        Object val = null;
        String entityKey = null;
        String property = heperLinkEvent.getFieldName();
        if (gridKey.equals(HEAD_ENTRY_ENTITY)) {
            val = grid.getModel().getValue(property);
            if ("billno".equals(property)) {
                entityKey = "pur_saloutstock";
            }
            this.showBillForm(val, entityKey);
        } else if (gridKey.equals(DETAIL_ENTRY_ENTITY)) {
            val = grid.getModel().getValue(property);
            if ("billno1".equals(property)) {
                entityKey = "pur_saloutstock";
            } else if ("pobillno1".equals(property)) {
                entityKey = "pur_order";
            }
            this.showBillForm(val, entityKey);
        }

    }

    /**
     * Looks the bill up by number and opens it read-only in a new main tab; a null value or
     * missing entity key opens nothing.
     */
    public void showBillForm(Object val, String entityKey) {
        if(val==null || entityKey==null || entityKey.isEmpty()){
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("billno", val);
        DynamicObject dynaObject = ORMUtil.queryOneByPro(entityKey, "id,billno", param);
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, (Long) dynaObject.getPkValue(), new HashMap<>(), null));
    }

    /**
     * A supplier node stores its id as the supplier filter and marks the reload as tree-triggered
     * so the tree is not rebuilt; the root node clears the filter and lets the tree be rebuilt.
     * The flag is set back to "0" afterwards so later reloads rebuild the tree again.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if(!nodeId.equals("0")) {
            getPageCache().put("isTreeNodeClick", "1");
            getPageCache().put("supplier", nodeId.toString());
        }else {
            getPageCache().remove("supplier");
        }
        this.allotDynamicData(Boolean.FALSE);
        TreeView treeView = this.getControl("treeviewap");
        // After the reload, focus goes back to the clicked node, built here from its id under root
        // "0".
        treeView.focusNode(new TreeNode("0", evt.getNodeId().toString(), ""));
        getPageCache().put("isTreeNodeClick", "0");
        this.getView().updateView();
    }

    /**
     * Only header rows matter: the detail grid is rebuilt from the all-entries rows of the
     * selected bills, and then the summary grid is recomputed from it.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        IDataModel model = grid.getModel();
        String entryKey = grid.getKey();
        if (!HEAD_ENTRY_ENTITY.equals(entryKey)) {
            return;
        }

        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        for (int i = 0; i < selectedIndexs.length; i++) {
            selectedRows.add(col.get(selectedIndexs[i]));
        }
        model.deleteEntryData(DETAIL_ENTRY_ENTITY);
        this.addDetailData(selectedRows, DETAIL_ENTRY_ENTITY, SUFFIX__DETAIL);
        this.sumMaterialQty(SUM_ENTRY_ENTITY, SUFFIX_SUM);

    }

    /**
     * Copies each all-entries row whose billid4 equals a selected header row's billid into the
     * detail grid, renaming the fields from suffix "4" to "1". It records each row's receivable
     * quantity as its original limit and collects shelf-life and lot flags per org and material.
     * Finally it selects every new row so pushes and rejections see them.
     */
    public void addDetailData(List<DynamicObject> selectedRows, String entryKey, String index) {
        this.getModel().beginInit();
        int rowCount = 0;
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection allEntryEntityCol = model.getEntryEntity(ALL_ENTRY_ENTITY);
        Map<String, BigDecimal> originReceiveQtyMap = new HashMap<String, BigDecimal>();
        List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());

        TableValueSetter vs = new TableValueSetter(new String[0]);
        Map<String, String> materialEnableshelflifeMap = new HashMap<>(8);

        for (DynamicObject selectRow : selectedRows) {
            String billId = selectRow.get("billid").toString();
            for (DynamicObject row : allEntryEntityCol) {
                String currBillId = row.get("billid4").toString();
                String entryId = row.get("entryid4").toString();
                if (!billId.equals(currBillId)) {
                    continue;
                }

                Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(row);
                BigDecimal receiveQty = BigDecimal.ZERO;
                for (Map.Entry<String, Object> entry : objectMap.entrySet()) {

                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // The rename replaces every "4" in the field name, so entryid4 becomes
                    // entryid1.
                    String newKey = key.replaceAll(SUFFIX_ALL, SUFFIX__DETAIL);
                    if ((RECEIVEQTY + SUFFIX__DETAIL).equals(newKey)) {
                        receiveQty = receiveQty.add(new BigDecimal(value.toString()));
                    }

                    if (propertiesentity.contains(newKey) && !"id".equals(newKey) && !"seq".equals(newKey)) {
                        vs.set(newKey, value, rowCount);
                    }
                    // When the material text is empty, the material's name is used instead.
                    if(("materialnametext" + SUFFIX__DETAIL).equals(newKey) && (value == null || value.equals(""))) {
                        vs.set(newKey, row.getString("material4.name"), rowCount);
                    }
                }
                setMaterialEnableshelflifeMap(row.getString("org4.id"), row.getString("material4.id"), materialEnableshelflifeMap);
                // The original limit map is rebuilt on every row click and replaces the page's
                // previous map.
                originReceiveQtyMap.put(entryId, receiveQty);
                rowCount++;
            }
        }
        // With no new flags the previously cached flag map stays in place.
        if (!CollectionUtils.isEmpty(materialEnableshelflifeMap)) {
            this.getPageCache().put("materialEnableshelflifeMap", JSON.toJSONString(materialEnableshelflifeMap));
        }
        originReceiveQtyCache.put(this.getView().getPageId(), originReceiveQtyMap);

        model.batchCreateNewEntryRow(entryKey, vs);

        this.getView().updateView(entryKey);
        // Row editability depends on the flags cached just above, so it must run after they are
        // stored.
        this.setRowEnable();
        this.setSelect(entryKey, index, "");
        this.getModel().endInit();
    }

    /**
     * Looks up the material's inventory info for the org and stores "true" or "false" for
     * shelf-life and lot management under combined keys; org 5 and material 9 give
     * "enableshelflifemgr59" and "enablelot59". A material without inventory info gets "false" for
     * both.
     */
    private void setMaterialEnableshelflifeMap(String orgid, String materialid, Map<String, String> materialEnableshelflifeMap) {
        if (!StringUtils.isEmpty(orgid) && !StringUtils.isEmpty(materialid) && this.getPageCache().get("enableshelflifemgr" + orgid + materialid) == null) {
            Set<Long> materialSet = new HashSet<>(1);
            materialSet.add(Long.parseLong(materialid));
            Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet, Long.parseLong(orgid), "materialid,id,enablelot,enableshelflifemgr");
            boolean enableshelflifemgr = false;
            boolean enablelot = false;
            if (materialMap.get(Long.parseLong(materialid)) != null) {
                DynamicObject materialInvInfo = materialMap.get(Long.parseLong(materialid));
                enableshelflifemgr = materialInvInfo.getBoolean("enableshelflifemgr");
                enablelot = materialInvInfo.getBoolean("enablelot");
            }
            materialEnableshelflifeMap.put("enableshelflifemgr" + orgid + materialid, String.valueOf(enableshelflifemgr));
            materialEnableshelflifeMap.put("enablelot" + orgid + materialid, String.valueOf(enablelot));
        }
    }

    /**
     * Selects the grid rows whose billid plus suffix equals key; an empty key selects every row.
     */
    public void setSelect(String entryKey, String index, String key) {
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity(entryKey);
        EntryGrid grid = this.getView().getControl(entryKey);
        List<Integer> selectedList = new ArrayList<>();
        for (int i = 0; i < col.size(); ++i) {
            String rowKey = col.get(i).get("billid" + index).toString();
            if (key.equals(rowKey)) {
                selectedList.add(i);
            } else if (key.isEmpty()) {
                selectedList.add(i);
            }

        }
        if (selectedList.size() > 0) {
            int[] selected = CommonUtil.list2Array(selectedList);
            grid.selectRows(selected, 1);
        }

    }

    /**
     * Rebuilds the summary grid by grouping detail rows on material id and unit id joined as text,
     * so material 12 with unit 3 gives "123". Two such rows with qty 5 and 7 and receive 4 and 7
     * give one summary row with qty 12 and receive 11. Row order follows the hash map.
     */
    public void sumMaterialQty(String entryKey, String index) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(entryKey);

        DynamicObjectCollection detailEntryEntityCol = model.getEntryEntity(DETAIL_ENTRY_ENTITY);

        Map<String, SumMaterailInfo> sumMaterialMap = new HashMap<>();
        for (DynamicObject col : detailEntryEntityCol) {
            long materialId = DynamicObjectUtil.getDynamicObjectPk(col, "material1");
            long unitId = DynamicObjectUtil.getDynamicObjectPk(col, "unit1");
            String key = String.valueOf(materialId) + unitId;

            BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty1"));
            BigDecimal receiveQty = CommonUtil.getBigDecimalPro(col.get(RECEIVEQTY + SUFFIX__DETAIL));
            String materialnametext = col.getString("materialnametext1");
            SumMaterailInfo sumMaterial = sumMaterialMap.get(key);
            if (sumMaterial == null) {
                sumMaterial = new SumMaterailInfo();
                sumMaterial.setKey(key).setMaterialId(materialId).setUnitId(unitId).setMaterialnametext(materialnametext);
                sumMaterial.addQty(qty).addReceiveQty(receiveQty);
                sumMaterialMap.put(key, sumMaterial);
            } else {
                sumMaterial.addQty(qty).addReceiveQty(receiveQty);
            }

        }
        TableValueSetter vs = new TableValueSetter(new String[0]);
        int rowCount = 0;

        for (Map.Entry<String, SumMaterailInfo> entry : sumMaterialMap.entrySet()) {

            vs.set("groupkey" + index, entry.getValue().getKey(), rowCount);
            vs.set("material" + index, entry.getValue().getMaterialId(), rowCount);
            vs.set("unit" + index, entry.getValue().getUnitId(), rowCount);
            vs.set("qty" + index, entry.getValue().getQty(), rowCount);
            vs.set(RECEIVEQTY + index, entry.getValue().getReceiveQty(), rowCount);
            vs.set("materialnametext" + index, entry.getValue().getMaterialnametext(), rowCount);

            rowCount++;
        }
        model.batchCreateNewEntryRow(entryKey, vs);
    }

    /**
     * The filter dialog returns its values to closedCallBack under ACTION_QUERYFILTER.
     */
    public void openQueryFilterPage() {

        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_sendquery", new HashMap<>(), new CloseCallBack(this, ACTION_QUERYFILTER), ShowType.Modal));

    }

    /**
     * Enforces the per-row limits on received and rejected quantities, keeps the summary grid in
     * step with received quantities, clears the location when the warehouse changes and validates
     * shelf-life dates. All changes are kept out of the dirty flag.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        Map<String, BigDecimal> originReceiveQtyMap = (Map<String, BigDecimal>) originReceiveQtyCache.get(this.getView().getPageId(), Map.class);
        //校验数量、给汇总数量加
        if ("receiveqty1".equals(property)) {

            ChangeData[] changedData = e.getChangeSet();
            DynamicObjectCollection sumCols = model.getEntryEntity(SUM_ENTRY_ENTITY);
            for (ChangeData data : changedData) {
                boolean isOverMaxRece = false;
                boolean isOverMaxReceAndRej = false;

                DynamicObject dynamicObj = data.getDataEntity();
                BigDecimal oldVal = CommonUtil.getBigDecimalPro(data.getOldValue());
                BigDecimal newVal = CommonUtil.getBigDecimalPro(data.getNewValue());
                int rowIndex = data.getRowIndex();
                String  entryid1 = dynamicObj.getString("entryid1");
                BigDecimal receiveQty = originReceiveQtyMap != null ?  originReceiveQtyMap.get(entryid1) : null;
                BigDecimal rejQtyBigDecimal = dynamicObj.getBigDecimal("newrejqty1");
                if (receiveQty != null) {
                    // With a limit of 10, entering 12 is reset to 10. Entering 8 while 3 is
                    // rejected exceeds 10 in total, so the rejection is reset to zero instead.
                    if (newVal.compareTo(receiveQty) > 0) {
                        getView().showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行收货数量不允许大于的发货数量。", "PurBatchReceiveEditPlugin_19", "scm-pur-formplugin", new Object[0]), String.valueOf(rowIndex + 1)));
                        isOverMaxRece = true;
                    } else if(null != receiveQty && null != rejQtyBigDecimal && rejQtyBigDecimal.add(newVal).compareTo(receiveQty) > 0) {
                        getView().showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行收货数量和不合格数量之和不允许大于的发货数量。", "PurBatchReceiveEditPlugin_20", "scm-pur-formplugin", new Object[0]), String.valueOf(rowIndex + 1)));
                        isOverMaxReceAndRej = true;
                    }


                    long materialId = DynamicObjectUtil.getDynamicObjectPk(dynamicObj, "material1");
                    long unitId = DynamicObjectUtil.getDynamicObjectPk(dynamicObj, "unit1");
                    String groupKey = String.valueOf(materialId) + unitId;

                    // The summary row with the same material and unit key is adjusted by the
                    // difference between new and old value, not recomputed.
                    for (int i = 0; i < sumCols.size(); ++i) {
                        String sumGroupKey = sumCols.get(i).getString("groupkey2");
                        if (groupKey.equals(sumGroupKey)) {
                            BigDecimal sumReceiveQty = CommonUtil.getBigDecimalPro(sumCols.get(i).get(RECEIVEQTY + SUFFIX_SUM));
                            model.setValue(RECEIVEQTY + SUFFIX_SUM, (sumReceiveQty.add(newVal.subtract(oldVal))), i);
                        }

                    }
                }
                if (isOverMaxRece) {
                    this.getModel().setValue("receiveqty1", receiveQty, rowIndex);
                }

                if(isOverMaxReceAndRej) {
                    this.getModel().setValue("newrejqty1", BigDecimal.ZERO, rowIndex);
                }

            }

        }

        if("newrejqty1".equals(property)){

            // Rejection edits are checked against the same limit: with limit 10 and 8 received, a
            // rejection of 3 is reset to zero.
            ChangeData[] changedData = e.getChangeSet();

            for(ChangeData data : changedData) {
                DynamicObject dynamicObj = data.getDataEntity();
                int rowIndex = data.getRowIndex();
                String  entryid1 = dynamicObj.getString("entryid1");
                BigDecimal receiveQty = originReceiveQtyMap != null ?  originReceiveQtyMap.get(entryid1) : null;
                BigDecimal rejQtyBigDecimal = dynamicObj.getBigDecimal("newrejqty1");
                BigDecimal recQty = dynamicObj.getBigDecimal("receiveqty1");

                if(receiveQty != null && null != receiveQty && null != rejQtyBigDecimal && rejQtyBigDecimal.add(recQty).compareTo(receiveQty) > 0) {
                    getView().showMessage(MessageFormat.format(ResManager.loadKDString("第{0}行收货数量和不合格数量之和不允许大于的发货数量。", "PurBatchReceiveEditPlugin_20", "scm-pur-formplugin", new Object[0]), String.valueOf(rowIndex + 1)));
                    this.getModel().setValue("newrejqty1", BigDecimal.ZERO, rowIndex);
                }

            }

            
        }

        if ("warehouse1".equals(property)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A location belongs to a warehouse, so changing the warehouse clears it.
            model.setValue("location1", null, rowIndex);
        }

        if ("proddate1".equals(property) || "duedate1".equals(property)) {
            ChangeData[] changedData = e.getChangeSet();
            int rowIndex = changedData[0].getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DETAIL_ENTRY_ENTITY, rowIndex);
            DynamicObject org = entryRowEntity.getDynamicObject("org1");
            Object newValue = changedData[0].getNewValue();
            Object oldValue = changedData[0].getOldValue();
            DynamicObject material = entryRowEntity.getDynamicObject("material1");
            if ("proddate1".equals(property)) {

                // ShelfLifeDateUtil validates the new date for the row's material and org and may
                // update related date fields; a returned message shows as an error and clears the
                // date just entered.
                String msg = ShelfLifeDateUtil.changeProduceDate(this.getModel(), (Date) oldValue, (Date) newValue, material, org, rowIndex, SUFFIX__DETAIL);

                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                    this.getModel().setValue("proddate1", null, rowIndex);
                }
            } else if("duedate1".equals(property)){
                Date producedate = entryRowEntity.getDate("proddate1");
                String msg = ShelfLifeDateUtil.changeExpiryDate(this.getModel(), (Date) oldValue, (Date) newValue, producedate, material, org, rowIndex, SUFFIX__DETAIL);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                    this.getModel().setValue("duedate1", null, rowIndex);
                }
            }
        }
        // Edits on this form are not meant to count as unsaved changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * Removes this page's entries from both application caches, which would otherwise outlive the
     * page.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        restOfReceiveQtyCache.remove(this.getView().getPageId());
        originReceiveQtyCache.remove(this.getView().getPageId());

    }

    /**
     * Returns true when any detail row of a shelf-life-managed material lacks a production or due
     * date, or has a production date after its due date. All messages are shown together under
     * "generating bills failed", and the caller cancels the push. Row numbers start at 1.
     */
    private boolean checkMaterialEnableshelflife() {
        DynamicObjectCollection col = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
        StringBuilder msg = new StringBuilder();
        boolean enableshelflife = false;
        int rowIndex = 1;
        Map<String, String> materialEnableshelflifeMap = new HashMap<>(8);
        String materialEnableshelflifeMapStr = this.getPageCache().get("materialEnableshelflifeMap");
        if (!StringUtils.isEmpty(materialEnableshelflifeMapStr)) {
            materialEnableshelflifeMap = JSON.parseObject(materialEnableshelflifeMapStr, Map.class);
        }
        for (DynamicObject row : col) {
            boolean enableshelflifemgr = false;
            boolean enablelot = false;
            if (!CollectionUtils.isEmpty(materialEnableshelflifeMap)) {
                enableshelflifemgr = Boolean.parseBoolean(materialEnableshelflifeMap.get("enableshelflifemgr" + row.getString("org1.id") + row.getString("material1.id")));
                enablelot = Boolean.parseBoolean(materialEnableshelflifeMap.get("enablelot" + row.getString("org1.id") + row.getString("material1.id")));
            }
            Date proddate = row.getDate("proddate1");
            Date duedate = row.getDate("duedate1");
            if (enableshelflifemgr && (proddate == null || duedate == null)) {
                msg.append(MessageFormat.format(ResManager.loadKDString("第{0}行物料已开启保质期管理，生产日期和到期日期不允许为空,请输入。", "PurBatchReceiveEditPlugin_21", "scm-pur-formplugin", new Object[0]), String.valueOf(rowIndex)));
                msg.append(System.lineSeparator());
                enableshelflife = true;
            }
            if (enableshelflifemgr && proddate != null && duedate != null && proddate.after(duedate)) {
                msg.append(MessageFormat.format(ResManager.loadKDString("第{0}行物料已开启保质期管理，生产日期不能大于到期日期,请输入。", "PurBatchReceiveEditPlugin_37", "scm-pur-formplugin", new Object[0]), String.valueOf(rowIndex)));
                msg.append(System.lineSeparator());
                enableshelflife = true;
            }
            rowIndex++;
        }
        String message = ResManager.loadKDString("生成单据失败。", "PurBatchReceiveEditPlugin_17", "scm-pur-formplugin", new Object[0]);
        if (enableshelflife) {
            this.getView().showMessage(message, msg.toString(), MessageTypes.Default);
        }
        return enableshelflife;
    }

    /**
     * Opens the production and due date cells only for shelf-life-managed materials and the lot
     * cell only for lot-managed ones; rows without a cached flag get all three disabled.
     */
    private void setRowEnable() {
        DynamicObjectCollection col = this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
        IFormView view = this.getView();
        int rowIndex = 0;
        Map<String, String> materialEnableshelflifeMap = new HashMap<>(8);
        String materialEnableshelflifeMapStr = this.getPageCache().get("materialEnableshelflifeMap");
        if (StringUtils.isNotEmpty(materialEnableshelflifeMapStr)) {
            materialEnableshelflifeMap = JSON.parseObject(materialEnableshelflifeMapStr, Map.class);
        }
        for (DynamicObject row : col) {
            boolean enableshelflifemgr = false;
            boolean enablelot = false;
            if (!CollectionUtils.isEmpty(materialEnableshelflifeMap)) {
                enableshelflifemgr = Boolean.parseBoolean(materialEnableshelflifeMap.get("enableshelflifemgr" + row.getString("org1.id") + row.getString("material1.id")));
                enablelot = Boolean.parseBoolean(materialEnableshelflifeMap.get("enablelot" + row.getString("org1.id") + row.getString("material1.id")));
            }
            view.setEnable(Boolean.valueOf(enableshelflifemgr), rowIndex, new String[]{"proddate1"});
            view.setEnable(Boolean.valueOf(enableshelflifemgr), rowIndex, new String[]{"duedate1"});
            view.setEnable(Boolean.valueOf(enablelot), rowIndex, new String[]{"lot1"});
            rowIndex++;
        }
    }

    /**
     * Kept for compatibility; asks the API for conversion rules of the selected order entries and
     * returns the raw reply, or an empty string with no rows.
     */
    @Deprecated
    public String getBotpRule(String targetBillType) {

        Map<String, Object> billInfoMap = this.getBillIdInfo();
        String rules = "";
        if (billInfoMap.size() > 0) {
            Map<String, Object> param = new HashMap<>();
            billInfoMap.put("targetBillType", targetBillType);
            billInfoMap.put("srctype", "order");
            param.put("data", billInfoMap);
            param.put("code", "200");
            rules = ApiUtil.botpQuery(param);
            if (StringUtils.isNotEmpty(rules)) {
            }
        }
        return rules;
    }

    /**
     * Kept for compatibility. A single rule carrying an error shows the error; otherwise the rules
     * go to pur_botp_list, whose result returns under ACTION_BOTPLIST.
     */
    @Deprecated
    public void openBotpListPage(List<Object> ruleList, String toBillType) {
        IFormView view = this.getView();
        if (ruleList.size() == 1) {
            Map<String, Object> ruleMap = (Map<String, Object>) ruleList.get(0);
            Object error = ruleMap.get("error");
            if (null != error && error.toString().trim().length() > 0) {
                view.showMessage(MessageFormat.format(ResManager.loadKDString("未找到转换规则，原因：{0}。", "PurBatchReceiveEditPlugin_12", "scm-pur-formplugin", new Object[0]), error));
                return;
            }
        }
        Map<String, Object> param = new HashMap<>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal));
    }

    /**
     * Goods-type rows cannot be pushed to inbound bills, and goods-type rows cannot be mixed with
     * other rows for any push. The scan stops at the first violation, showing one message and
     * returning false.
     */
    private boolean receiveCheckIsGoodsBizTypeOnly(String itemKey, DynamicObject[] datas) {
        boolean hasGoodsType = false;
        boolean hasMaterialType = false;
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
                hasGoodsType = true;
                if ("bar_to_inware".equals(itemKey)|| "bar_to_cq_instock".equals(itemKey)) {
                    getView().showMessage(ResManager.loadKDString("选中的行包含商品类采购，不支持生成入库单。", "PurBatchReceiveEditPlugin_30", "scm-pur-formplugin", new Object[0]));
                    return false;
                }
            } else {
                hasMaterialType = true;
            }

            if (hasGoodsType && hasMaterialType) {
                getView().showMessage(ResManager.loadKDString("选中的记录中存在商品类采购，请重新选择。", "PurBatchReceiveEditPlugin_29", "scm-pur-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Process outsourcing rows and other rows cannot be pushed together; itemKey is not read.
     */
    private boolean checkIsOmBizTypeOnly(String itemKey, DynamicObject[] datas) {
        List<DynamicObject> omDynamicObjects = new ArrayList<>(8);
        List<DynamicObject> notOmDynamicObjects = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsPmOmBussinessType(businesstype)) {
                omDynamicObjects.add(data);
            } else {
                notOmDynamicObjects.add(data);
            }
        }
        if (!omDynamicObjects.isEmpty() && !notOmDynamicObjects.isEmpty()) {
            getView().showMessage(ResManager.loadKDString("工序委外订单和其他订单不能同时生成入库，请重新选择。", "PurBatchReceiveEditPlugin_39", "scm-pur-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Same rule for product outsourcing rows; beforeItemClick acts on the result only for the
     * inbound buttons.
     */
    private boolean checkIsCpOmBizTypeOnly(String itemKey, DynamicObject[] datas) {
        List<DynamicObject> omDynamicObjects = new ArrayList<>(8);
        List<DynamicObject> notOmDynamicObjects = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                omDynamicObjects.add(data);
            } else {
                notOmDynamicObjects.add(data);
            }
        }
        if (!omDynamicObjects.isEmpty() && !notOmDynamicObjects.isEmpty()) {
            getView().showMessage(ResManager.loadKDString("产品工序委外订单和其他订单不能同时生成入库，请重新选择。", "PurBatchReceiveEditPlugin_41", "scm-pur-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * True when any detail grid row, selected or not, has a product outsourcing business type.
     */
    private boolean checkIsCpOmBussinessType() {
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any detail grid row has a process outsourcing business type; doReceiveAndInware
     * uses it to switch the cq source entity.
     */
    private boolean checkIsPmOmBussinessType() {
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (BussinessTypeUtils.checkIsPmOmBussinessType(businesstype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any detail grid row is goods-type, which sends pushes down the pur_order to
     * pur_receipt path.
     */
    private boolean checkIsGoodsBizTypeOrder() {
        EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        for (DynamicObject data : datas) {
            DynamicObject businesstype = data.getDynamicObject("businesstype1");
            if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the positive rows in batches and, when at least one batch succeeded, lists the
     * created receipt numbers. It then reloads without the "no data" tip, since fully received
     * rows are expected to vanish.
     */
    private void goodsBizTypeOrderPushReceipt() {
        List<DynamicObject> dataList = this.getSelectedData(DETAIL_ENTRY_ENTITY);
        Map<String, Object> resData = handleGoodsBizTypeOrderData(dataList);
        StringBuilder sb = (StringBuilder) resData.get("resMessage");
        if (sb != null) {
            getView().showMessage(ResManager.loadKDString("生成收货单成功。", "PurBatchReceiveEditPlugin_33", "scm-pur-formplugin",new Object[0]),sb.toString() ,MessageTypes.Default);
        }

        this.getPageCache().remove("supplier");
        allotDynamicData(Boolean.TRUE);

    }

    //处理协通采购订单下推
    private Map<String, Object> handleGoodsBizTypeOrderData(List<DynamicObject> dataList) {
        // Runs batches until no rows are left or a batch fails; rows with the same order entry go
        // into later batches. Rows for e1, e1 and e2 give a first batch with e1 and e2 and a
        // second with the remaining e1.
        Map<String, Object> returnMap = new HashMap<>(2);
        while(dataList.size() > 0 && !Boolean.FALSE.equals(returnMap.get("succed"))){
            dataList = pushGoodsBizTypeOrder(dataList, returnMap);
        }
        return returnMap;
    }
    //下推一批数据，同一订单分录重复的行留待下一批处理
    private List<DynamicObject> pushGoodsBizTypeOrder(List<DynamicObject> dataList, Map<String, Object> returnMap) {
        // Failure is assumed until receipts come back, so an empty push result stops the loop in
        // handleGoodsBizTypeOrderData.
        returnMap.put("succed", Boolean.FALSE);

        List<DynamicObject> undoData = new ArrayList<>(dataList.size());
        List<String> entryIds = new ArrayList<>(dataList.size());
        Map<String, String> entryIdsAndReceiptNum = new HashMap<>(dataList.size());
        Set<Long> poBillIdSet = new HashSet<>(dataList.size());

        for(DynamicObject dynamicObject : dataList){
            // Rows without a positive receive quantity are dropped, not deferred.
            if(0 < dynamicObject.getBigDecimal("receiveqty1").compareTo(BigDecimal.ZERO)){
                String poentryId = dynamicObject.getString("poentryid1");
                // Only the first row per order entry goes into this batch, because the quantity
                // map below holds one quantity per order entry; later rows are returned for the
                // next batch.
                if(entryIdsAndReceiptNum.get(poentryId) != null){
                    undoData.add(dynamicObject);
                }else{
                    entryIds.add(poentryId);
                    entryIdsAndReceiptNum.put(poentryId, dynamicObject.getString("receiveqty1"));
                    poBillIdSet.add(dynamicObject.getLong("pobillid1"));
                }
            }
        }

        String selectFields = "id, materialentry.id";

        Map<String, String> customParams = new HashMap<>();
        customParams.put("isGoodsBizTypeOrder", "true");
        // realNum sends the receive quantity of each order entry as a JSON map, for example
        // {"e1":"5"}.
        customParams.put("realNum", SerializationUtils.toJsonString(entryIdsAndReceiptNum));

        // The time is taken before the push so receipts created by it can be told apart by
        // createtime further down.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> targetData = MalOrderUtil.doAutoPushAndAudit("pur_order",
                "pur_receipt", "materialentry", new ArrayList<>(entryIds), selectFields, true, customParams);
        if(targetData == null || targetData.size() == 0){
            getView().showTipNotification(ResManager.loadKDString("采购收货单下推失败。", "PurBatchReceiveEditPlugin_38", "scm-pur-formplugin",new Object[0]));
            this.getPageCache().remove("supplier");
        }else {
            Set<Long> idSet = new HashSet<>();
            for (DynamicObject dynamicObject : targetData) {
                if (dynamicObject.getLong("id") != 0) {
                    idSet.add(dynamicObject.getLong("id"));
                }
            }

            // Reads the created receipts to list each distinct bill number once and to see which
            // order entries they cover.
            DynamicObjectCollection purReceiptDynColl = QueryServiceHelper.query("pur_receipt", "id,billno,materialentry.poentryid poentryid",
                    new QFilter[]{new QFilter("id", "in", idSet)});

            StringBuilder sb = returnMap.get("resMessage") == null ? new StringBuilder() : (StringBuilder) returnMap.get("resMessage");
            Set<String> hasIdSet = new HashSet<>();
            Set<String> billNoSet = new HashSet<>();
            for(DynamicObject dynamicObject : purReceiptDynColl){
                if(!billNoSet.contains(dynamicObject.getString("billno"))){
                    sb.append(String.format(ResManager.loadKDString("采购收货单：%s\n", "PurBatchReceiveEditPlugin_32", "scm-pur-formplugin", new Object[0]), dynamicObject.getString("billno")));
                    billNoSet.add(dynamicObject.getString("billno"));
                }
                hasIdSet.add(dynamicObject.getString("poentryid"));
            }

            // When fewer order entries are found than receipts were returned, the still-missing
            // entries are searched among all receipts linked downstream of the orders. A receipt
            // line counts when it was created after the push started and its quantity equals the
            // quantity requested for its entry.
            if(hasIdSet.size() < targetData.size()){
                for(String id : hasIdSet){
                    entryIds.remove(id);
                }

                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pur_order", poBillIdSet.toArray(new Long[0]));
                Set<Long> trackDownIdSet = targetBills.get("pur_receipt");
                QFilter qFilter = new QFilter("id", "in", trackDownIdSet);
                qFilter.and(new QFilter("materialentry.poentryid", "in", entryIds));
                qFilter.and(new QFilter("createtime", ">", now));
                DynamicObjectCollection trackDownPurReceiptDynColl = QueryServiceHelper.query("pur_receipt", "id,billno,createtime,materialentry.qty qty,materialentry.poentryid poentryid",
                        new QFilter[]{qFilter});
                for(DynamicObject dynamicObject : trackDownPurReceiptDynColl){
                    BigDecimal receiptQty = new BigDecimal(entryIdsAndReceiptNum.get(dynamicObject.getString("poentryid")));
                    if(dynamicObject.getBigDecimal("qty").compareTo(receiptQty) == 0){
                        if(! billNoSet.contains(dynamicObject.getString("billno"))){
                            sb.append(String.format(ResManager.loadKDString("采购收货单：%s\n", "PurBatchReceiveEditPlugin_32", "scm-pur-formplugin", new Object[0]), dynamicObject.getString("billno")));
                            billNoSet.add(dynamicObject.getString("billno"));
                        }
                    }
                }
            }

            // The message builder is stored in the shared map so batches append to the same list.
            returnMap.put("succed", Boolean.TRUE);
            returnMap.put("resMessage", sb);
        }
        return undoData;
    }

    /**
     * Removes, in place, every materialentry row whose order entry id is not in the given list,
     * and drops bills left with no rows. A bill with entries for e1 and e2 and the list [e2] keeps
     * only e2.
     */
    private DynamicObject[] doFromMalOrderJumpFilter(DynamicObject[] dynamicObjects , List<String> purOrderEntryIds) {
        List<DynamicObject> newDynList = new ArrayList<>();
        for(DynamicObject dynamicObject : dynamicObjects) {
             DynamicObjectCollection entryCol
                    = dynamicObject.getDynamicObjectCollection("materialentry");
             Iterator<DynamicObject> iterator = entryCol.iterator();
             while (iterator.hasNext()) {
                 DynamicObject entry = iterator.next();
                 String poEntryId = entry.getString("poentryid");
                 if (!purOrderEntryIds.contains(poEntryId)) {
                     iterator.remove();
                 }
            }
            if (!entryCol.isEmpty()) {
                newDynList.add(dynamicObject);
            }

        }
        return newDynList.toArray(new DynamicObject[0]);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }
}
