/*
 * Tests the two JD invoice submitters, PurEcInvoiceHelper and PurEcInvoiceAllHelper, against an
 * in-memory DataStore. setUp stores a platform "2" admission with an access token and an invoicing
 * organisation. The helpers below build JD orders, purchase orders that reference them, and the
 * dataMap the submitters read. Each test calls invoiceSubmit and checks the order numbers it
 * returns as failed. It then reloads pbd_jdorder and pur_invoice to verify the written-back
 * invoice state, the mark id and the invoices created. The token test requires a token failure to
 * stop the submit before any order is updated.
 */
package kd.scm.pur.formplugin.util;

import static kd.scm.pur.formplugin.PurCoreBillEditPluginTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.jd.errorcode.JDAPIErrorCode;

public class PurEcInvoiceHelperTest {

    /** The rows the caller hands over in dataMap "data": one per JD child order to invoice. */
    private static final DynamicObjectType APPLY_ROW = new DynamicObjectType("jdinvoiceapply");

    static {
        // Property kinds decide how set converts values: invoiceamount is "decimal", so the text
        // amounts passed by dataMap are held as BigDecimal.
        APPLY_ROW.addProperty(new DynamicProperty("jdchildorderid", "text", null, null));
        APPLY_ROW.addProperty(new DynamicProperty("invtype", "text", null, null));
        APPLY_ROW.addProperty(new DynamicProperty("invoiceamount", "decimal", null, null));
        // invoiceorg is a bos_org reference, so setting it to a primary key loads that org from
        // the DataStore at set time; the org must be stored before dataMap builds rows, as setUp
        // does.
        APPLY_ROW.addProperty(new BasedataProp("invoiceorg", null, "bos_org"));
    }

