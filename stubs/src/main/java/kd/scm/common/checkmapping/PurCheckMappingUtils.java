// Stand-in for the maker's shared library: reads bill metadata for the check-bill mapping forms.
package kd.scm.common.checkmapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class PurCheckMappingUtils {
    public static FormMetadata getFormMetaData(String entityNumber) {
        return FormMetadata.load(entityNumber);
    }

    public static List<String> getProQtyOrPriceEntitykey(FormMetadata formMeta) {
        List<String> keys = new ArrayList<>();
        for (DynamicProperty prop : allFields(formMeta.getEntityType())) {
            if ("decimal".equals(prop.getKind())) {
                keys.add(prop.getName());
            }
        }
        return keys;
    }

    public static Map<String, List<ControlAp<?>>> getProEntitykey(FormMetadata formMeta, String entryKey) {
        Map<String, List<ControlAp<?>>> controls = new LinkedHashMap<>();
        DynamicObjectType entryType = formMeta.getEntityType().getEntryType(entryKey);
        if (entryType != null) {
            for (DynamicProperty prop : fields(entryType)) {
                controls.put(prop.getName(), Collections.<ControlAp<?>>singletonList(
                        new ControlAp<Object>(prop.getName(), prop.getKind(), new LocaleString(prop.getCaption()))));
            }
        }
        return controls;
    }

    public static void getProItemMap(Map<String, List<ControlAp<?>>> controls,
            List<PurCheckMappingFieldProp> out, List<String> excludeKeys, boolean flag, boolean isTarget) {
        for (List<ControlAp<?>> group : controls.values()) {
            for (ControlAp<?> control : group) {
                if (!excludeKeys.contains(control.getKey())) {
                    out.add(new PurCheckMappingFieldProp(control.getKey(), control.getName().getLocaleValue(), isTarget));
                }
            }
        }
    }

    public static List<PurCheckMappingFieldProp> getPurCheckMappingFieldProps(List<String> keys, boolean onlyKeys,
            boolean isTarget) {
        Map<String, DynamicProperty> props = new LinkedHashMap<>();
        for (DynamicProperty prop : allFields(FormMetadata.load("pur_handcheck").getEntityType())) {
            props.putIfAbsent(prop.getName(), prop);
        }
        List<PurCheckMappingFieldProp> result = new ArrayList<>();
        if (onlyKeys) {
            for (String key : keys) {
                DynamicProperty prop = props.get(key);
                result.add(new PurCheckMappingFieldProp(key, prop == null ? key : prop.getCaption(), isTarget));
            }
        } else {
            for (DynamicProperty prop : props.values()) {
                if (!keys.contains(prop.getName())) {
                    result.add(new PurCheckMappingFieldProp(prop.getName(), prop.getCaption(), isTarget));
                }
            }
        }
        return result;
    }

    public static List<PurCheckMappingFieldProp> getEntityAp(FormMetadata formMeta) {
        List<PurCheckMappingFieldProp> result = new ArrayList<>();
        for (DynamicProperty prop : formMeta.getEntityType().getProperties()) {
            if ("entry".equals(prop.getKind())) {
                result.add(new PurCheckMappingFieldProp(prop.getName(), prop.getCaption(), false));
            }
        }
        return result.isEmpty() ? null : result;
    }

    public static void getBillProkey(FormMetadata formMeta, List<PurCheckMappingFieldProp> out, boolean isTarget) {
        for (DynamicProperty prop : fields(formMeta.getEntityType())) {
            out.add(new PurCheckMappingFieldProp(prop.getName(), prop.getCaption(), isTarget));
        }
    }

    public static void showForm(AbstractFormPlugin plugin, IFormView view, IPageCache cache, String sourceEntityNumber,
            String entryKey, int row) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("botp_crcondition");
        param.setCloseCallBack(new CloseCallBack(plugin, entryKey + "_formula_callback"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    private static List<DynamicProperty> fields(DynamicObjectType type) {
        List<DynamicProperty> result = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (!"entry".equals(prop.getKind()) && !"id".equals(prop.getKind()) && !"seq".equals(name)
                    && !(name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null)) {
                result.add(prop);
            }
        }
        return result;
    }

    private static List<DynamicProperty> allFields(DynamicObjectType type) {
        List<DynamicProperty> result = fields(type);
        for (DynamicProperty prop : type.getProperties()) {
            if ("entry".equals(prop.getKind())) {
                result.addAll(fields(type.getEntryType(prop.getName())));
            }
        }
        return result;
    }
}
