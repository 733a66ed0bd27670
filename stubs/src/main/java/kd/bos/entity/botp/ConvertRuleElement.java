// Stand-in for the host platform's conversion rule, built from a rule of the source entity's metadata.
package kd.bos.entity.botp;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private final String id;
    private final LocaleString name;
    private final boolean enabled;
    private final boolean defRule;

    public ConvertRuleElement(Map<String, Object> rule) {
        this.id = String.valueOf(rule.get("id"));
        this.name = new LocaleString((String) rule.get("name"));
        this.enabled = !Boolean.FALSE.equals(rule.get("enabled"));
        this.defRule = Boolean.TRUE.equals(rule.get("default"));
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }
}
