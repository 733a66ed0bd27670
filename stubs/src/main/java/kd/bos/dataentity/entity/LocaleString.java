// Stand-in for the host platform's multi-language text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString {
    public static final String CURRENT_LOCALE = "zh_CN";
    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String text) {
        items.put(CURRENT_LOCALE, text);
    }

    public String getLocaleValue() {
        String v = items.get(CURRENT_LOCALE);
        return v != null || items.isEmpty() ? v : items.values().iterator().next();
    }

    public String getItem(String locale) {
        String v = items.get(locale);
        return v != null ? v : getLocaleValue();
    }

    public void setItem(String locale, String text) {
        items.put(locale, text);
    }

    public Map<String, String> getItems() {
        return items;
    }

    public LocaleString copy() {
        LocaleString c = new LocaleString();
        c.items.putAll(items);
        return c;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
