// Stand-in for the maker's shared library: mall order helpers (version parameter, push and audit of order entries).
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MalOrderUtil {
    public static boolean getDefaultMalVersion() {
        return "true".equals(ParamUtil.getParam("mal", "defaultmalversion"));
    }

    public static List<DynamicObject> doAutoPushAndAudit(String srcEntity, String targetEntity, String entryKey,
            List<Object> entryIds, String selectFields, boolean audit, Map<String, String> customParams) {
        List<ListSelectedRow> selected = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(srcEntity, selectFields,
                new QFilter[] {new QFilter(entryKey + ".id", "in", entryIds)})) {
            ListSelectedRow selectedRow = new ListSelectedRow(row.getLong("id"));
            selectedRow.setEntryEntityKey(entryKey);
            selectedRow.setEntryPrimaryKeyValue(row.getLong(entryKey + ".id"));
            selected.add(selectedRow);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setSelectedRows(selected);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
        if (!pushResult.isSuccess()) {
            return new ArrayList<>();
        }
        List<DynamicObject> targets = pushResult.loadTargetDataObjects(
                BusinessDataServiceHelper::loadRefence, EntityMetadataCache.getDataEntityType(targetEntity));
        Map<String, Object> realNum = JSON.parseObject(customParams.get("realNum"));
        for (DynamicObject target : targets) {
            if (target.getString("billno") == null) {
                target.set("billno", ApiUtil.newBillNo(targetEntity));
            }
            if (target.get("createtime") == null) {
                target.set("createtime", TimeServiceHelper.now());
            }
            for (DynamicObject row : target.getDynamicObjectCollection("materialentry")) {
                Object qty = realNum.get(row.getString("poentryid"));
                if (qty != null) {
                    row.set("qty", new BigDecimal(qty.toString()));
                }
            }
            // Saved before the next bill is numbered, so that each bill gets its own number.
            SaveServiceHelper.save(new DynamicObject[] {target});
        }
        DynamicObject[] objs = targets.toArray(new DynamicObject[0]);
        for (String operation : audit ? new String[] {"save", "submit", "audit"} : new String[] {"save"}) {
            OperationResult result = OperationServiceHelper.executeOperate(operation, targetEntity, objs,
                    OperateOption.create());
            if (!result.isSuccess()) {
                return new ArrayList<>();
            }
        }
        return targets;
    }
}
