/*
 * Drives the edit form of a purchase check bill on top of the shared purchase bill plugin. When
 * quantity, price or amount cells of the material entry change, it checks unit discounts against
 * the price, recalculates the row through a calculation model and then totals every row's
 * tax-inclusive amount into sumtaxamount. Gift rows get their price and amount cells locked.
 * Hyperlinks in the material entry open the related receipt, order or sales bill by bill number.
 * Confirm and audit buttons are hidden once cfmstatus is "B", and a successful submit reloads the
 * bill.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;

public class PurCheckEditPlugin extends PurCoreBillEditPlugin implements HyperLinkClickListener {

    /**
     * Calculation model that rewrites the price, amount and tax fields of a material entry row. It
     * is separate from the parent's own calculator, which runs first through
     * super.propertyChanged.
     */
    private ICalModel iCalModel = new CalModelFactory().createCal();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the cfmstatus-based button visibility each time data is bound, so a bill opened
        // in a confirmed state already hides the buttons.
        this.setBarStatus();
        // 赠品字段单据体分录不可编辑
        this.setIsPersentUnable(MATERIAL_ENTRY_KEY, "ispresent", "actcheckprice", "actchecktaxprice", "actcheckamount",
            "actchecktaxamount");
    }

    /**
     * 根据赠品状态设置行状态，为‘是’的不可编辑
     * 
     * @param entry
     *            分录标识
     * @param ispresentProp
     *            分录内赠品字段标识
     * @param entryprop
     *            分录内设置不可编辑字段
     */
    public void setIsPersentUnable(String entry, String ispresentProp, String... entryprop) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity(entry);
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject dy = cols.get(i);
            boolean ispresent = dy.getBoolean(ispresentProp);
            if (ispresent) {
                // Only rows whose gift flag is true are disabled, by their index i. Rows with the
                // flag off are left as they are, so this never re-enables a row.
                this.getView().setEnable(false, i, entryprop);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent runs first, so its per-row recalculation and supplier or material handling
        // are finished before this class recalculates.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = getModel();
        ChangeData[] changeSets = e.getChangeSet();
        // Change events are suspended until endInit, so values written by the calculation model,
        // or reverted in checkIsCompliance, do not re-enter propertyChanged. Every beginInit here
        // needs the matching endInit below.
        model.beginInit();
        for (ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object newValue = changeSet.getNewValue();
            Object oldValue = changeSet.getOldValue();
            switch (propertyName) {
                case "qty":// 数量框的值发生变化时
                    // 根据数量框的值和单价框或者含税单价框的值计算金额框、含税金额框等值
                    this.iCalModel.proChanged(model, MATERIAL_ENTRY_KEY, propertyName, "",
                        rowIndex);
                    break;
                case "actcheckprice":// 单价发生变化
                case "actchecktaxprice":// 含税单价发生变化
                    // A price edit is recalculated only if the unit discount still fits. Otherwise
                    // checkIsCompliance has already restored the old price and the row keeps its
                    // previous amounts.
                    boolean isCompliance = this.checkIsCompliance(propertyName, newValue, oldValue,
                        "", rowIndex);
                    if (isCompliance) {
                        // 根据数量框的值和单价框或者含税单价框的值计算金额框、含税金额框等值
                        this.iCalModel.proChanged(model, MATERIAL_ENTRY_KEY, propertyName, "",
                            rowIndex);
                    }
                    break;
                case "actcheckamount":// 金额发生变化
                case "actchecktaxamount":// 含税金额发生变化
                    // 根据数量框的值和单价框或者含税单价框的值计算金额框、含税金额框等值
                    this.iCalModel.proChanged(model, MATERIAL_ENTRY_KEY, propertyName, "",
                        rowIndex);
                    break;
                default:
                    break;
            }
        }
        model.endInit();
        // Refreshes the entry grid so the values written during init mode appear on screen.
        this.getView().updateView(MATERIAL_ENTRY_KEY);
        DynamicObjectCollection entryCol = model.getDataEntity().getDynamicObjectCollection(MATERIAL_ENTRY_KEY);
        // The total is rebuilt from every row on every property change, not just the changed row.
        // For example, rows with 100 and 50.5 give a sumtaxamount of 150.5.
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject obj : entryCol) {
            sumAmount = sumAmount.add(obj.getBigDecimal("actchecktaxamount"));
        }
        // Set after endInit, so this write is handled as a normal change of sumtaxamount.
        model.setValue("sumtaxamount", sumAmount);
    }

    /**
     * 校验单价参与的单据是否合规：单价小于，单位折扣
     *
     * @param fielKey
     *            发生变化的单价字段，不合规时恢复旧值
     * @return 是否合规
     */
    private boolean checkIsCompliance(String fielKey, Object newValue, Object oldValue, String suffix, int rowIndex) {
        IDataModel model = this.getModel();
        // The only caller passes an empty suffix, so this reads the row's discounttype and dctrate
        // fields. The tax type comes from the header.
        String discountType = (String)model.getValue("discounttype" + suffix, rowIndex);
        String taxtype = (String)model.getValue("taxtype");
        BigDecimal discountRate = (BigDecimal)model.getValue("dctrate" + suffix, rowIndex);
        BigDecimal actchecktaxprice = (BigDecimal)model.getValue("actchecktaxprice", rowIndex);
        BigDecimal actcheckprice = (BigDecimal)model.getValue("actcheckprice", rowIndex);
        boolean isPresent = (boolean)model.getValue("ispresent", rowIndex);
        boolean isCompliance = true;
        boolean isTax = this.isContainTax(taxtype);
        // Gift rows skip the discount check and always count as compliant.
        if (!isPresent) {
            if (DiscountTypeEnum.UNITDIS.getVal().equals(discountType)) {
                // With a unit discount amount, the discount may not exceed the price it is taken
                // from. For a tax-inclusive bill with dctrate 12 and actchecktaxprice 10, 12 > 10
                // fails. For a tax-exclusive bill, actcheckprice is compared instead.
                if (isTax && discountRate.compareTo(actchecktaxprice) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                        "PurCheckEditPlugin_1", "scm-pur-formplugin"));
                    isCompliance = false;
                } else if (!isTax && discountRate.compareTo(actcheckprice) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
                        "PurCheckEditPlugin_2", "scm-pur-formplugin"));
                    isCompliance = false;
                }
            }
        }
        if (!isCompliance) {
            // Restores the edited price field. Because the caller is inside beginInit, this write
            // does not raise another property change.
            model.setValue(fielKey, oldValue, rowIndex);
        }
        return isCompliance;
    }

    /**
     * 是否含税
     */
    protected boolean isContainTax(String taxType) {
        // Counts as tax-inclusive for either of the two TaxTypeEnum values. Any other value,
        // including null, is treated as tax-exclusive.
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
            || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin for hyperlink clicks on the material entry grid. The click handler
        // ignores any other grid.
        EntryGrid headGrid = this.getView().getControl(MATERIAL_ENTRY_KEY);
        headGrid.addHyperClickListener(this);
    }

    /**
     * 相关单据联查
     */
    public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
        EntryGrid grid = (EntryGrid)heperLinkEvent.getSource();
        String gridKey = grid.getKey();
        String val = null;
        String entityKey = null;
        String property = heperLinkEvent.getFieldName();
        if (gridKey.equals(MATERIAL_ENTRY_KEY)) {
            // The clicked column's value is read as the bill number to look up.
            val = (String)grid.getModel().getValue(property);
            if ("inbillno".equals(property)) {
                Object srcBillTypeObj = grid.getModel().getValue("srcbilltype");// 来源单据类型
                // A source bill type is used directly after "scp" is replaced by "pur". For
                // example, "scp_order" opens "pur_order". When the type is absent or maps to
                // "pur_receipt", the number is probed in pur_receipt (isreturn 0),
                // pur_receipt_return (isreturn 1), pur_instock and pur_return, in that order, and
                // the first match wins.
                if (null != srcBillTypeObj/* 有值 */
                    && !"pur_receipt".equals(srcBillTypeObj.toString().replace("scp", "pur"))
                    /* 不是入库单，此处要兼容供应商单据标识 */) {
                    entityKey = srcBillTypeObj.toString().replace("scp", "pur");
                } else if (QueryServiceHelper.exists("pur_receipt",
                    new QFilter[] {new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "0"))
                    /* 入库单 */
                    })) {
                    entityKey = "pur_receipt";
                } else if (QueryServiceHelper.exists("pur_receipt_return",
                    new QFilter[] {new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "1"))
                    /* 退货单 */
                    })) {
                    entityKey = "pur_receipt_return";
                } else if (QueryServiceHelper.exists("pur_instock",
                    new QFilter[] {new QFilter("billno", "=", val)/* 直接入库 */})) {
                    entityKey = "pur_instock";
                } else if (QueryServiceHelper.exists("pur_return",
                    new QFilter[] {new QFilter("billno", "=", val)/* 直接退货 */})) {
                    entityKey = "pur_return";
                }
            } else if ("pobillno".equals(property)) {
                entityKey = "pur_order";
            }
            // Sales bills are tried as out-stock first, without a message, then as sales returns,
            // where a miss is reported. entityKey stays null on this path, so the showBillForm
            // call below does nothing.
            if ("outbillno".equals(property)) {
                boolean isFindBill = this.assembleBill("pur_saloutstock", val, false);
                if (!isFindBill) {
                    this.assembleBill("pur_salreturn", val, true);
                }
            }
            // When the inbillno probes find nothing, entityKey is null and showBillForm returns
            // without showing anything or telling the user.
            this.showBillForm(val, entityKey);
        }
    }

    /**
     * 组装销售单据并展示窗口
     *
     * @return isFindBill
     */
    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        boolean isFindBill = true;
        Map<String, Map<String, Object>> params = new HashMap<>(1);
        Map<String, Object> billNoMap = new HashMap<>(1);
        Object[] billNoObjs = null;
        if (null != billNo) {
            // A comma-separated number such as "A1,A2" becomes an "in" filter on billno. With a
            // null number, no filter is added.
            billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            billNoMap.put("in", billNoObjs);
            params.put("billno", billNoMap);
        }
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
        // An empty result reports false, so the caller can try another bill type. The "not found"
        // message appears only when isShowMsg is set.
        if (cols == null || cols.size() == 0) {
            if (isShowMsg) {
                this.getView().showMessage(MessageFormat.format(
                    ResManager.loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin"), billNo));
            }
            isFindBill = false;
        } else {
            List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
            // Exactly one match opens that bill for viewing in a new main tab. Two or more matches
            // open the list form, with the raw number passed as the billno custom parameter.
            if (idList.size() == 1) {
                BillShowParameter showParam =
                        BillFormUtil.assembleShowBillFormParam(billKey, ShowType.MainNewTabPage, OperationStatus.VIEW,
                            idList.get(0), null, null);
                this.getView().showForm(showParam);
            } else {
                Map<String, Object> customeParam = new HashMap<>(1);
                customeParam.put("billno", billNo);
                ListShowParameter listParam =
                        BillFormUtil.assembleShowListFormParam(billKey, customeParam, null);
                this.getView().showForm(listParam);
            }
        }
        return isFindBill;
    }

    /**
     * 根据单据编号查询并展示单据
     *
     * @param val
     *            单据编号
     * @param entityKey
     *            单据标识
     */
    public void showBillForm(Object val, String entityKey) {
        // Nothing is done for a missing number or bill type. This includes the outbillno path and
        // unmatched inbillno lookups.
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        List<Long> billPks = new ArrayList<>();
        // Ids are read in id order and duplicates are dropped, so billPks.get(0) below is the
        // first matching id in that order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityKey, "id",
            new QFilter[] {new QFilter("billno", "=", val)}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long pk = row.getLong("id");
                if (pk != null && !billPks.contains(pk)) {
                    billPks.add(pk);
                }
            }
        }
        if (!billPks.isEmpty()) {
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage,
                OperationStatus.VIEW, billPks.get(0), null, null));
        } else {
            this.getView()
                .showMessage(MessageFormat.format(
                    ResManager.loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin"), val));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (operateKey) {
            // Both operations can change cfmstatus, so the button visibility is re-evaluated.
            case "confirm":// 确认
            case "agreecheck":// 同意对账
                this.setBarStatus();
                break;
            case "submit": {
                // A failed submit keeps the user's edits on screen.
                if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
                    break;
                }
                // 重新加载单据并刷新分录
                BillModel billModel = (BillModel)this.getModel();
                // Reloads the saved bill by its primary key, so values set during save replace
                // what is on screen. The entry grid is then refreshed.
                billModel.load(billModel.getPKValue());
                this.getView().updateView(MATERIAL_ENTRY_KEY);
                break;
            }
            default:
                break;
        }
    }

    private void setBarStatus() {
        IDataModel datamodel = this.getModel();
        // Only status "B" hides the confirm and audit buttons. No branch shows them again, so a
        // later status change needs the form to be reopened.
        if (datamodel.getValue("cfmstatus").equals(("B"))) {
            this.getView().setVisible(false, new String[] {"bar_confirm"});
            this.getView().setVisible(false, new String[] {"bar_audit"});
        }
    }

}
