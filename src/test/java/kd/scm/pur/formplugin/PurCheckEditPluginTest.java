/*
 * Exercises the check bill edit form: row recalculation when quantity or price changes, the
 * unit-discount check against net or tax price, and toolbar buttons that follow the confirm
 * status. It also covers hyperlinks that open order, sale-out, receipt or return bills by bill
 * number, and what submit does to the model. Each test clears the data store. openCheck saves a
 * check bill with one priced row and one gift row and opens it by primary key, so edits start from
 * stored values. store saves a bill carrying only a bill number, so that a link target exists.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurCheckEditPluginTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static DynamicObject store(String entity, String billNo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** A check bill with a unit-discount row (qty 2, price 10, tax 10%, discount 10.5) and a gift row. */
    private static HostView openCheck(String taxType, String cfmStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_check");
        bill.set("billstatus", "A");
        // A null status leaves cfmstatus unset, so the bill opens with the entity default.
        if (cfmStatus != null) {
            bill.set("cfmstatus", cfmStatus);
        }
        bill.set("taxtype", taxType);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        row.set("qty", new BigDecimal(2));
        row.set("taxrate", BigDecimal.TEN);
        row.set("actcheckprice", new BigDecimal(12));
        row.set("actchecktaxprice", new BigDecimal("13.2"));
        row.set("actcheckamount", new BigDecimal(24));
        // Discount type B with rate 10.5 is the unit discount. At price 10 on a tax type 3 bill,
        // 10.5 exceeds the net price and is refused. On a tax type 1 bill the tax price 10 × 1.1 =
        // 11 is compared instead, and the price passes.
        row.set("discounttype", "B");
        row.set("dctrate", new BigDecimal("10.5"));
        row.set("pobillno", "PO-1");
        row.set("outbillno", "SO-9");
        DynamicObject gift = bill.getDynamicObjectCollection("materialentry").addNew();
        // The gift row carries only a tax amount of 5.50, which still counts toward the header
        // sum.
        gift.set("ispresent", Boolean.TRUE);
        gift.set("actchecktaxamount", new BigDecimal("5.50"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        BillShowParameter param = new BillShowParameter();
        param.setFormId("pur_check");
        param.setPkId(bill.getPkValue());
        return FormHost.open(param);
    }

    @Test
    public void newBillOpensWithConfirmAndAuditShown() {
        HostView view = FormHost.open("pur_check");
        assertTrue(view.isVisible("bar_confirm") && view.isVisible("bar_audit"));
    }

    @Test
    public void quantityRecalculatesRowAndHeaderSum() {
        HostView view = openCheck("3", null);
        IDataModel model = view.getModel();
        // Quantity 3 gives amount 3 × 12 = 36 and tax amount 36 × 1.1 = 39.6; the header sum is
        // 39.6 + 5.50 = 45.1. The price is editable on the normal row but not on the gift row.
        view.setValue("qty", new BigDecimal(3), 0);
        assertEquals(0, new BigDecimal("36").compareTo((BigDecimal) model.getValue("actcheckamount", 0)));
        assertEquals(0, new BigDecimal("39.6").compareTo((BigDecimal) model.getValue("actchecktaxamount", 0)));
        assertEquals(0, new BigDecimal("45.1").compareTo((BigDecimal) model.getValue("sumtaxamount")));
        assertTrue(view.isEnabled("actcheckprice", 0));
        assertFalse(view.isEnabled("actcheckprice", 1));
        assertTrue(view.isVisible("bar_confirm"));
        // Once cfmstatus is B and confirm has run, the confirm button is hidden.
        view.setValue("cfmstatus", "B");
        view.doOperation("confirm");
        assertFalse(view.isVisible("bar_confirm"));
    }

    @Test
    public void unitDiscountOverNetPriceIsRefused() {
        HostView view = openCheck("3", "B");
        // The refused price rolls back to 12, the amount stays at 2 × 12 = 24, and a tip is shown.
        // A bill opened with confirm status B shows neither confirm nor audit.
        view.setValue("actcheckprice", BigDecimal.TEN, 0);
        assertEquals(0, new BigDecimal(12).compareTo((BigDecimal) view.getModel().getValue("actcheckprice", 0)));
        assertEquals(0, new BigDecimal(24).compareTo((BigDecimal) view.getModel().getValue("actcheckamount", 0)));
        assertTrue(view.getMessages().get(0).startsWith("tip: "));
        assertFalse(view.isVisible("bar_confirm") || view.isVisible("bar_audit"));
    }

    @Test
    public void taxInclusiveBillComparesDiscountWithTaxPrice() {
        HostView view = openCheck("1", null);
        // The same price 10 is accepted here, since the tax price 11 exceeds the 10.5 discount;
        // the tax amount becomes 2 × 11 = 22 with no message.
        view.setValue("actcheckprice", BigDecimal.TEN, 0);
        assertEquals(0, new BigDecimal("22").compareTo((BigDecimal) view.getModel().getValue("actchecktaxamount", 0)));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    public void billNumberLinksOpenTheBillOrSayItIsMissing() {
        HostView view = openCheck("3", null);
        // Before PO-1 is stored the link only adds a message; afterwards it opens pur_order with
        // that record's key. The outbillno link behaves the same way against pur_saloutstock,
        // bringing the message count to 2.
        view.clickHyperLink("pobillno", 0);
        assertEquals(1, view.getMessages().size());
        DynamicObject order = store("pur_order", "PO-1");
        view.clickHyperLink("pobillno", 0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pur_order", shown.getFormId());
        assertEquals(order.getPkValue(), shown.getPkId());

        view.clickHyperLink("outbillno", 0);
        assertEquals(2, view.getMessages().size());
        DynamicObject out = store("pur_saloutstock", "SO-9");
        view.clickHyperLink("outbillno", 0);
        assertEquals(out.getPkValue(), ((BillShowParameter) view.getLastChild().getFormShowParameter()).getPkId());
    }

    @Test
    public void inBillNumberIsProbedAcrossReceiptsAndReturns() {
        HostView view = openCheck("3", null);
        // A receipt-return record flagged isreturn "1" is found for IN-1. Setting the row's
        // srcbilltype to scp_return switches the lookup to pur_return.
        DynamicObject ret = store("pur_receipt_return", "IN-1");
        ret.set("isreturn", "1");
        SaveServiceHelper.save(new DynamicObject[] {ret});
        view.setValue("inbillno", "IN-1", 0);
        view.clickHyperLink("inbillno", 0);
        assertEquals("pur_receipt_return", view.getLastChild().getFormShowParameter().getFormId());
        store("pur_return", "IN-1");
        view.setValue("srcbilltype", "scp_return", 0);
        view.clickHyperLink("inbillno", 0);
        assertEquals("pur_return", view.getLastChild().getFormShowParameter().getFormId());
    }

    @Test
    public void submitReloadsTheBill() {
        HostView view = openCheck("3", null);
        // Submit moves billstatus from A to B and reloads the bill; both entry rows survive the
        // reload.
        view.doOperation("submit");
        assertEquals("B", view.getModel().getValue("billstatus"));
        assertEquals(2, view.getModel().getEntryRowCount("materialentry"));
    }

    @Test
    public void failedSubmitKeepsTheEdits() {
        HostView view = openCheck("3", null);
        view.setValue("qty", new BigDecimal(3), 0);
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        // The failed result is handed straight to every plugin's afterDoOperation; qty staying at
        // 3 shows that a failed submit does not reload stored values over the edits.
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(new AbstractOperate("submit"), "submit", failed);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(after);
        }
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) view.getModel().getValue("qty", 0)));
    }
}
