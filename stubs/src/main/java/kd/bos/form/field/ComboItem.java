// Stand-in for the host platform's drop-down item.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String value;

    public ComboItem() {
    }

    /**
     * The caption is dropped here and in setCaption; the platform's ComboItem keeps it.
     */
    public ComboItem(LocaleString caption, String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
