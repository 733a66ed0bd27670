/*
 * Checks the pbd_common_botp rule picker opened with source and target entity parameters. It lists
 * the enabled conversion rules as combo items with the default preselected and shows the source
 * entity's display name. On btnok it closes, returning the source, target and chosen rule. With no
 * rule only a placeholder item is listed and btnok is refused; without parameters the form only
 * shows a message.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;

public class PurCQBotpListPluginTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Passes both entity parameters only when source is non-null, so a null source opens the form
     * with neither.
     */
    private static HostView openPicker(String source, String target) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pbd_common_botp");
        if (source != null) {
            param.setCustomParam("sourceentity", source);
            param.setCustomParam("targetentity", target);
        }
        return FormHost.open(param);
    }

    /**
     * Collects combo item values in display order, which the string comparisons depend on.
     */
    private static List<String> itemValues(HostView view) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : view.<ComboEdit>getControl("botpdata").getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void listsEnabledRulesWithDefaultAndReturnsTheChoice() {
        HostView view = openPicker("order", "receive");
        // 1003 is disabled and left out; the default rule 1001 is preselected.
        assertEquals("[1001, 1002]", itemValues(view).toString());
        assertEquals("1001", view.getModel().getValue("botpdata"));
        assertEquals("Purchase order (receive and inbound service)", view.getModel().getValue("sourceentity"));

        view.setValue("botpdata", "1002");
        view.click("btnok");
        assertTrue(view.isClosed());
        Map<?, ?> returned = (Map<?, ?>) view.getReturnedData();
        assertEquals("order", returned.get("sourceentity"));
        assertEquals("receive", returned.get("targetentity"));
        assertEquals("1002", returned.get("botpdata"));
    }

    @Test
    public void placeholderWhenNoRuleCannotBeConfirmed() {
        HostView view = openPicker("receive", "inware");
        // For receive to inware only the placeholder value 500 is listed, and confirming leaves
        // the form open with a message.
        assertEquals("[500]", itemValues(view).toString());
        view.click("btnok");
        assertFalse(view.isClosed());
        assertEquals("message: 无可用转换规则，不能点击确认。", view.getMessages().get(0));
    }

    @Test
    public void missingParametersOnlyGiveAMessage() {
        HostView view = openPicker(null, null);
        assertEquals("[message: parmam error]", view.getMessages().toString());
        assertTrue(view.<ComboEdit>getControl("botpdata").getComboItems() == null
                || view.<ComboEdit>getControl("botpdata").getComboItems().isEmpty());
    }
}
