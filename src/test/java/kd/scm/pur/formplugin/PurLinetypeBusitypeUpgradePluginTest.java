/*
 * Drives the pur_upgrade form headlessly and checks what each upgrade button writes into saved
 * purchase bills, reading the results back from the in-memory store. Each test clears the store,
 * builds base data with newObj and store, and clicks one or more buttons through click or an
 * opened view. It then reloads the bills with reload and compares their fields and the view's
 * messages. The business-type and line-type buttons act only when an enabled scm_apiconfig record
 * numbered CQ exists, which cqConfig creates. The discount, check-price, org and invoice buttons
 * run without it.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurLinetypeBusitypeUpgradePluginTest {

    @Before
    public void setUp() {
        // Clearing the shared in-memory store keeps records saved by one test from being picked up
        // as defaults or bills by the next.
        DataStore.clear();
    }

    /**
     * Builds an unsaved object from alternating name and value arguments. Values must come in
     * pairs with a String name at every even index, and an odd count fails on the missing value.
     */
    static DynamicObject newObj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Saves the object and returns the same instance, so callers can read its primary key after
     * the save.
     */
    static DynamicObject store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Loads a fresh copy by primary key and by the object's own entity name, so assertions see
     * what the upgrade stored rather than the in-memory instance.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Enables the configuration that the business-type and line-type buttons check before touching
     * any bill.
     */
    private static void cqConfig() {
        store(newObj("scm_apiconfig", "number", "CQ", "enable", true));
    }

    /**
     * Opens a new form instance for each call, so the messages in the returned view belong to that
     * single click.
     */
    private static HostView click(String key) {
        HostView view = FormHost.open("pur_upgrade");
        view.click(key);
        return view;
    }

    @Test
    public void orderUpgradeFillsBusinessTypeAndLineTypes() {
        cqConfig();
        // The default business type points at the first of these two line types, which becomes the
        // fallback for rows left empty.
        DynamicObject standard = store(newObj("bd_linetype", "number", "010"));
        DynamicObject service = store(newObj("bd_linetype", "number", "020"));
        DynamicObject bizType = store(newObj("bd_biztype", "number", "110", "isdefault", true, "linetype", standard));
        DynamicObject order = newObj("pur_order", "billno", "PO-1");
        // The first row has no line type and must be filled; the second already carries one and
        // must keep it.
        order.getDynamicObjectCollection("materialentry").addNew();
        order.getDynamicObjectCollection("materialentry").addNew().set("linetype", service);
        store(order);

        HostView view = click("purorderupgarde");

        DynamicObject saved = reload(order);
        assertEquals(bizType.getPkValue(), saved.getDynamicObject("businesstype").getPkValue());
        assertEquals(standard.getPkValue(), saved.getDynamicObjectCollection("materialentry").get(0).getDynamicObject("linetype").getPkValue());
        assertEquals(service.getPkValue(), saved.getDynamicObjectCollection("materialentry").get(1).getDynamicObject("linetype").getPkValue());
        // Exactly one success message is expected, so any extra notice or tip fails the test.
        assertEquals(Collections.singletonList("success: 旧数据升级完毕。"), view.getMessages());
    }

    @Test
    public void eachDocumentButtonUpgradesItsOwnBills() {
        cqConfig();
        Object bizType = store(newObj("bd_biztype", "number", "110", "isdefault", true)).getPkValue();
        // Button keys are built as pur + key + upgarde and entities as pur_ + key, except invioce,
        // whose bill is saved as pur_invoice.
        for (String key : Arrays.asList("receipt", "instock", "return", "check", "invioce")) {
            DynamicObject bill = store(newObj(key.equals("invioce") ? "pur_invoice" : "pur_" + key, "billno", key));
            click("pur" + key + "upgarde");
            // The key is passed as the assertion message, so a failure names the button that did
            // not fill the business type.
            assertEquals(key, bizType, reload(bill).getDynamicObject("businesstype").getPkValue());
        }
    }

    @Test
    public void documentUpgradesNeedTheCQConfig() {
        // A default business type exists, so the only thing missing is the CQ configuration.
        store(newObj("bd_biztype", "number", "110", "isdefault", true));
        DynamicObject order = store(newObj("pur_order", "billno", "PO-1"));

        HostView view = click("purorderupgarde");

        assertEquals(Collections.singletonList("tip: 只升级星瀚，EAS和星空不升级。"), view.getMessages());
        // Without the configuration the bill is left without a business type.
        assertNull(reload(order).getDynamicObject("businesstype"));
    }

    @Test
    public void missingDefaultsAreReported() {
        cqConfig();
        DynamicObject ret = newObj("pur_return", "billno", "RT-1");
        ret.getDynamicObjectCollection("materialentry").addNew();
        store(ret);

        // With no default business type the button only reports a tip and leaves the return
        // unchanged.
        assertEquals(Collections.singletonList("tip: 未设置默认业务类型，无法升级。"), click("purreturnupgarde").getMessages());

        // This default business type has no line type, so the second click fills the header but
        // lists RT-1, whose entry row still has no line type.
        DynamicObject bizType = store(newObj("bd_biztype", "number", "110", "isdefault", true));
        assertEquals(Collections.singletonList("tip: 以下单据的业务类型未设置默认行类型：RT-1"), click("purreturnupgarde").getMessages());
        assertEquals(bizType.getPkValue(), reload(ret).getDynamicObject("businesstype").getPkValue());
    }

    @Test
    public void dataUpgradesRunWithoutTheCQConfig() {
        DynamicObject order = newObj("pur_order", "billno", "PO-1");
        // Only the first order row has a dctrate. The upgrade marks that row A and writes the
        // literal string NULL into the row without one.
        order.getDynamicObjectCollection("materialentry").addNew().set("dctrate", new BigDecimal("5"));
        order.getDynamicObjectCollection("materialentry").addNew();
        store(order);
        DynamicObject check = newObj("pur_check", "billno", "CK-1");
        DynamicObject checkRow = check.getDynamicObjectCollection("materialentry").addNew();
        // Worked values: actcheckprice is expected as actcheckamount / qty = 10 / 4 = 2.5, and
        // actchecktaxamount as qty * actchecktaxprice = 4 * 3 = 12. The discounttype B already set
        // on the row is kept.
        checkRow.set("qty", new BigDecimal("4"));
        checkRow.set("actcheckamount", new BigDecimal("10"));
        checkRow.set("actchecktaxprice", new BigDecimal("3"));
        checkRow.set("discounttype", "B");
        store(check);
        DynamicObject org = store(newObj("bos_org", "number", "ORG1"));
        // The receipt has an org but no purorg, and the org upgrade copies the org into purorg.
        DynamicObject receipt = store(newObj("pur_receipt", "billno", "RC-1", "org", org));
        DynamicObject invoice = newObj("pur_invoice", "billno", "IV-1");
        // The invoice row refers to the check row only by its id. The upgrade resolves that id to
        // the check bill and copies CK-1 into checkno.
        invoice.getDynamicObjectCollection("entryentity1").addNew().set("checkentryid", checkRow.getPkValue());
        store(invoice);

        HostView view = FormHost.open("pur_upgrade");
        // All five buttons are clicked on one view, so its message list collects one entry per
        // click.
        for (String key : Arrays.asList("discounttypeupgarde", "actcheckupgarde", "purstockorgupgarde", "purinvchecknoupgarde", "purinvinvoiceupgarde")) {
            view.click(key);
        }

        assertEquals(Collections.nCopies(5, "success: 旧数据升级完毕。"), view.getMessages());
        DynamicObject savedOrder = reload(order);
        assertEquals("A", savedOrder.getDynamicObjectCollection("materialentry").get(0).getString("discounttype"));
        assertEquals("NULL", savedOrder.getDynamicObjectCollection("materialentry").get(1).getString("discounttype"));
        DynamicObject savedRow = reload(check).getDynamicObjectCollection("materialentry").get(0);
        assertEquals("B", savedRow.getString("discounttype"));
        // compareTo is used because BigDecimal equals also compares scale, under which 2.5 and
        // 2.50 differ.
        assertEquals(0, new BigDecimal("2.5").compareTo(savedRow.getBigDecimal("actcheckprice")));
        assertEquals(0, new BigDecimal("12").compareTo(savedRow.getBigDecimal("actchecktaxamount")));
        assertEquals(org.getPkValue(), reload(receipt).getDynamicObject("purorg").getPkValue());
        DynamicObject savedInvoice = reload(invoice);
        assertEquals("CK-1", savedInvoice.getDynamicObjectCollection("entryentity1").get(0).getString("checkno"));
        // The same run is expected to set the invoice header's invtype to 7.
        assertEquals("7", savedInvoice.getString("invtype"));
    }
}
