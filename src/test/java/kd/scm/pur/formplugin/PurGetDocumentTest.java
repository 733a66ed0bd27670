/*
 * Tests the document picker, which lists PLM documents for the material number it is opened with.
 * It returns the selected rows as DocumentSaveMessage objects tagged with the caller's row index.
 * Records are saved through the shared save helper, which returns their keys.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.PurLogisticsInfoQueryPluginTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.scm.pur.common.blueprintshare.po.DocumentSaveMessage;

public class PurGetDocumentTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void fillsPlmDocumentsAndReturnsTheChosenOnes() {
        long material = save("bd_material", "number", "M1", "name", "Bolt");
        long creator = save("bos_user", "number", "E01", "name", "Ann");
        long unit = save("bd_measureunits", "number", "pcs");
        // Only this document's creator number E01 and unit pcs match stored records. The second
        // names E99 and kg, which have no records, so those fields stay empty.
        long docA = save("plm_document", "materialnumber", "M1", "name", "bolt.dwg", "version", "A",
            "creatorname", "Ann", "creatornumber", "E01", "unit", "pcs", "quantity", "2");
        save("plm_document", "materialnumber", "M1", "name", "bolt-b.dwg", "version", "B",
            "creatorname", "Ann", "creatornumber", "E99", "unit", "kg");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_get_document");
        param.setCustomParam("materiel.number", "M1");
        param.setCustomParam("materiel.id", material);
        param.setCustomParam("rowIndex", 3);
        HostView view = FormHost.open(param);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("documententry");
        assertEquals(2, rows.size());
        // Rows come newest first; creator is null because no user E99 exists.
        assertEquals("bolt-b.dwg", rows.get(0).getString("documentname"));
        assertNull(rows.get(0).getDynamicObject("creator"));
        DynamicObject older = rows.get(1);
        assertEquals(material, older.getLong("materiel.id"));
        assertEquals(creator, older.getLong("creator.id"));
        // The quantity string "2" is converted to a BigDecimal.
        assertEquals(unit, older.getLong("UNIT.id"));
        assertEquals(0, older.getBigDecimal("quantity").compareTo(new java.math.BigDecimal(2)));

        view.selectRows("documententry", 1);
        view.click("btnok");
        List<DocumentSaveMessage> returned = (List<DocumentSaveMessage>) view.getReturnedData();
        assertEquals(1, returned.size());
        assertEquals(String.valueOf(docA), returned.get(0).getId());
        assertEquals("bolt.dwg", returned.get(0).getDocumentName());
        // The id comes back as a string, and the rowIndex 3 passed in is echoed as the index.
        assertEquals(3, (int) returned.get(0).getIndex());
        assertTrue(view.isClosed());
    }
}
