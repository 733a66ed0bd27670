/*
 * Tests shared purchase-bill behaviour on the pur_order form. It covers per-row amount and tax
 * recalculation, a supplier filling business partner and contact, a material filling its unit, log
 * forms opened for the saved bill, status tab activation after audit, and price precision sent to
 * the client. store saves a record of any entity from alternating field names and values, and is
 * public static so other tests can reuse it.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurCoreBillEditPluginTest {

    private HostView view;
    private IDataModel model;

    @Before
    public void setUp() {
        DataStore.clear();
        view = FormHost.open("pur_order");
        model = view.getModel();
    }

    public static DynamicObject store(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values must come as name-value pairs: names at even indexes, each followed by its value.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    public void rowIsRecalculatedAndSupplierAndMaterialFillTheirFields() {
        model.createNewEntryRow("materialentry");
        view.setValue("taxrate", new BigDecimal(13), 0);
        view.setValue("price", BigDecimal.TEN, 0);
        // 3 × 10 gives amount 30; adding 13% tax gives 33.9.
        view.setValue("qty", new BigDecimal(3), 0);
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) model.getValue("amount", 0)));
        assertEquals(0, new BigDecimal("33.9").compareTo((BigDecimal) model.getValue("taxamount", 0)));

        DynamicObject partner = store("bd_bizpartner", "number", "BP1");
        DynamicObject user = store("bos_user", "number", "U1");
        // Links partner and user through an enabled admin supplier user. Setting a supplier whose
        // bizpartner is that partner then fills the bill's bizpartner and its contacter with that
        // user.
        store("pbd_supuser", "bizpartner", partner.getPkValue(), "user", user.getPkValue(), "isadmin", true,
            "enable", true);
        view.setValue("supplier", store("bd_supplier", "bizpartner", partner.getPkValue()).getPkValue());
        assertEquals(partner.getPkValue(), model.getDataEntity().getDynamicObject("bizpartner").getPkValue());
        assertEquals(user.getPkValue(), model.getDataEntity().getDynamicObject("contacter").getPkValue());

        DynamicObject unit = store("bd_measureunits", "number", "pcs");
        // The material's base unit is copied into the row's unit.
        view.setValue("material", store("bd_material", "baseunit", unit.getPkValue()).getPkValue(), 0);
        assertEquals(unit.getPkValue(), ((DynamicObject) model.getValue("unit", 0)).getPkValue());
    }

    @Test
    public void logFormsOpenWithThisBill() {
        // Saving first gives the bill a primary key. The log form receives the entity key and a
        // one-element pkidcoll, and the log query receives isFromSupplier false.
        view.doOperation("save");
        view.clickItem("bar_loginput");
        FormShowParameter log = view.getShownForms().get(0);
        assertEquals("scp_loginfo", log.getFormId());
        assertEquals("pur_order", log.getCustomParam("ENTRY_KEY"));
        assertArrayEquals(new Object[] {model.getDataEntity().getPkValue()}, (Object[]) log.getCustomParam("pkidcoll"));
        view.clickItem("sendlogquery");
        FormShowParameter query = view.getShownForms().get(1);
        assertEquals("pur_logquery", query.getFormId());
        assertEquals(Boolean.FALSE, query.getCustomParam("isFromSupplier"));
    }

    @Test
    public void statusTabIsActivatedAfterAuditAndPricePrecisionIsSet() {
        assertEquals("tab", view.getActiveTab("status_tabap"));
        ((Tab) view.getControl("status_tabap")).activeTab("othertab");
        view.doOperation("audit");
        assertEquals("tab", view.getActiveTab("status_tabap"));

        PurCoreBillEditPlugin plugin = (PurCoreBillEditPlugin) view.getPlugins().get(0);
        // Precision 2 comes from the currency, while a null currency falls back to 4. Each call is
        // recorded as a client method invocation whose third element holds field, "sc" and scale.
        plugin.setDiscountRateScale(store("bd_currency", "priceprecision", 2), "materialentry", "price");
        plugin.setDiscountRateScale(null, "materialentry", "taxprice");
        assertArrayEquals(new Object[] {"price", "sc", 2}, (Object[]) view.getClientViewProxy().getInvokedMethods().get(0)[2]);
        assertArrayEquals(new Object[] {"taxprice", "sc", 4}, (Object[]) view.getClientViewProxy().getInvokedMethods().get(1)[2]);
    }
}
