/*
 * Drives a blueprint bill form whose supplier entry rows carry a supplier, contact, phone number
 * and business partner, alongside header fields for the creating org, the material and its
 * version. The F7 hook limits contact choices to the row's supplier's business partner. When a
 * supplier changes, the plugin fills that row's partner and a default contact. When the material
 * or version changes, it recomputes the latest-version flag through PurBluePrintBizHelper. Each
 * event handler catches any exception, logs it and shows a generic retry tip instead of letting it
 * reach the user.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;

/**
 * @Description （蓝图Bill）
 */

public class PurBluePrintPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, UploadListener {
    private static final Log log = LogFactory.getLog(PurBluePrintPlugin.class);

    /**
     * The contact listener is attached only when the control exists on the form, and the toolbar
     * gets this plugin as its item-click listener.
     */
    @Override
    public void registerListener(EventObject e) {

        try {
            super.registerListener(e);
            BasedataEdit contact = this.getControl("contact");
            if (contact != null) {
                contact.addBeforeF7SelectListener(this);
            }
            Toolbar toolbar = this.getControl("tbmain");
            toolbar.addItemClickListener(this);
        } catch (Exception exception) {
            log.error(exception);
            this.getView().showTipNotification(
                    ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin", new Object[0]));
        }
    }

    /**
     * 字段过滤
     **/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        try {
            String fieldName = beforeF7SelectEvent.getProperty().getName();
            int row = beforeF7SelectEvent.getRow();
            // The full data entity, with its entry rows, is needed because setContactFilter
            // indexes into supplierentry by the event row.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (fieldName.equals("contact")) {
                setContactFilter(beforeF7SelectEvent, dataEntity, row);
            }

        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(
                    ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        try {
            String filedName = e.getProperty().getName();
            IDataModel model = this.getModel();
            // Only the first entry of the change set is handled, so the row index used later is
            // that change's row.
            ChangeData changeData = e.getChangeSet()[0];
            switch (filedName) {
                case "supplier": {
                    //供应商改变
                    supplierValueChange(changeData, model);
                    break;
                }
                case "version": {
                    //物料版本改变
                    versionValueChange(changeData, model);
                    break;
                }
                case "materiel": {
                    //物料改变
                    materielValueChange(changeData, model);
                    break;
                }
                default:
                    break;
            }

        } catch (Exception exception) {
            log.error(exception);
            this.getView().showTipNotification(
                    ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin", new Object[0]));
        }
    }


    /**
     * 联系人字段过滤
     *
     * @param beforeF7SelectEvent
     * @param dataEntity
     * @param row
     */

    private void setContactFilter(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject dataEntity, int row) {

        // The F7 row index selects the supplierentry row, so each contact is filtered by the
        // supplier on its own row.
        DynamicObject supplier = dataEntity.getDynamicObjectCollection("supplierentry").get(row)
                .getDynamicObject("supplier");
        if (supplier == null) {
            // Without a supplier there is no business partner to filter by, so the selection
            // dialog is cancelled rather than opened unfiltered.
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Long bizPartnerId = supplier.getLong("bizpartner_id");
        // Only contacts whose bizpartner equals the supplier's business partner id are offered.
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("bizpartner", "=", bizPartnerId));
    }


    /**
     * 物料改变时触发，是否是最新版本
     *
     * @param changeData
     * @param model
     */
    private void materielValueChange(ChangeData changeData, IDataModel model) {
        // The new material comes from the change itself, while version and org are read from the
        // model. If any of the three is missing, the flag is set to false.
        DynamicObject org = (DynamicObject) model.getValue("createorg");
        DynamicObject materiel = (DynamicObject) changeData.getNewValue();
        String version = (String) model.getValue("version");//物料版本
        if (version == null || org == null || materiel == null) {
            model.setValue("islatestversion", false);
            return;
        }
        Long createOrgId = (Long) org.getPkValue();
        Long materielId = (Long) materiel.getPkValue();
        // A loaded org or material can still lack a primary key, and that case also counts as not
        // the latest version.
        if (createOrgId == null || materielId == null) {
            model.setValue("islatestversion", false);
            return;
        }
        Boolean isLatestVersion = PurBluePrintBizHelper.isLatestVersion(version, createOrgId, materielId);
        model.setValue("islatestversion", isLatestVersion);
    }

    /**
     * 物料版本改变时触发，是否是最新版本
     *
     * @param changeData
     * @param model
     */
    private void versionValueChange(ChangeData changeData, IDataModel model) {

        // This mirrors materielValueChange, except that the version comes from the change and the
        // material is read from the model.
        DynamicObject org = (DynamicObject) model.getValue("createorg");
        DynamicObject materiel = (DynamicObject) model.getValue("materiel");
        if (materiel == null || org == null) {
            model.setValue("islatestversion", false);
            return;
        }
        String version = (String) changeData.getNewValue();//物料版本
        Long createOrgId = (Long) org.getPkValue();
        Long materielId = (Long) materiel.getPkValue();
        if (createOrgId == null || materielId == null) {
            model.setValue("islatestversion", false);
            return;
        }
        Boolean isLatestVersion = PurBluePrintBizHelper.isLatestVersion(version, createOrgId, materielId);
        model.setValue("islatestversion", isLatestVersion);
    }

    /**
     * 设置联系人
     *
     * @param changeData
     * @param model
     */
    private void supplierValueChange(ChangeData changeData, IDataModel model) {
        //供应商
        int rowIndex = changeData.getRowIndex();
        DynamicObject supplier = (DynamicObject) changeData.getNewValue();
        // Clearing the supplier clears every field derived from it on the same row, so no stale
        // contact or partner remains.
        if (supplier == null) {
            model.setValue("contact", null, rowIndex);
            model.setValue("phonenumber", null, rowIndex);
            model.setValue("bizpartner", null, rowIndex);
            return;
        }
        Long bizPartnerId = supplier.getLong("bizpartner.id");
        // The row's partner is written first so that it is set even when no default contact is
        // found below.
        model.setValue("bizpartner", bizPartnerId, rowIndex);
        //设置默认联系人：取第一个启用的供应商管理员用户，没有则置空

        Set<Long> bizpartnerIdSet = new HashSet<Long>();
        bizpartnerIdSet.add(bizPartnerId);
        // The helper takes a set and returns a map keyed by partner id, so a single-element set is
        // built and the list is looked up by the same id.
        Map<Long, List<Long>> adminSupUserId = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(bizpartnerIdSet); //获取启用的供应商管理员用户

        List<Long> supplierUserIds = adminSupUserId.get(bizPartnerId);
        if (supplierUserIds == null || supplierUserIds.isEmpty()) {
            model.setValue("contact", null, rowIndex);
            model.setValue("phonenumber", null, rowIndex);
            return;
        }
        // The first enabled administrator user in the returned list becomes the default contact.
        Long supplierUserId = supplierUserIds.get(0);
        model.setValue("contact", supplierUserId, rowIndex);


        // The contact is read back after setting its id so the model returns the resolved contact
        // object, whose number property is then copied into phonenumber.
        DynamicObject contact = (DynamicObject) model.getValue("contact", rowIndex);
        if (contact == null) {
            model.setValue("phonenumber", null, rowIndex);
        } else {
            model.setValue("phonenumber", contact.get("number"), rowIndex);
        }
    }
}
