/*
 * Checks the pur_blueprint_share form. A supplier chosen on a supplier entry row fills in its
 * business partner, the partner's enabled admin user as contact, and that user's number as phone,
 * and the contact picker is limited to that partner. Clearing the supplier empties those cells and
 * cancels the picker. The latest-version flag comes from comparing the entered version with the
 * PLM documents for the material's number.
 */
package kd.scm.pur.formplugin;

import static kd.scm.pur.formplugin.PurLogisticsInfoQueryPluginTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class PurBluePrintPluginTest {
    private HostView view;

    @Before
    public void setUp() {
        DataStore.clear();
        view = FormHost.open("pur_blueprint_share");
        view.getModel().createNewEntryRow("supplierentry");
    }

    @Test
    public void supplierChangeSetsPartnerDefaultContactAndPhone() {
        long partner = save("bd_bizpartner", "number", "BP1");
        long disabled = save("bos_user", "number", "13800000001");
        long admin = save("bos_user", "number", "13800000002");
        // Both users are admins of the partner; the disabled one is passed over, so contact and
        // phone come from the enabled one.
        save("pbd_supuser", "bizpartner", partner, "user", disabled, "isadmin", true, "enable", false);
        save("pbd_supuser", "bizpartner", partner, "user", admin, "isadmin", true, "enable", true);
        long supplier = save("bd_supplier", "number", "S1", "bizpartner", partner);

        view.setValue("supplier", supplier, 0);
        assertEquals(partner, ((DynamicObject) view.getModel().getValue("bizpartner", 0)).getPkValue());
        assertEquals(admin, ((DynamicObject) view.getModel().getValue("contact", 0)).getPkValue());
        assertEquals("13800000002", view.getModel().getValue("phonenumber", 0));

        BeforeF7SelectEvent f7 = view.openF7("contact", 0);
        // The contact picker gets a single custom filter: bizpartner equal to the partner's pk.
        QFilter filter = f7.getCustomQFilters().get(0);
        assertEquals("bizpartner=" + partner, filter.getProperty() + filter.getCP() + filter.getValue());

        view.setValue("supplier", null, 0);
        assertNull(view.getModel().getValue("contact", 0));
        assertNull(view.getModel().getValue("bizpartner", 0));
        assertTrue(view.openF7("contact", 0).isCancel());
    }

    @Test
    public void latestVersionFollowsThePlm() {
        long material = save("bd_material", "number", "M1", "name", "Bolt");
        // Documents for M1 at versions A and B; with the org and version set before the material,
        // the flag is true for B and false once the version changes to A.
        save("plm_document", "materialnumber", "M1", "name", "bolt.dwg", "version", "A");
        save("plm_document", "materialnumber", "M1", "name", "bolt-b.dwg", "version", "B");
        view.setValue("createorg", save("bos_org", "number", "O1"));
        view.setValue("version", "B");
        view.setValue("materiel", material);
        assertTrue((Boolean) view.getModel().getValue("islatestversion"));

        view.setValue("version", "A");
        assertFalse((Boolean) view.getModel().getValue("islatestversion"));
    }
}
