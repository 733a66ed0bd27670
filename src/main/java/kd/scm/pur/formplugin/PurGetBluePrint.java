/*
 * A form plugin for a grid of materials and their blueprint documents. It opens either with ten
 * blank rows ("get" mode) or filled from a material list passed in ("update" mode), in which case
 * the materials are locked. Choosing materials looks up their blueprints through
 * PurGetBlueprintSupport and fills version, document name and file ids for each row. A row
 * hyperlink opens pur_get_document, whose return overwrites that row's documents. The OK button
 * checks the selected rows, then dispatches SaveBluePrintTask as a realtime job, whose close
 * callback reports a result for each material and closes this view.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;
import kd.scm.pur.common.blueprintshare.po.BluePrintMateriel;
import kd.scm.pur.common.blueprintshare.po.DocumentSaveMessage;
import kd.scm.pur.common.blueprintshare.support.PurGetBlueprintSupport;
import kd.scm.pur.common.blueprintshare.task.SaveBluePrintTask;
import kd.scm.pur.common.blueprintshare.task.SaveBluePrintTaskClick;
import kd.scm.pur.common.constant.PurBlueprintShareConstant;

import org.apache.commons.lang.StringUtils;

/**
 * 获取蓝图
 */
public class PurGetBluePrint extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(PurGetBluePrint.class);

    /**
     * Shared application cache for "scm"; this class only removes the current user's blueprint-map
     * key from it, in beforeClosed.
     */
    private static final IAppCache cache = AppCache.get("scm");

    /**
     * One helper per plugin instance; getBluePrintDTOS maps each material number to a list of
     * blueprint DTOs, and this class only ever reads the first element of a list.
     */
    private final PurGetBlueprintSupport purGetBlueprintSupport = new PurGetBlueprintSupport();

    @Override
    public void afterCreateNewData(EventObject e) {

        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // The "getType" custom parameter chooses the mode; any other value, including null,
            // creates no rows at all.
            String type = (String) customParams.get("getType");
            // 获取蓝图
            if ("get".equals(type)) {
                this.getModel().batchCreateNewEntryRow("getblueprintentry", 10);
            }
            // 蓝图维护
            else if ("update".equals(type)) {
                // Update mode builds its rows from the "blueprintmateriel" parameter instead of
                // creating blank ones.
                this.openUpdateView(customParams);
            }
        } catch (Exception exception) {
            // Errors are logged and shown as a tip rather than rethrown, so the form still opens,
            // possibly with a partly filled grid.
            log.error("kd.scm.pur.formplugin.PurGetBluePrint.afterCreateNewData" + " 出错：" + exception.getMessage());
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试，错误信息：{0}", "PurBluePrintPlugin_4", "scm-pur-formplugin",
                    exception.getMessage()));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            String type = (String) customParams.get("getType");

            // 维护模式下隐藏新增/删除行并锁定物料
            if ("update".equals(type)) {
                // In maintenance the row set is fixed: the add/delete buttons and the label are
                // hidden, and each existing row's material cell is disabled. The rows already
                // exist because afterCreateNewData runs before data binding.
                getView().setVisible(false, "newentry");
                getView().setVisible(false, "deleteentry");
                getView().setVisible(false, "labelap");
                int rowCount = getModel().getEntryRowCount("getblueprintentry");
                for (int i = 0; i < rowCount; i++) {
                    getView().setEnable(false, i, "materiel");
                }
            }
        } catch (Exception exception) {
            log.error("afterBindData：" + exception);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    /**
     * 打开维护界面
     *
     * @param customParams 参数
     */
    private void openUpdateView(Map<String, Object> customParams) throws Exception {
        // The parameter is read as a fastjson JSONArray and each element is converted into a
        // BluePrintMateriel carrying the material id, the number and the existing record id.
        JSONArray param = (JSONArray) customParams.get("blueprintmateriel");
        List<BluePrintMateriel> bluePrintMateriels = param.toJavaList(BluePrintMateriel.class);
        if (bluePrintMateriels == null || bluePrintMateriels.isEmpty()) {
            return;
        }
        // Element i is written to row i, which holds only because update mode adds no other rows
        // before this loop appends one row per element.
        for (int i = 0; i < bluePrintMateriels.size(); i++) {
            BluePrintMateriel bluePrintMateriel = bluePrintMateriels.get(i);
            Long materielId = bluePrintMateriel.getMaterielId();
            String materielNumber = bluePrintMateriel.getMaterielNumber();
            Long id = bluePrintMateriel.getId();
            this.getModel().createNewEntryRow("getblueprintentry");
            this.getModel().setValue("materiel", materielId, i);

            // Each material gets its own support lookup, so n materials cost n lookups, unlike the
            // single batched lookup in propertyChanged.
            Set<String> materielNumberSet = new HashSet<>(0);
            materielNumberSet.add(materielNumber);
            Map<String, List<BluePrintDTO>> bluePrintMap = purGetBlueprintSupport.getBluePrintDTOS(materielNumberSet);
            List<BluePrintDTO> bluePrintDTOS = bluePrintMap.get(materielNumber);

            // A material without a blueprint keeps only its material value; sourceid is also left
            // unset for that row.
            if (bluePrintDTOS == null || bluePrintDTOS.isEmpty()) {
                continue;
            }
            BluePrintDTO bluePrintDTO = bluePrintDTOS.get(0);
            this.getModel().setValue("version", bluePrintDTO.getVersion(), i);
            this.getModel().setValue("documentname", bluePrintDTO.getDocumentName(), i);
            this.getModel().setValue("documentids", bluePrintDTO.getFileId(), i);
            // sourceid carries the existing record's id, linking the row back to the record being
            // maintained.
            this.getModel().setValue("sourceid", id, i);
        }
    }

    /**
     * 获取选中的单据
     *
     * @return 获取选中的单据
     */
    private List<DynamicObject> getSelectBluePrint() {
        // 选中数据
        List<DynamicObject> getBluePrints = new ArrayList<>(16);
        // Returns the entry objects at the grid's selected indexes, in selection order; with no
        // selection the list is empty.
        EntryGrid entryGrid = this.getControl("getblueprintentry");
        int[] selectRowsIndex = entryGrid.getSelectRows();
        if (selectRowsIndex.length == 0) {
            return getBluePrints;
        }
        DynamicObjectCollection entry =
            this.getModel().getEntryEntity("getblueprintentry");
        for (int rowsIndex : selectRowsIndex) {
            DynamicObject getBluePrint = entry.get(rowsIndex);
            getBluePrints.add(getBluePrint);
        }

        return getBluePrints;
    }

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Hooks the material F7 filter, the grid hyperlink and the OK button click; the
            // handlers below depend on these registrations.
            BasedataEdit materiel = this.getControl("materiel");
            EntryGrid entryGrid = this.getControl("getblueprintentry");
            materiel.addBeforeF7SelectListener(this);
            entryGrid.addHyperClickListener(this);
            addClickListeners("btnok");
        } catch (Exception exception) {
            log.error(exception);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        try {
            // 点击行索引
            int rowIndex = event.getRowIndex();
            // 页面行
            DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("getblueprintentry");
            // The row is read from the model at the clicked index; material fields come through
            // the base-data reference ("materiel.number", "materiel.id").
            DynamicObject row = entryEntity.get(rowIndex);
            String materielNumber = row.getString("materiel.number");
            Long materielId = row.getLong("materiel.id");

            // 物料编码为空
            if (StringUtils.isEmpty(materielNumber)) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择物料编码。", "PurGetBluePrint_0", "scm-pur-formplugin"));
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("pur_get_document");
            formShowParameter.setCustomParam("materiel.number", materielNumber);
            formShowParameter.setCustomParam("materiel.id", materielId);
            // The row index travels to the child form; closedCallBack later takes the row to
            // update from the index in the returned messages.
            formShowParameter.setCustomParam("rowIndex", rowIndex);
            // The callback action id is "btnok", the same text as the button key; closedCallBack
            // tells them apart by action id, not by source control.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btnok"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        } catch (Exception e) {
            log.error("hyperLinkClick：" + e);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        try {
            String actionId = event.getActionId();
            // 选中对象返回
            if (StringUtils.equals(actionId, "btnok")) {
                // 获取批量显示内容
                List<DocumentSaveMessage> documentSaveMessages = (List<DocumentSaveMessage>) event.getReturnData();
                if (documentSaveMessages == null || documentSaveMessages.isEmpty()) {
                    return;
                }

                // Only the first message's index is used, so every returned document is written to
                // that single row.
                int index = documentSaveMessages.get(0).getIndex();
                StringBuilder documentNames = new StringBuilder();
                StringBuilder ids = new StringBuilder();

                // Names and ids are joined with " , "; for example, documents A (id 1) and B (id
                // 2) give "A , B" and "1 , 2".
                for (DocumentSaveMessage documentSaveMessage : documentSaveMessages) {
                    String documentName = documentSaveMessage.getDocumentName();
                    String id = documentSaveMessage.getId();
                    if (documentNames.length() > 0) {
                        documentNames.append(" , ").append(documentName);
                    } else {
                        documentNames.append(documentName);
                    }
                    if (ids.length() > 0) {
                        ids.append(" , ").append(id);
                    } else {
                        ids.append(id);
                    }
                }
                // These overwrite the row's document name and ids; version is not touched here.
                this.getModel().setValue("documentname", documentNames.toString(), index);
                this.getModel().setValue("documentids", ids.toString(), index);
            }
            // 后台任务回调
            else if (StringUtils.equals(actionId, "ACTION_ID_SAVE_OR_UPDATE")) {
                this.taskCallBack(event.getReturnData());
                this.getView().close();
            }

        } catch (Exception e) {
            log.error("回调方法出错：" + e);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The key includes the current user id, so closing the form clears only this user's entry
        // in the shared cache.
        cache.remove("BLUEPRINT_MAP_CACHE_KEY_" + currentUserId);
    }

    @Override
    public boolean isSupportBatchPropChanged() {
        // Together with setBatchFirePropChanged in initialize, this lets a multi-row material
        // selection arrive as one propertyChanged whose change set holds several rows, so the
        // lookup can be batched.
        return true;
    }

    @Override
    public void initialize() {
        try {
            BasedataEdit edit = this.getView().getControl("materiel");
            edit.setBatchFirePropChanged(true);
        } catch (Exception e) {
            log.error("initialize：" + e);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String filedName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // 触发加载
        if ("materiel".equals(filedName)) {
            try {
                // 物料编码
                Set<String> materielNumbers = new HashSet<>(changeSet.length);
                // 物料编码以及对应的行索引
                Map<String, List<Integer>> materielNumberToIndex = new HashMap<>(changeSet.length);
                for (ChangeData changeData : changeSet) {
                    // 只处理前1000行
                    int rowIndex = changeData.getRowIndex();
                    // Row index 999 (the 1000th row) is still handled; from index 1000 on, changes
                    // are skipped entirely, including the clearing below.
                    if (rowIndex + 1 > 1000) {
                        continue;
                    }
                    // The row's old blueprint goes first, so a material without one leaves it empty.
                    this.getModel().setValue("version", null, rowIndex);
                    this.getModel().setValue("documentname", null, rowIndex);
                    this.getModel().setValue("documentids", null, rowIndex);
                    Object newValue = changeData.getNewValue();
                    // The new value is the selected material object, or null when the cell was
                    // cleared.
                    DynamicObject materiel = (DynamicObject) newValue;
                    // 物料被清空
                    if (materiel == null) {
                        continue;
                    }
                    String materielNumber = materiel.getString("number");

                    // 添加物料
                    materielNumbers.add(materielNumber);
                    // 存放物料对应的行信息
                    materielNumberToIndex.computeIfAbsent(materielNumber, key -> new ArrayList<>()).add(rowIndex);
                }
                if (materielNumbers.isEmpty()) {
                    return;
                }

                // 获取 蓝图信息
                Map<String, List<BluePrintDTO>> bluePrintMap =
                    purGetBlueprintSupport.getBluePrintDTOS(materielNumbers);
                // With no results, the rows changed above stay cleared.
                if (bluePrintMap == null || bluePrintMap.isEmpty()) {
                    return;
                }
                for (Map.Entry<String, List<Integer>> entry : materielNumberToIndex.entrySet()) {
                    // 物料编码
                    String materielNumber = entry.getKey();
                    List<BluePrintDTO> bluePrintDTOS = bluePrintMap.get(materielNumber);
                    if (bluePrintDTOS == null || bluePrintDTOS.isEmpty()) {
                        continue;
                    }

                    // Only the first blueprint of each material is used, and it is copied to every
                    // row holding that number.
                    BluePrintDTO bluePrintDTO = bluePrintDTOS.get(0);
                    String documentName = bluePrintDTO.getDocumentName();
                    String version = bluePrintDTO.getVersion();
                    String id = bluePrintDTO.getFileId();
                    // 行索引
                    for (Integer rowIndex : entry.getValue()) {
                        this.getModel().setValue("version", version, rowIndex);
                        this.getModel().setValue("documentname", documentName, rowIndex);
                        this.getModel().setValue("documentids", id, rowIndex);
                    }
                }

            } catch (Exception exception) {
                // The log line omits the exception, while the tip shows its message.
                log.error("点击物料编码获取星空plm图纸信息失败！");
                this.getView().showTipNotification(ResManager.loadKDString("服务出错，请重试，错误信息：{0}",
                    "PurBluePrintPlugin_4", "scm-pur-formplugin", exception.getMessage()));
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        try {
            // 字段名称
            String fieldName = event.getProperty().getName();

            // 物料过滤
            if (fieldName.equals("materiel")) {
                // The query field list comes from the constant helper; the "materiel" column is
                // read below as the material id.
                String param = PurBlueprintShareConstant.buildQueryParma("materiel");
                // 物料不允许重复
                long orgId = RequestContext.get().getOrgId();
                // Reads the blueprint-share records created by the current request organization.
                DynamicObjectCollection materiels = QueryServiceHelper.query("pur_blueprint_share", param,
                    new QFilter[] {new QFilter("createorg.id", "=", orgId)});

                Set<Long> materielIds =
                    materiels.stream().map(m -> m.getLong("materiel")).collect(Collectors.toSet());

                // Materials already shared in this organization are excluded, so the F7 offers
                // only materials that have no share record yet.
                event.getCustomQFilters().add(new QFilter("id", "not in", materielIds));
            }
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control source = (Control) evt.getSource();
            // 按钮点击事件
            if (!StringUtils.equalsIgnoreCase("btnok", source.getKey())) {
                return;
            }
            EntryGrid entryGrid = this.getControl("getblueprintentry");
            int[] selectRowsIndex = entryGrid.getSelectRows();
            if (selectRowsIndex.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "PurGetBluePrint_1", "scm-pur-formplugin"));
                return;
            }
            // 物料重复验证
            DynamicObjectCollection entry =
                this.getModel().getEntryEntity("getblueprintentry");
            // idSet finds repeated material ids among the selected rows; each StringBuilder
            // collects material names for one of the two error tips.
            Set<Long> idSet = new HashSet<>();
            StringBuilder duplicateMateriel = new StringBuilder();
            StringBuilder emptyIdsMaterielNames = new StringBuilder();
            // 重复数据
            Set<String> duplicateMaterielSet = new HashSet<>(0);
            // 提示内容超过1000字符后截断
            boolean isMax = false;
            for (int index : selectRowsIndex) {
                DynamicObject getBluePrint = entry.get(index);
                long materielId = getBluePrint.getLong("materiel.id");
                // Selected rows with no material (id 0) are skipped by both checks, yet
                // getSelectBluePrint still sends them to the task.
                if (materielId == 0) {
                    continue;
                }

                String materielName = getBluePrint.getString("materiel.name");
                String documentIds = getBluePrint.getString("documentids");
                // 图纸为空
                if (StringUtils.isBlank(documentIds)) {
                    if (emptyIdsMaterielNames.length() == 0) {
                        emptyIdsMaterielNames.append(materielName);
                    } else if (emptyIdsMaterielNames.length() >= 1000) {
                        if (!isMax) {
                            emptyIdsMaterielNames.append("......");
                            isMax = true;
                        } else {
                            continue;
                        }
                    } else {
                        emptyIdsMaterielNames.append(" , ").append(materielName);
                    }
                }

                // 校验重复
                if (!idSet.add(materielId)) {
                    // 避免重复添加重复数据
                    if (duplicateMaterielSet.add(materielName)) {
                        if (duplicateMateriel.length() == 0) {
                            duplicateMateriel.append(materielName);
                        } else {
                            duplicateMateriel.append(" , ").append(materielName);
                        }
                    }
                }
            }
            // Duplicates are reported before missing documents, and either one stops before any
            // task is started.
            if (duplicateMateriel.length() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("物料： “{0}” 存在重复数据，请修改。",
                    "PurGetBluePrint_2", "scm-pur-formplugin", duplicateMateriel.toString()));
                return;
            }

            if (emptyIdsMaterielNames.length() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("物料： ”{0}“ 在星空plm系统中未查询到有效数据。",
                    "PurGetBluePrint_3", "scm-pur-formplugin", emptyIdsMaterielNames.toString()));
                return;
            }
            this.publishSaveOrUpdateTask();
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(
                ResManager.loadKDString("服务出错，请重试。", "PurBluePrintPlugin_3", "scm-pur-formplugin"));
        }
    }

    /**
     * 启动保存蓝图后台任务
     */
    private void publishSaveOrUpdateTask() {
        // The selected entry objects themselves go into the job parameters, together with the mode
        // and group from this form's own custom parameters.
        List<DynamicObject> selectBluePrint = this.getSelectBluePrint();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String type = (String) customParams.get("getType");
        String groupId = (String) customParams.get("group");
        Map<String, Object> params = new HashMap<>();
        // 选中的数据
        params.put("pur_get_blueprint", selectBluePrint);
        // 操作类型：获取或者维护蓝图
        params.put("getType", type);
        // Marks the job as sent from this view.
        params.put("sender", "sender_view");
        params.put("group", groupId);

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("pur");
        jobInfo.setJobType(JobType.REALTIME);
        // A random id identifies each dispatched job.
        String taskId = UUID.randomUUID().toString();
        jobInfo.setId(taskId);
        // The task runs as the current user.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 设置任务类
        jobInfo.setTaskClassname(SaveBluePrintTask.class.getName());
        jobInfo.setParams(params);

        // closedCallBack matches this action id to route the progress form's result to
        // taskCallBack.
        CloseCallBack closeCallBack =
            new CloseCallBack(this, "ACTION_ID_SAVE_OR_UPDATE");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // 设置进度条弹框的标题
        String caption = ResManager.loadKDString("任务执行进度", "PurGetBluePrint_6", "scm-pur-formplugin");
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 需要将后台任务按钮展示
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName(SaveBluePrintTaskClick.class.getName());
        // Shows the progress form for the job, using this view as its parent.
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 任务回调
     *
     * @param returnData 任务返回参数
     */
    private void taskCallBack(Object returnData) {
        // Anything other than a map with a "taskinfo" entry is ignored without a message.
        if (returnData == null) {
            return;
        }
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (!result.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if (StringUtils.isNotBlank(taskInfoStr)) {
            // taskinfo is a JSON string, deserialized into TaskInfo with the platform serializer.
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // 任务完成
            if (taskInfo.isTaskEnd()) {

                // 返回数据 key value 物料 结果描述
                String data = taskInfo.getData();
                // The task data is a JSON object mapping each material to a result description.
                Map<String, String> map = JSON.parseObject(data, Map.class);

                StringBuilder message = new StringBuilder();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // For example, key "A" with a blank value gives the line "A", and key "B" with
                    // value "C" gives "B，C。", each followed by a newline.
                    if (StringUtils.isBlank(value)) {
                        message.append(key).append("\n");
                    } else {
                        message.append(key).append("，").append(value).append("。").append("\n");
                    }
                }
                // All results appear together in one message box before the view is closed in
                // closedCallBack.
                this.getView().showMessage(message.toString());
            }
        }
    }

}
