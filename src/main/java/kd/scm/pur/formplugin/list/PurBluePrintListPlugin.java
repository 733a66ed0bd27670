/*
 * Tree list plugin for blueprint share records, with toolbar buttons that open the
 * pur_get_blueprint form modally. "Get" mode passes the current tree node as the group. "Update"
 * mode first loads the selected records and passes them as BluePrintMateriel objects. Closing
 * either dialog refreshes the list, and the updateblueprint operation is limited to 1000 selected
 * rows.
 */
package kd.scm.pur.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintMateriel;
import kd.scm.pur.common.constant.PurBlueprintShareConstant;

public class PurBluePrintListPlugin extends AbstractTreeListPlugin {

    private static final Log log = LogFactory.getLog(PurBluePrintListPlugin.class);

    /**
     * Subscribes this plugin to clicks on the toolbarap toolbar; any failure is logged and shown
     * as a tip instead of propagating.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            Toolbar toolbar = this.getControl("toolbarap");
            toolbar.addItemClickListener(this);
        } catch (Exception exception) {
            log.error("registerListener：" + exception);
            this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin", new Object[0]));
        }
    }

    /**
     * Matches toolbar keys case-insensitively and ignores other keys. Exceptions raised while
     * opening a form are caught, and their message is embedded in the tip.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        try {
            String itemKey = e.getItemKey();
            if ("getblueprint".equalsIgnoreCase(itemKey)) {
                // 获取蓝图
                openGetBluePrintView();
            } else if ("updateblueprint".equalsIgnoreCase(itemKey)) {
                // 更新蓝图
                openUpdateBluePrintView();
            }
        } catch (Exception exception) {
            log.error("itemClick：" + exception);
            this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试，错误信息：{0}", "PurBluePrintPlugin_4", "scm-pur-formplugin", new Object[]{exception.getMessage()}));
        }
    }

    /**
     * Refreshes after any form opened with this plugin's close callback closes, without checking
     * the action id, so both get and update dialogs trigger it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        this.getView().invokeOperation("refresh");
    }

    /**
     * Opens the form in get mode. The group parameter carries the current tree node id and is left
     * out when there is no tree model.
     */
    private void openGetBluePrintView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pur_get_blueprint");
        formShowParameter.setCustomParam("getType", "get");
        // 当前树节点
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        if (treeModel != null) {
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            formShowParameter.setCustomParam("group", currentNodeId);
        }
        // 弹出窗口样式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "pur_get_blueprint"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the same form in update mode for the selected rows; with no selection nothing opens
     * and no message is shown.
     */
    private void openUpdateBluePrintView() {
        // 获取选中的行
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.isEmpty()) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pur_get_blueprint");
        formShowParameter.setCustomParam("getType", "update");
        // 数据包
        List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        String queryParma = PurBlueprintShareConstant.buildQueryParma(new String[]{"materiel", "id"});
        DynamicObject[] bluePrintShares = BusinessDataServiceHelper.load("pur_blueprint_share", queryParma, new QFilter[]{
                new QFilter("id", "in", ids)
        });
        List<BluePrintMateriel> bluePrintMateriels = new ArrayList<>(bluePrintShares.length);
        for (DynamicObject bluePrintShare : bluePrintShares) {
            // Each loaded share becomes a BluePrintMateriel built from its id, material number and
            // material id.
            long id = bluePrintShare.getLong("id");
            long materielId = bluePrintShare.getLong("materiel.id");
            String materielNumber = bluePrintShare.getString("materiel.number");
            BluePrintMateriel bluePrintMateriel = new BluePrintMateriel(id, materielNumber, materielId);
            bluePrintMateriels.add(bluePrintMateriel);
        }
        // If no id matched a record, the form still opens in update mode, but without the
        // blueprintmateriel parameter.
        if (!bluePrintMateriels.isEmpty()) {
            formShowParameter.setCustomParam("blueprintmateriel", bluePrintMateriels);
        }
        // 弹出窗口样式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "pur_get_blueprint"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 执行操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only updateblueprint is checked: 1001 selected rows shows a tip and cancels, while
        // exactly 1000 proceeds. Errors are logged and reported as a tip without cancelling the
        // operation.
        try {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if (operateKey.equals("updateblueprint")) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                int size = selectedRows.size();
				/* 更新蓝图，最多选中1000条 */
                if (size > 1000) {
                    this.getView().showTipNotification(ResManager.loadKDString("一次最多允许执行 {0} 条数据。", "PurGetBluePrint_5", "scm-pur-formplugin", new Object[]{1000}));
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            log.error("beforeDoOperation：" + e);
            this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin", new Object[0]));
        }
    }

}
