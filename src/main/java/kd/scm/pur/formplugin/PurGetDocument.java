/*
 * Lets the user pick blueprint documents for one material and hand them back to the calling form.
 * On creation it reads the material number and id passed by the caller and fetches that number's
 * BluePrintDTO list through PurGetBlueprintSupport. It adds one documententry row per DTO and
 * resolves the creator and measure unit through database lookups. On the OK button it turns each
 * selected grid row into a DocumentSaveMessage tagged with the caller's rowIndex, returns the list
 * to the parent and closes. Each handler catches exceptions, logs them and shows a retry tip.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;
import kd.scm.pur.common.blueprintshare.po.DocumentSaveMessage;
import kd.scm.pur.common.blueprintshare.support.PurGetBlueprintSupport;

/**
 * @className: PurGetDocument
 * @description: 获取蓝图其他文档
 */
public class PurGetDocument extends AbstractFormPlugin {

    /**
     * 日志对象
     */
    private final static Log log = LogFactory.getLog(PurGetDocument.class);

    /**
     * 蓝图接口服务
     */
    private final PurGetBlueprintSupport purGetBlueprintSupport = new PurGetBlueprintSupport();

    @Override
    public void registerListener(EventObject e) {
        try {
            // If registering the listener fails, the error is logged and shown as a tip, and the
            // OK button then gets no click handling.
            this.addClickListeners("btnok");
        }
        catch (Exception exception) {
            log.error(exception);
            this.getView().showTipNotification(ResManager
                    .loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin",
                            new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control source = (Control) evt.getSource();
            String key = source.getKey();
            // Only the OK button is handled; clicks on other controls return at once.
            if (!key.equals("btnok")) {
                return;
            }
            EntryGrid entryGrid = this.getControl("documententry");
            // Selected indexes come from the grid and are used directly as indexes into the entry
            // collection, so they must match row order. With no selection the loop adds nothing,
            // yet an empty list is still returned and the dialog closed.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entry = this.getModel().getEntryEntity("documententry");
            // An empty entry returns without closing, which leaves the dialog open.
            if (entry == null || entry.isEmpty()) {
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter()
                    .getCustomParams();
            // rowIndex is copied unchanged onto every message and is null if the caller did not
            // pass it.
            Integer index = (Integer) customParams.get("rowIndex");
            List<DocumentSaveMessage> documentSaveMessages = new ArrayList<>(selectRows.length);
            for (final int selectRow : selectRows) {
                DynamicObject row = entry.get(selectRow);
                String documentName = row.getString("documentname");
                String id = row.getString("id");
                DocumentSaveMessage documentSaveMessage = new DocumentSaveMessage();
                documentSaveMessage.setId(id);
                documentSaveMessage.setDocumentName(documentName);
                documentSaveMessage.setIndex(index);
                documentSaveMessages.add(documentSaveMessage);
            }
            this.getView().returnDataToParent(documentSaveMessages);
            this.getView().close();
        }
        catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(ResManager
                    .loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin",
                            new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            Map<String, Object> customParams = this.getView().getFormShowParameter()
                    .getCustomParams();
            Object materielNumberObj = customParams.get("materiel.number");
            Object materielIdObj = customParams.get("materiel.id");
            // If either value is missing, the entry stays empty and no message is shown. The
            // number selects the blueprints and the id fills the material field of each row.
            if (materielNumberObj == null || materielIdObj == null) {
                return;
            }
            String materielNumber = (String) materielNumberObj;
            // The support is queried with a one-element set. The returned map is keyed by material
            // number, so the list is read back with that same number.
            Map<String, List<BluePrintDTO>> bluePrintMap = this.purGetBlueprintSupport
                    .getBluePrintDTOS(Collections.singleton(materielNumber));
            if (bluePrintMap == null || bluePrintMap.isEmpty()) {
                return;
            }
            List<BluePrintDTO> bluePrintDTOS = bluePrintMap.get(materielNumber);
            if (bluePrintDTOS == null || bluePrintDTOS.isEmpty()) {
                return;
            }
            // Rows are appended to the data entity directly. Plain values are set on the row
            // object, while material, creator and unit below go through the model.
            DynamicObjectCollection documentEntry = this.getModel().getDataEntity()
                    .getDynamicObjectCollection("documententry");
            // The loop index i doubles as the entry row index for setValue. It lines up with the
            // new row only while documententry held no rows before the loop, as on a new form.
            for (int i = 0; i < bluePrintDTOS.size(); i++) {
                BluePrintDTO bluePrintDTO = bluePrintDTOS.get(i);
                DynamicObject entryRow = documentEntry.addNew();
                entryRow.set("id", bluePrintDTO.getFileId());
                entryRow.set("icon", bluePrintDTO.getIcon());
                entryRow.set("documentnumber", bluePrintDTO.getDocumentNumber());
                entryRow.set("documentname", bluePrintDTO.getDocumentName());
                entryRow.set("createdate", bluePrintDTO.getCreateDate());
                entryRow.set("modifydate", bluePrintDTO.getModifyDate());
                entryRow.set("version", bluePrintDTO.getVersion());
                entryRow.set("filesize", bluePrintDTO.getFileSize());
                entryRow.set("drawingno", bluePrintDTO.getDrawingNo());
                entryRow.set("specifications", bluePrintDTO.getSpecifications());
                entryRow.set("materialquality", bluePrintDTO.getMaterialQuality());
                entryRow.set("colour", bluePrintDTO.getColour());
                entryRow.set("quantity", bluePrintDTO.getQuantity());

                //物料
                this.getModel().setValue("materiel", materielIdObj, i);
                //创建人
                String creatorName = bluePrintDTO.getCreatorName();
                String creatorNumber = bluePrintDTO.getCreatorNumber();
                // The creator must match the DTO on both name and number; with no match the field
                // stays empty. This lookup and the unit lookup each run one query per DTO.
                DynamicObject creatorObj = QueryServiceHelper
                        .queryOne("bos_user", "id", new QFilter[] {
                                new QFilter("name", "=", creatorName)
                                        .and("number", "=", creatorNumber) });
                if (creatorObj != null) {
                    this.getModel().setValue("creator", creatorObj.getLong("id"), i);
                }
                //计量单位
                String unitNumber = bluePrintDTO.getUnit();
                // The unit is matched on number alone and written under the upper-case key "UNIT".
                DynamicObject unitObj = QueryServiceHelper
                        .queryOne("bd_measureunits", "id", new QFilter[] {
                                new QFilter("number", "=", unitNumber) });
                if (unitObj != null) {
                    this.getModel().setValue("UNIT", unitObj.getLong("id"), i);
                }

            }

        }
        catch (Exception exception) {
            // A failure stops the loop, and rows already added stay in the entry. The exception is
            // logged and its text is passed as the {0} argument of the tip.
            log.error("获取其他文档出错：" + exception);
            this.getView().showTipNotification(ResManager
                    .loadKDString("服务出错，请重试，错误信息：{0}", "PurBluePrintPlugin_4",
                            "scm-pur-formplugin", new Object[] { exception }));
        }

    }
}
