/*
 * Drives the check-bill mapping form through a host view to check three things: its preset mapping
 * rows, how choosing a source bill fills the entry choice and the field pickers, and the list
 * operation that opens the group configuration. Each test starts from a cleared data store and a
 * freshly opened form, so no saved source bill carries over between tests. The helpers save a
 * bos_entityobject record under a given number and set it as the source bill. They also play out a
 * picker round trip: select a row, click a field, return data from the child view and close it.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurCheckBillMappingPluginTest {

    private HostView view;
    private IDataModel model;

    @Before
    public void setUp() {
        // Wipes every saved record so a source bill saved by one test cannot be found by the next.
        DataStore.clear();
        view = FormHost.open("pur_check_mapping");
        model = view.getModel();
    }

    private void chooseOrderAsSource() {
        chooseSource("pur_order");
    }

    private void chooseSource(String number) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The source bill is set by the primary key of the record just saved; the form then
        // derives sourceentrykey from that bill.
        view.setValue("sourcebill", bill.getPkValue());
    }

    /** Clicks the field on the row, answers the picker or editor that opens with the data and closes it. */
    private HostView pick(String field, int row, Object data) {
        // Selecting first makes the click act on this row of colsmap, which the asserts on row
        // values afterwards depend on.
        view.selectRows("colsmap", row);
        view.click(field);
        HostView child = view.getLastChild();
        child.returnDataToParent(data);
        child.close();
        return child;
    }

    /**
     * Echoes back the $row custom parameter the picker was opened with, next to the chosen key, so
     * the parent can write the choice into the row the picker came from.
     */
    private static Map<String, Object> picked(String key, HostView picker) {
        Map<String, Object> data = new HashMap<>();
        data.put("key", key);
        data.put("$row", picker.getFormShowParameter().getCustomParam("$row"));
        return data;
    }

    @Test
    public void newMappingHasUndeletablePresetRows() {
        // A new mapping holds 51 preset rows, indexes 0 to 50; deleting indexes 3 and 50 is
        // refused, and the message names them one-based as 4,51.
        assertEquals(51, model.getEntryRowCount("colsmap"));
        assertTrue((Boolean) model.getValue("ispresit", 50));
        assertFalse(view.deleteRows("colsmap", 3, 50));
        assertEquals(51, model.getEntryRowCount("colsmap"));
        assertTrue(view.getMessages().get(0).contains("4,51"));
    }

    @Test
    public void sourceBillFillsEntryChoicesAndPickersWriteTheRow() {
        // Before any source bill is chosen, clicking the source field gives one message instead of
        // opening a picker.
        view.click("sourcebillcolno");
        assertEquals(1, view.getMessages().size());
        chooseOrderAsSource();
        assertEquals("materialentry", model.getValue("sourceentrykey"));
        ComboEdit entries = view.getControl("sourceentrykey");
        assertEquals("materialentry", entries.getComboItems().get(0).getValue());

        view.selectRows("colsmap", 2);
        view.click("targetobjcolno");
        HostView picker = view.getLastChild();
        assertEquals("pbd_select_prop", picker.getFormShowParameter().getFormId());
        String nodes = picker.getFormShowParameter().getCustomParam("treenodes");
        // The quotes make the match exact, so a key that merely starts with qty2 cannot satisfy
        // the check; the target tree offers qty2 but not qty3.
        assertTrue(nodes.contains("\"qty2\"") && !nodes.contains("\"qty3\""));
        picker.returnDataToParent(picked("qty2", picker));
        picker.close();
        assertEquals("qty2", model.getValue("targetobjcol", 2));
        // Picking a target column clears the preset flag on row 2, which is what lets row 2 be
        // deleted at the end of the test.
        assertFalse((Boolean) model.getValue("ispresit", 2));

        view.selectRows("colsmap", 2);
        view.click("sourcebillcolno");
        picker = view.getLastChild();
        picker.returnDataToParent(picked("qty", picker));
        picker.close();
        assertEquals("qty", model.getValue("sourcebillcol", 2));

        CRCondition condition = new CRCondition();
        condition.setExpression("qty > 0");
        condition.setExprDesc("Quantity above zero");
        String json = SerializationUtils.toJsonString(condition);
        // The condition travels as JSON: the row shows only its description, while the header
        // formula_tag keeps the full JSON string.
        HostView editor = pick("formuladesc", 2, json);
        assertEquals("botp_crcondition", editor.getFormShowParameter().getFormId());
        assertEquals("Quantity above zero", model.getValue("formuladesc", 2));
        assertEquals(json, model.getValue("formula_tag"));

        // Clearing the column number also clears the source field; choosing the source bill again
        // then wipes the row's formula description.
        view.setValue("sourcebillcolno", null, 2);
        assertNull(model.getValue("sourcebillcol", 2));
        chooseOrderAsSource();
        assertNull(model.getValue("formuladesc", 2));
        assertTrue(view.deleteRows("colsmap", 2));
    }

    @Test
    public void anotherSourceBillTakesItsOwnEntryAndFields() {
        chooseOrderAsSource();
        chooseSource("pur_invoice");
        // A second source bill replaces the entry key with its own, and its field tree no longer
        // offers the first bill's qty.
        assertEquals("entryentity1", model.getValue("sourceentrykey"));
        view.selectRows("colsmap", 2);
        view.click("sourcebillcolno");
        String nodes = view.getLastChild().getFormShowParameter().getCustomParam("treenodes");
        assertTrue(nodes.contains("\"checkno\"") && !nodes.contains("\"qty\""));
    }

    @Test
    public void groupRuleConfigOperationOpensGroupConfig() {
        // Opens the list view of the mapping entity, where the groupruleconfig item leads to
        // pur_check_groupconfig.
        HostView list = FormHost.openList("pur_check_mapping");
        list.clickItem("groupruleconfig");
        assertEquals("pur_check_groupconfig", list.getLastChild().getFormShowParameter().getFormId());
    }
}
