/*
 * Lets the user pick which fields a check summary is grouped by, and saves that choice. When the
 * form is created, it reads the "pur_handcheck" form metadata and takes candidate fields from its
 * sumentryentity, excluding quantity or price fields and four fixed keys. It caches the candidates
 * as JSON in the page cache and fills the "groupby" multi-select with them, preselecting the value
 * stored in the newest pur_check_group_config record. Clicking "btnok" writes the selection back
 * to that newest record, or to a new "defaultgroup" record, and closes the form.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

public final class PurCheckGroupConfigPlugin extends AbstractFormPlugin {

    /**
     * %S makes String.format upper-case its arguments. The "groupBy" key for page id p therefore
     * becomes "pur_check_mapping_GROUPBY_" followed by p in upper case.
     */
    private static final String PURCHECKBILLMAPPING = "pur_check_mapping_%S_%S";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        initGroupByData();
    }

    private void initGroupByData() {
        FormMetadata targetFormmeta = PurCheckMappingUtils.getFormMetaData("pur_handcheck");
        List<String> excludeGroupField = PurCheckMappingUtils.getProQtyOrPriceEntitykey(targetFormmeta);
        // Besides the quantity and price fields reported by the utility, these four fields are
        // never offered for grouping.
        excludeGroupField.add("groupkey");
        excludeGroupField.add("checkstatus");
        excludeGroupField.add("datefrom");
        excludeGroupField.add("dateto");
        List<PurCheckMappingFieldProp> groupByFieldProps = new ArrayList<PurCheckMappingFieldProp>(8);

        Map<String, List<ControlAp<?>>> sumentryentity =
                PurCheckMappingUtils.getProEntitykey(targetFormmeta, "sumentryentity");
        // groupByFieldProps starts empty and is what gets cached and shown afterwards, so this
        // call is where it is filled from the sumentryentity controls.
        PurCheckMappingUtils.getProItemMap(sumentryentity, groupByFieldProps, excludeGroupField, false, true);

        String groupPropsCacheKey = String.format(PURCHECKBILLMAPPING, "groupBy", getView().getPageId());
        // The candidate list is kept per page as JSON under the formatted key.
        getPageCache().put(groupPropsCacheKey, JSON.toJSONString(groupByFieldProps));

        setGroupby(getView(), getModel(), groupByFieldProps);
    }

    private void setGroupby(IFormView view, IDataModel model, List<PurCheckMappingFieldProp> groupByFieldProps) {
        if (groupByFieldProps == null) {
            return;
        }
        MulComboEdit comboEdit = view.getControl("groupby");

        List<ComboItem> list = new ArrayList<ComboItem>(8);
        for (PurCheckMappingFieldProp entry : groupByFieldProps) {
            String key = entry.getTargetobjcol();
            String value = entry.getTargetobjcolno();
            // Each item shows the field number with its key in brackets, and stores the key as the
            // value. For example, number "Supplier" with key "supplier" shows
            // "Supplier(supplier)".
            ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
            list.add(comboItem);
        }
        comboEdit.setComboItems(list);
        // Only the most recently created config record matters, taken by createtime descending
        // with a limit of 1.
        DynamicObjectCollection dys = QueryServiceHelper.query("pur_check_group_config", // 单据标识
            "groupby",// 查询字段
            null, // 过滤条件
            "createtime desc", // 排序字段
            1); // 返回数据条数

        String groupbykey = "";
        if (!CollectionUtils.isEmpty(dys)) {
            groupbykey = dys.get(0).getString("groupby");
        }
        // An empty or missing stored value leaves the combo unselected.
        if (StringUtils.isNotEmpty(groupbykey)) {
            model.setValue("groupby", groupbykey);
            view.updateView("groupby");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control srcCtrl = (Control)evt.getSource();
        switch (srcCtrl.getKey()) {
            case "btnok":
                DynamicObject dataEntity = getModel().getDataEntity();
                String groupby = dataEntity.getString("groupby");

                // Loads the same newest record that setGroupby read, so the saved value replaces
                // what the form showed.
                DynamicObject[] loads = BusinessDataServiceHelper.load("pur_check_group_config", // 单据标识
                    "id,groupby,modifier,modifytime",// 查询字段
                    null, // 过滤条件
                    "createtime desc", // 排序字段
                    1); // 返回数据条数
                DynamicObject load = null;
                if (loads != null && loads.length > 0) {
                    load = loads[0];
                } else {
                    // With no config yet, a record numbered and named "defaultgroup" is created,
                    // with the current user and time as creator.
                    load = BusinessDataServiceHelper.newDynamicObject("pur_check_group_config");
                    load.set("number", "defaultgroup");
                    load.set("name", "defaultgroup");
                    load.set("creator", RequestContext.get().getCurrUserId());
                    load.set("createtime", TimeServiceHelper.now());
                }
                // Modifier, modify time and the selection are written whether the record is new or
                // existing.
                load.set("modifier", RequestContext.get().getCurrUserId());
                load.set("modifytime", TimeServiceHelper.now());
                load.set("groupby", groupby);

                // The form closes only after the save call has returned.
                SaveServiceHelper.save(new DynamicObject[] {load});
                getView().close();
                break;
            default:
                break;
        }
    }

}
