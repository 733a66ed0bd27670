/*
 * Runs as a background task over the rows of pur_get_blueprint. For each row with a material, it
 * either loads the share the row came from ("update") or, for any other getType, builds a new
 * share after checking that the org has none for that material. Version, document name and
 * document ids are copied from the row, the latest-version flag comes from PurBluePrintBizHelper,
 * and all shares are saved in one call at the end. The outcome for each material is returned as
 * JSON task data.
 */
package kd.scm.pur.common.blueprintshare.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;
import kd.scm.pur.common.constant.PurBlueprintShareConstant;

/**
 * 保存蓝图后台任务: creates a blueprint share per selected row ("get") or updates the share the row
 * came from ("update"). The result maps each material name to an empty text when it was saved,
 * or to the reason it was not.
 */
public class SaveBluePrintTask extends AbstractTask {

    /**
     * Saves the rows of pur_get_blueprint.
     *
     * @param requestContext 上下文
     * @param params         pur_get_blueprint: the rows; getType: get or update; group: the tree node
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Unchecked cast. A missing key gives null, and the rows.size() call below then throws
        // NullPointerException.
        List<DynamicObject> rows = (List<DynamicObject>) params.get("pur_get_blueprint");
        String getType = (String) params.get("getType");
        String group = (String) params.get("group");
        long orgId = requestContext.getOrgId();
        // Entries follow row order, but the keys are material names, so when two rows share a name
        // only the last outcome is kept.
        Map<String, String> result = new LinkedHashMap<>(rows.size());
        List<DynamicObject> shares = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long materielId = row.getLong("materiel.id");
            // 未选择物料的行不处理
            if (materielId == 0) {
                continue;
            }
            DynamicObject share;
            // Any getType other than exactly "update", including null, takes the create path.
            if ("update".equals(getType)) {
                share = BusinessDataServiceHelper.loadSingle(row.getLong("sourceid"),
                    PurBlueprintShareConstant.PUR_BLUEPRINT_SHARE);
                if (share == null) {
                    result.put(row.getString("materiel.name"), ResManager.loadKDString("蓝图共享单已不存在",
                        "SaveBluePrintTask_0", "scm-pur-common"));
                    continue;
                }
            } else {
                // The filter joins org and material with and, so a share of the same material in
                // another org does not block this one.
                QFilter filter = new QFilter("createorg", "=", orgId).and(new QFilter("materiel", "=", materielId));
                if (QueryServiceHelper.exists(PurBlueprintShareConstant.PUR_BLUEPRINT_SHARE, filter.toArray())) {
                    result.put(row.getString("materiel.name"), ResManager.loadKDString("本组织已共享该物料的蓝图",
                        "SaveBluePrintTask_1", "scm-pur-common"));
                    continue;
                }
                share = BusinessDataServiceHelper.newDynamicObject(PurBlueprintShareConstant.PUR_BLUEPRINT_SHARE);
                share.set("createorg", orgId);
                share.set("materiel", materielId);
                share.set("group", group);
            }
            String version = row.getString("version");
            share.set("version", version);
            share.set("documentname", row.getString("documentname"));
            share.set("documentids", row.getString("documentids"));
            share.set("islatestversion", PurBluePrintBizHelper.isLatestVersion(version,
                share.getLong("createorg.id"), materielId));
            shares.add(share);
            result.put(row.getString("materiel.name"), "");
        }
        // One save for all collected shares, after the loop. Rows that were skipped or rejected
        // above add nothing to it.
        SaveServiceHelper.save(shares.toArray(new DynamicObject[0]));
        // 任务结果：{物料名称: 结果}
        this.setTaskData(JSON.toJSONString(result));
    }
}
