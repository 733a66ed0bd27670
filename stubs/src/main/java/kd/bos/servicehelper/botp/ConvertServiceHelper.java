// Stand-in for the host platform's bill conversion (BOTP push) service, driven by the rules in the source's metadata.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;

public class ConvertServiceHelper {
    @SuppressWarnings("unchecked")
    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        List<String> reports = new ArrayList<>();
        List<DynamicObject> targets = new ArrayList<>();
        Map<String, Object> rule = findRule(FormMetadata.load(source), target, args.getRuleId());
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(target);
        if (rule == null || targetType == null) {
            return new ConvertOperationResult(false, "No conversion rule from " + source + " to " + target, reports, targets);
        }
        Map<Long, List<Long>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Long> entryIds = selected.computeIfAbsent(Long.valueOf(row.getPrimaryKeyValue().toString()), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(Long.valueOf(row.getEntryPrimaryKeyValue().toString()));
            }
        }
        Map<String, Object> fields = (Map<String, Object>) rule.get("fields");
        String entry = (String) rule.get("entry");
        String targetEntry = (String) rule.get("targetEntry");
        // Each selected source bill gives its own target bill, while the platform's rules can
        // merge several sources into one target.
        for (Map.Entry<Long, List<Long>> sel : selected.entrySet()) {
            DynamicObject src = DataStore.get(source, sel.getKey());
            if (src == null) {
                reports.add("Source bill " + sel.getKey() + " of " + source + " not found");
                continue;
            }
            DynamicObject bill = new DynamicObject(targetType);
            bill.set("id", DataStore.newId());
            // Only plain field-to-field copies are done here, while platform conversion rules can
            // also apply formulas and filters.
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (targetEntry == null || !f.getKey().startsWith(targetEntry + ".")) {
                    bill.set(f.getKey(), src.get(f.getValue().toString()));
                }
            }
            if (entry != null && targetEntry != null) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(targetEntry);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(entry)) {
                    if (!sel.getValue().isEmpty() && !sel.getValue().contains((Long) srcRow.getPkValue())) {
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    for (Map.Entry<String, Object> f : fields.entrySet()) {
                        if (f.getKey().startsWith(targetEntry + ".")) {
                            String from = f.getValue().toString();
                            Object value = from.startsWith(entry + ".") ? srcRow.get(from.substring(entry.length() + 1)) : src.get(from);
                            row.set(f.getKey().substring(targetEntry.length() + 1), value);
                        }
                    }
                }
            }
            DataStore.link(source, sel.getKey(), target, (Long) bill.getPkValue());
            targets.add(bill);
        }
        return new ConvertOperationResult(!targets.isEmpty(), targets.isEmpty() ? "No target bill generated" : "", reports, targets);
    }

    private static Map<String, Object> findRule(FormMetadata meta, String target, String ruleId) {
        if (meta == null) {
            return null;
        }
        Map<String, Object> found = null;
        for (Map<String, Object> rule : meta.getRules()) {
            if (!target.equals(rule.get("target")) || Boolean.FALSE.equals(rule.get("enabled"))) {
                continue;
            }
            if (ruleId != null ? ruleId.equals(String.valueOf(rule.get("id"))) : found == null || Boolean.TRUE.equals(rule.get("default"))) {
                found = rule;
            }
        }
        return found;
    }
}
