// Stand-in for the host platform's main entity type (a bill or base data entity).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private final LocaleString displayName;

    public MainEntityType(String name, LocaleString displayName) {
        super(name);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
