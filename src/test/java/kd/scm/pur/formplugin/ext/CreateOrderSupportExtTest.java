/*
 * Checks the order-creation extension and the supplier contact helper. One test reads the
 * extension property map from CreateOrderSupportExt and checks its key order and its values. The
 * others open a pur_order model and call PurSupplierContacterUtil.supplierChange with a supplier
 * whose bizpartner has or lacks admin users. They then read the bizpartner and contacter fields
 * back. Records are saved with the store helper imported from PurCoreBillEditPluginTest.
 */
package kd.scm.pur.formplugin.ext;

import static kd.scm.pur.formplugin.PurCoreBillEditPluginTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.host.FormHost;
import kd.bos.orm.DataStore;
import kd.scm.pur.formplugin.util.PurSupplierContacterUtil;
import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;

public class CreateOrderSupportExtTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }


    @Test
    public void extensionPropertiesMapEachKeyToItselfInOrder() {
        ICreateOrderSupport support = new CreateOrderSupportExt();

        Map<String, String> extPro = support.assembleExtPro();

        // The keys are copied into a list to check their order, so the map must iterate in
        // insertion order.
        assertEquals(Arrays.asList("person", "loccurr", "jdorderid", "note", "kdtest_testboolean", "kdtest_testnumber",
            "kdtest_testdate", "kdtest_testint", "kdtest_teststring", "kdtest_teststrings", "kdtest_testobject"),
            new ArrayList<>(extPro.keySet()));
        // Every value equals its own key.
        assertEquals(new ArrayList<>(extPro.keySet()), new ArrayList<>(extPro.values()));
    }

    @Test
    public void supplierChangeSetsPartnerAndFirstEnabledAdminUser() {
        DynamicObject partner = store("bd_bizpartner", "number", "BP1");
        DynamicObject disabled = store("bos_user", "number", "U1");
        DynamicObject admin = store("bos_user", "number", "U2");
        // The partner's first admin user is disabled, so the helper must skip it and choose U2.
        store("pbd_supuser", "bizpartner", partner, "user", disabled, "isadmin", true, "enable", false);
        store("pbd_supuser", "bizpartner", partner, "user", admin, "isadmin", true, "enable", true);
        DynamicObject supplier = store("bd_supplier", "number", "S1", "bizpartner", partner);
        IDataModel model = FormHost.open("pur_order").getModel();

        PurSupplierContacterUtil.supplierChange(model, supplier);

        // The order's bizpartner is taken from the supplier's bizpartner.
        assertEquals(partner.getPkValue(), ((DynamicObject) model.getValue("bizpartner")).getPkValue());
        assertEquals("U2", ((DynamicObject) model.getValue("contacter")).getString("number"));
    }

    @Test
    public void supplierChangeClearsContactWhenPartnerHasNoAdminUser() {
        DynamicObject user = store("bos_user", "number", "U1");
        // The partner has no pbd_supuser records at all.
        DynamicObject supplier = store("bd_supplier", "number", "S1", "bizpartner", store("bd_bizpartner", "number", "BP1"));
        IDataModel model = FormHost.open("pur_order").getModel();
        // A contact set beforehand must be removed, not kept, when no admin user is found.
        model.setValue("contacter", user);

        PurSupplierContacterUtil.supplierChange(model, supplier);

        assertNull(model.getValue("contacter"));
    }
}
