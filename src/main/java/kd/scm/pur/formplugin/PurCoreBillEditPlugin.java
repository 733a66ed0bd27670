/*
 * Base edit plugin shared by purchase bills whose lines sit in the "materialentry" entry. Every
 * property change is first passed to a dynamic calculator for each changed row. After that,
 * supplier and material changes are forwarded to their utilities. After binding, and after a
 * successful audit or unaudit, it activates the status tab named by getStatusTabVal, which
 * subclasses override. It also opens the log form from the toolbar, opens the logistics query
 * after "sendlogquery", and sets the precision of a price column from the settlement currency.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

public class PurCoreBillEditPlugin extends AbstractBillPlugIn {

    /**
     * Calculator applied to the data entity on every property change. Subclasses with their own
     * calculation run after it.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
    /**
     * Static and not final, so it is one value shared by this class and every subclass.
     */
    protected static String MATERIAL_ENTRY_KEY = "materialentry";
    protected static int DEFAULT_ENTRY_COUNT = 1;

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        IDataModel dataModel = this.getModel();
        String clickKey = evt.getItemKey();
        Map<String, Object> customFilter = new HashMap<>();
        // The log form receives the current bill's primary key and entity type name, so it can
        // show entries for this bill.
        customFilter.put("pkidcoll", new Object[] {dataModel.getDataEntity().getPkValue()});
        customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
        FormShowParameter param = null;
        switch (clickKey) {
            case "bar_loginput":
                // 日志
                param = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilter, null, ShowType.NonModal);
                break;
            default:
                break;
        }
        this.getView().showForm(param);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tab key is getStatusTabVal() followed by "tab". With the default empty value, the
        // key is just "tab".
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
        // Clears the changed flag after binding, so a freshly bound bill starts out as unmodified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 继承此类的子类需要重写此方法
     *
     * @return statusTabVal The status tab of this bill
     */
    protected String getStatusTabVal() {
        // Subclasses return their status value here to choose which status tab is activated.
        return "";
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
    }

    public void loadData(LoadDataEventArgs e) {
        e.getDataEntity();
    }

    @Override
    public void afterLoadData(EventObject e) {
        e.getSource();
    }

    /**
     * 初始化行记录后给默认行字段赋默认值
     */
    public void initEntryDefaultData(DynamicObject entry) {}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object modelValue;
        IDataModel model = getModel();
        int rowIndex = 0;
        ChangeData[] changeSets = e.getChangeSet();
        // Every changed row is recalculated before the supplier or material handling below,
        // whichever property changed.
        for (ChangeData changeSet : changeSets) {
            rowIndex = changeSet.getRowIndex();
            // 根据数量框的值和单价框或者含税单价框的值计算金额框、含税金额框等值
            this.iCalDynamic.proChanged(model.getDataEntity(true), MATERIAL_ENTRY_KEY, propertyName, rowIndex);
        }
        modelValue = null;
        switch (propertyName) {
            case "supplier": // 供应商表头属性
                // For supplier and material, only the first changed row is handled, even when the
                // change set holds several.
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    // Runs only when the field holds a DynamicObject, so clearing the supplier
                    // skips the update.
                    SupplierChangeUtil.supplierChange(model, (DynamicObject)modelValue);
                }
                break;
            case "material": // 物料号
                rowIndex = e.getChangeSet()[0].getRowIndex();
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    // Same rule as for supplier: an emptied material cell does not trigger the
                    // material update.
                    MaterialUtil.materialChanged(model, propertyName, (DynamicObject)modelValue, MATERIAL_ENTRY_KEY,
                        rowIndex);
                }
                break;
            default:
                break;
        }
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
        e.getProperty().getName();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Nothing is done for failed or result-less operations, so the tab stays where it was.
        if (null == afterDoOperationEventArgs.getOperationResult()
            || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "audit":// 审核
                // Audit and unaudit change the bill status, so the status tab is activated again.
                BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
                break;
            case "unaudit":// 反审核
                BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
                break;
            case "sendlogquery":// 物流日志
                IDataModel dataModel = this.getModel();
                Map<String, Object> customFilter = new HashMap<>(2);
                customFilter.put("pkidcoll", new Object[] {dataModel.getDataEntity().getPkValue()});
                customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
                FormShowParameter param = null;
                // Marks the logistics query as opened from the purchaser side.
                customFilter.put("isFromSupplier", Boolean.FALSE);
                param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", customFilter, null,
                    ShowType.MainNewTabPage);
                this.getView().showForm(param);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 根据币别的单价精度设置指定分录字段的精度，无币别时默认为4
     *
     * @param newValue
     *            结算币别
     */
    protected void setDiscountRateScale(Object newValue, String entryKey, String fieldKey) {
        // Used when newValue is not a DynamicObject, for example when the currency is cleared.
        int priceRecision = 4;// 采用默认值
        if (newValue instanceof DynamicObject) {
            DynamicObject settleCurrency = (DynamicObject)newValue;// 结算币别
            // The currency's priceprecision replaces the default. A currency with precision 2
            // makes the column use 2.
            priceRecision = settleCurrency.getInt("priceprecision");
        }
        ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Sends the precision to the client editor of column fieldKey inside entryKey, so it
        // applies to the whole column, not a single row.
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp",
            new Object[] {fieldKey, "sc", priceRecision});
    }

}
