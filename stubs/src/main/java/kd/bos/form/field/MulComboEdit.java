// Stand-in for the host platform's multi-select drop-down field editor.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulComboEdit extends ComboEdit {
    public MulComboEdit(String key, IFormView view) {
        super(key, view);
    }
}