    /**
     * Primary key of the bos_org row stored in setUp, used both as each purchase order's org and
     * as each apply row's invoicing org.
     */
    private Object org;

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext.setTenantId("t1");
        RequestContext.setUserId(7L);
        // The platform "2" admission supplies the access token the submitters need;
        // missingTokenStopsBeforeAnyWriteBack clears it to force the token failure.
        store("pmm_ecadmit", "tenantid", "t1", "platform", "2", "accesstoken", "tok", "invoiceorgcode", "801");
        org = store("bos_org", "number", "O1", "ftaxregnum", " 91330 ", "ffirmname", "Firm").getPkValue();
    }


    /** A JD order with its order amount, and a purchase order with one entry per given JD order. */
    private Object jdOrder(String number, String taxAmount) {
        return store("pbd_jdorder", "number", number, "taxamount", taxAmount).getPkValue();
    }

    /**
     * Saves one pur_order with one material entry per JD order key; passing the same key twice
     * gives two entries for one JD order, which the last test relies on.
     */
    private void purOrder(Object... jdOrders) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("org", org);
        for (Object jdOrder : jdOrders) {
            order.getDynamicObjectCollection("materialentry").addNew().set("jdorder", jdOrder);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    /**
     * Builds the dataMap the submitters read: the "data" collection of apply rows plus the
     * receiver's name, phone and address parts.
     */
    private Map<String, Object> dataMap(String[][] rows) {
        DynamicObjectCollection data = new DynamicObjectCollection(APPLY_ROW);
        for (String[] row : rows) {
            DynamicObject apply = data.addNew();
            apply.set("jdchildorderid", row[0]);
            apply.set("invtype", "2");
            // A row with no second element gets invoice amount "0"; the last test passes such rows
            // and supplies amounts through "amountmap" instead.
            apply.set("invoiceamount", row.length > 1 ? row[1] : "0");
            apply.set("invoiceorg", org);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("data", data);
        dataMap.put("revname", "Li");
        dataMap.put("revphone", "139");
        dataMap.put("wholeaddress", "W");
        dataMap.put("revaddress", "R");
        // The whole address, the address and this JD address number are expected joined with '&'
        // in the invoice's revaddress, giving "W&R&1_72_2799".
        dataMap.put("jdaddressnum", "1_72_2799");
        return dataMap;
    }

    private static DynamicObject jd(String number) {
        // Takes the first match and throws ArrayIndexOutOfBoundsException when no JD order has
        // that number, so call it only for orders the test stored.
        return BusinessDataServiceHelper.load("pbd_jdorder", "id", new QFilter[] {new QFilter("number", "=", number)})[0];
    }

    private static DynamicObject[] invoices() {
        // The id != 0 filter matches every saved invoice, so the length checks below count all
        // invoices the submit created.
        return BusinessDataServiceHelper.load("pur_invoice", "id", new QFilter[] {new QFilter("id", "!=", 0L)});
    }

    @Test
    public void helperAppliesPerOrderAndCreatesInvoicesForAcceptedOnes() {
        // A (100) and B (50) sit on one purchase order; the request asks 100 for A, 60 for B and
        // 10 for C, which has no stored JD order, and only A is expected to succeed.
        purOrder(jdOrder("A", "100"), jdOrder("B", "50"));
        List<String> failed = new PurEcInvoiceHelper().invoiceSubmit(
            dataMap(new String[][] {{"A", "100"}, {"B", "60"}, {"C", "10"}}));

        assertEquals(Arrays.asList("B", "C"), failed);
        // An accepted order gets invoice state "1" and a mark id ending in "-A", its own number; a
        // refused one gets state "2" and no mark id.
        assertEquals("1", jd("A").getString("invoicestate"));
        assertTrue(jd("A").getString("markid").endsWith("-A"));
        assertEquals("2", jd("B").getString("invoicestate"));
        assertNull(jd("B").getString("markid"));
        DynamicObject[] invoices = invoices();
        assertEquals(1, invoices.length);
        DynamicObject invoice = invoices[0];
        assertEquals("A", invoice.getString("jdorder.number"));
        // The row's invoice type "2" is expected stored as "6" on the invoice, and the org is
        // expected from the purchase order, number O1.
        assertEquals("6", invoice.getString("invtype"));
        assertEquals("W&R&1_72_2799", invoice.getString("revaddress"));
        assertEquals(0, new BigDecimal("100").compareTo(invoice.getBigDecimal("payableamt")));
        assertEquals(1, invoice.getDynamicObjectCollection("entryentity1").size());
        assertEquals("A", invoice.getString("entryentity1.entryjdorder.number"));
        assertEquals("O1", invoice.getString("org.number"));
    }

    @Test
    public void missingTokenStopsBeforeAnyWriteBack() {
        // A has no purchase order here; the token check must fail first with the
        // GET_JDTOKEN_FAILED code and leave A's invoice state null.
        jdOrder("A", "100");
        DynamicObject admit = BusinessDataServiceHelper.load("pmm_ecadmit", "id", new QFilter[] {new QFilter("platform", "=", "2")})[0];
        admit.set("accesstoken", null);
        SaveServiceHelper.save(new DynamicObject[] {admit});
        try {
            new PurEcInvoiceHelper().invoiceSubmit(dataMap(new String[][] {{"A", "100"}}));
            fail();
        } catch (KDBizException e) {
            assertEquals(JDAPIErrorCode.GET_JDTOKEN_FAILED.getCode(), e.getErrorCode().getCode());
        }
        assertNull(jd("A").getString("invoicestate"));
    }

    @Test
    public void allHelperAppliesPerPushedInvoiceCountingEachOrderOnce() {
        Object a = jdOrder("A", "100");
        // One purchase order lists A twice and B once; D sits on a second purchase order.
        // amountmap gives D 45 against its stored 40, and invoceTypeMap has no entry for D.
        purOrder(a, a, jdOrder("B", "50"));
        purOrder(jdOrder("D", "40"));
        Map<String, Object> dataMap = dataMap(new String[][] {{"A"}, {"B"}, {"D"}});
        Map<String, BigDecimal> amounts = new HashMap<>();
        amounts.put("A", new BigDecimal("100"));
        amounts.put("B", new BigDecimal("50"));
        amounts.put("D", new BigDecimal("45"));
        dataMap.put("amountmap", amounts);
        Map<String, String> invoiceTypes = new HashMap<>();
        invoiceTypes.put("A", "2");
        invoiceTypes.put("B", "1");
        dataMap.put("invoceTypeMap", invoiceTypes);

        List<String> failed = new PurEcInvoiceAllHelper().invoiceSubmit(dataMap);

        // Only D is expected to fail, with state "2" and an invoice result of a single space,
        // while A and B share one mark id as parts of one pushed invoice.
        assertEquals(Arrays.asList("D"), failed);
        assertEquals("1", jd("A").getString("invoicestate"));
        assertTrue(jd("A").getString("markid") != null);
        assertEquals(jd("A").getString("markid"), jd("B").getString("markid"));
        assertEquals("2", jd("D").getString("invoicestate"));
        assertEquals(" ", jd("D").getString("invoiceresult"));
        // A's type "2" is expected kept, while B's "1" is expected stored as "3".
        assertEquals("2", jd("A").getString("invoicetype"));
        assertEquals("3", jd("B").getString("invoicetype"));
        DynamicObject[] invoices = invoices();
        assertEquals(1, invoices.length);
        // The sum must count A once: 100 + 50 = 150, not 250, yet the invoice keeps three entries,
        // matching the purchase order's three material entries (A, A, B).
        assertEquals(0, new BigDecimal("150").compareTo(invoices[0].getBigDecimal("sumtaxamount")));
        assertEquals(3, invoices[0].getDynamicObjectCollection("entryentity1").size());
    }
}
