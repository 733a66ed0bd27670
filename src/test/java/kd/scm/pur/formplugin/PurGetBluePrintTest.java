/*
 * Tests the blueprint fetch dialog, which looks up PLM documents for chosen materials and on OK
 * creates blueprint share records for the current org. setUp clears the store, saves an org and
 * makes it the request org, and saves the materials Bolt and Nut plus two documents, versions A
 * and B, for Bolt only. open passes getType "get" and an optional group. Messages are checked by
 * exact text, so their wording is part of what is tested.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.PurLogisticsInfoQueryPluginTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurGetBluePrintTest {
    private long org;
    private long bolt;
    private long nut;
    private long docB;

    @Before
    public void setUp() {
        DataStore.clear();
        org = save("bos_org", "number", "O1");
        // Share records take their createorg from this request org.
        RequestContext.setOrgId(org);
        bolt = save("bd_material", "number", "M1", "name", "Bolt");
        nut = save("bd_material", "number", "M2", "name", "Nut");
        save("plm_document", "materialnumber", "M1", "name", "bolt.dwg", "version", "A");
        docB = save("plm_document", "materialnumber", "M1", "name", "bolt-b.dwg", "version", "B");
    }

    private static HostView open(String group) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_get_blueprint");
        param.setCustomParam("getType", "get");
        param.setCustomParam("group", group);
        return FormHost.open(param);
    }

    @Test
    public void materialFetchesBlueprintAndOkCreatesShare() {
        HostView view = open("G1");
        // The dialog starts with ten empty rows.
        assertEquals(10, view.getModel().getEntryRowCount("getblueprintentry"));
        view.setValue("materiel", bolt, 0);
        // The newer document, version B, is chosen, and documentids holds its key as a string.
        assertEquals("B", view.getModel().getValue("version", 0));
        assertEquals(String.valueOf(docB), view.getModel().getValue("documentids", 0));

        // Rows 0 and 1 are selected, but only row 0 has a material; the message naming only Bolt
        // shows the empty row is skipped.
        view.selectRows("getblueprintentry", 0, 1);
        view.click("btnok");
        assertEquals(Collections.singletonList("message: Bolt\n"), view.getMessages());
        assertTrue(view.isClosed());
        DynamicObject share = BusinessDataServiceHelper.load("pur_blueprint_share", "id", null)[0];
        assertEquals(org, share.getLong("createorg.id"));
        assertEquals("B", share.getString("version"));
        assertEquals("bolt-b.dwg", share.getString("documentname"));
        assertEquals("G1", share.getString("group"));
        assertTrue(share.getBoolean("islatestversion"));
    }

    @Test
    public void materialWithoutBlueprintOrClearedEmptiesTheRow() {
        HostView view = open(null);
        view.setValue("materiel", bolt, 0);
        // Switching to Nut, which has no document, clears version and ids; clearing a row's
        // material empties its document name and ids.
        view.setValue("materiel", nut, 0);
        assertNull(view.getModel().getValue("version", 0));
        assertNull(view.getModel().getValue("documentids", 0));
        view.setValue("materiel", bolt, 1);
        view.setValue("materiel", null, 1);
        assertNull(view.getModel().getValue("documentname", 1));
        assertNull(view.getModel().getValue("documentids", 1));
    }

    @Test
    public void okRefusesNoSelectionDuplicatesAndMissingDocuments() {
        HostView view = open(null);
        // Three OK clicks each fail in turn: no selection, the same material on two selected rows,
        // and Nut without a document. The dialog stays open throughout.
        view.click("btnok");
        view.setValue("materiel", bolt, 0);
        view.setValue("materiel", bolt, 1);
        view.selectRows("getblueprintentry", 0, 1);
        view.click("btnok");
        view.setValue("materiel", nut, 2);
        view.selectRows("getblueprintentry", 0, 2);
        view.click("btnok");
        assertEquals("tip: 请选择要执行的数据。", view.getMessages().get(0));
        assertEquals("tip: 物料： “Bolt” 存在重复数据，请修改。", view.getMessages().get(1));
        assertEquals("tip: 物料： ”Nut“ 在星空plm系统中未查询到有效数据。", view.getMessages().get(2));
        assertFalse(view.isClosed());
    }

    @Test
    public void taskReportsMaterialAlreadySharedAndPickerExcludesIt() {
        // An existing share for Bolt in this org makes the material picker exclude Bolt's id with
        // a "not in" filter. OK then reports the share and creates no second record.
        save("pur_blueprint_share", "createorg", org, "materiel", bolt, "version", "A");
        HostView view = open(null);
        QFilter filter = view.openF7("materiel", 0).getCustomQFilters().get(0);
        assertEquals("idnot in[" + bolt + "]", filter.getProperty() + filter.getCP() + filter.getValue());

        view.setValue("materiel", bolt, 0);
        view.selectRows("getblueprintentry", 0);
        view.click("btnok");
        assertEquals("message: Bolt，本组织已共享该物料的蓝图。\n", view.getMessages().get(0));
        assertEquals(1, BusinessDataServiceHelper.load("pur_blueprint_share", "id", null).length);
    }

    @Test
    public void documentLinkFillsTheRowWithTheChosenDocuments() {
        HostView view = open(null);
        // The link on a row without a material only gives a tip. With Bolt set, the picker's two
        // selected documents are joined with " , ", newest first. The second id is docB - 1
        // because version A was saved just before version B.
        view.clickHyperLink("documentname", 2);
        assertEquals("tip: 请选择物料编码。", view.getMessages().get(0));

        view.setValue("materiel", bolt, 2);
        view.clickHyperLink("documentname", 2);
        HostView picker = view.getLastChild();
        picker.selectRows("documententry", 0, 1);
        picker.click("btnok");
        assertEquals("bolt-b.dwg , bolt.dwg", view.getModel().getValue("documentname", 2));
        assertEquals(docB + " , " + (docB - 1), view.getModel().getValue("documentids", 2));
    }

    @Test
    public void updateOfARemovedShareIsReported() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_get_blueprint");
        // Update mode names share id 1, which was never stored, so OK reports that the share no
        // longer exists.
        param.setCustomParam("getType", "update");
        param.setCustomParam("blueprintmateriel",
            JSON.parseArray("[{\"id\":1,\"materielId\":" + bolt + ",\"materielNumber\":\"M1\"}]"));
        HostView view = FormHost.open(param);
        view.selectRows("getblueprintentry", 0);
        view.click("btnok");
        assertEquals("message: Bolt，蓝图共享单已不存在。\n", view.getMessages().get(0));
    }
}
