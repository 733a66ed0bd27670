// Stand-in for the host platform's form metadata, read from metadata/<key>.json on the classpath.
package kd.bos.metadata.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new HashMap<>();

    private final String key;
    private final MainEntityType entityType;
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<Map<String, Object>> rules = new ArrayList<>();

    private FormMetadata(String formId, JSONObject json) {
        key = formId;
        entityType = new MainEntityType(key, new LocaleString(json.getString("name")));
        fillType(entityType, json, false);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(entryKey);
                EntityType rowType = new EntityType(entryKey);
                fillType(rowType, entry, true);
                entityType.addProperty(new EntryProp(entryKey, rowType));
            }
        }
        JSONObject ctrls = json.getJSONObject("controls");
        if (ctrls != null) {
            for (String k : ctrls.keySet()) {
                controls.put(k, ctrls.getString(k));
            }
        }
        addStrings(json.getJSONArray("plugins"), plugins);
        addStrings(json.getJSONArray("listPlugins"), listPlugins);
        JSONArray ruleArray = json.getJSONArray("rules");
        if (ruleArray != null) {
            for (int i = 0; i < ruleArray.size(); i++) {
                rules.add(ruleArray.getJSONObject(i));
            }
        }
    }

    private static void addStrings(JSONArray array, List<String> out) {
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                out.add(array.getString(i));
            }
        }
    }

    private static void fillType(DynamicObjectType type, JSONObject json, boolean entry) {
        type.addProperty(new DynamicProperty("id", "id", null, null));
        if (entry) {
            type.addProperty(new DynamicProperty("seq", "integer", null, null));
        }
        JSONObject fields = json.getJSONObject("fields");
        JSONObject captions = json.getJSONObject("captions");
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            String spec = fields.getString(name);
            String caption = captions == null ? null : captions.getString(name);
            int colon = spec.indexOf(':');
            String kind = colon < 0 ? spec : spec.substring(0, colon);
            String arg = colon < 0 ? null : spec.substring(colon + 1);
            if ("basedata".equals(kind)) {
                type.addProperty(new BasedataProp(name, caption, arg));
                type.addProperty(new DynamicProperty(name + "_id", "long", caption, null));
            } else {
                type.addProperty(new DynamicProperty(name, kind, caption, arg));
            }
        }
    }

    public static synchronized FormMetadata load(String formId) {
        if (!CACHE.containsKey(formId)) {
            CACHE.put(formId, read(formId));
        }
        return CACHE.get(formId);
    }

    private static FormMetadata read(String formId) {
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return new FormMetadata(formId, JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + formId, e);
        }
    }

    public String getKey() {
        return key;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<Map<String, Object>> getRules() {
        return rules;
    }
}
