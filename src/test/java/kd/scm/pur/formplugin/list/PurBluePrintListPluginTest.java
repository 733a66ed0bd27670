/*
 * Drives the pur_blueprint_share list through its get, update and OK actions. The get button opens
 * a blank child form for the selected tree group. The update button opens the selected shares with
 * the newest document version, and OK in the child writes that version back. setUp clears the
 * store and opens a fresh list for each test, and child forms are read through getLastChild.
 * Records are saved with the save helper from PurLogisticsInfoQueryPluginTest, which returns raw
 * primary keys.
 */
package kd.scm.pur.formplugin.list;

import static kd.scm.pur.formplugin.PurLogisticsInfoQueryPluginTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurBluePrintListPluginTest {
    /**
     * List view reopened for every test, so selections and messages do not carry over.
     */
    private HostView list;

    @Before
    public void setUp() {
        DataStore.clear();
        list = FormHost.openList("pur_blueprint_share");
    }

    @Test
    public void getOpensBlankFormUnderTheCurrentGroup() {
        // The clicked tree node becomes the group passed to the child.
        list.clickTreeNode("treeview", "G1");
        list.clickItem("getblueprint");
        HostView child = list.getLastChild();
        Map<String, Object> params = child.getFormShowParameter().getCustomParams();
        assertEquals("get", params.get("getType"));
        assertEquals("G1", params.get("group"));
        // The get form opens with ten blank rows to fill.
        assertEquals(10, child.getModel().getEntryRowCount("getblueprintentry"));
        // Closing the child makes the list run its refresh operation.
        child.closeForm();
        assertTrue(list.getInvokedOperations().contains("refresh"));
    }

    @Test
    public void updateOpensSelectedSharesAndOkUpdatesThem() {
        long org = save("bos_org", "number", "O1");
        // The share's createorg matches the current org set here.
        RequestContext.setOrgId(org);
        long bolt = save("bd_material", "number", "M1", "name", "Bolt");
        // There are two documents for the same material number, and version B is offered as the
        // update over the share's current A.
        save("plm_document", "materialnumber", "M1", "name", "bolt.dwg", "version", "A");
        save("plm_document", "materialnumber", "M1", "name", "bolt-b.dwg", "version", "B");
        long share = save("pur_blueprint_share", "createorg", org, "materiel", bolt, "version", "A");

        list.setSelectedListRows(share);
        list.clickItem("updateblueprint");
        HostView child = list.getLastChild();
        assertEquals(1, child.getModel().getEntryRowCount("getblueprintentry"));
        assertEquals(share, ((Number) child.getModel().getValue("sourceid", 0)).longValue());
        assertEquals("B", child.getModel().getValue("version", 0));
        // Updated rows lock materiel and hide newentry, so a share's material cannot be swapped
        // and no rows can be added.
        assertFalse(child.isEnabled("materiel", 0));
        assertFalse(child.isVisible("newentry"));

        child.selectRows("getblueprintentry", 0);
        child.click("btnok");
        // The message lists each updated material by name, each followed by a newline.
        assertEquals(Collections.singletonList("message: Bolt\n"), child.getMessages());
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(share, "pur_blueprint_share");
        assertEquals("B", updated.getString("version"));
        assertTrue(updated.getBoolean("islatestversion"));
    }

    @Test
    public void updateOfMoreThan1000Refused() {
        // 1001 keys, one above the limit, so the button refuses with a tip.
        Object[] pks = new Object[1001];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = (long) i + 1;
        }
        list.setSelectedListRows(pks);
        list.clickItem("updateblueprint");
        assertTrue(list.getMessages().contains("tip: 一次最多允许执行 1,000 条数据。"));
    }
}
