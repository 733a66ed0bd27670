// Stand-in for the host platform's multi-language text (one text, read in every locale).
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
