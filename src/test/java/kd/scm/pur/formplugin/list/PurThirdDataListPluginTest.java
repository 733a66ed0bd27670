/*
 * Drives PurThirdDataListPlugin against an in-memory DataStore. The main test opens the
 * pur_thirddata list, runs the getcheckdata dialog for a date range and checks the resulting
 * third-party data bill. That bill must merge the stored e-commerce check orders, their
 * purchase-order links and their return requests into a single bill. The other tests call the
 * plugin's amount and parent-order lookups, its platform and API error paths, and its caption
 * handling directly. setUp empties the store before each test and each test stores its own rows,
 * so no test depends on another's data or on run order.
 */
package kd.scm.pur.formplugin.list;

import static kd.scm.pur.formplugin.PurCoreBillEditPluginTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.CheckOrder;

public class PurThirdDataListPluginTest {

    /**
     * Empties the shared DataStore and sets tenant t1 before each test; the pmm_ecadmit row in the
     * import test carries the same tenant id, so changing one means changing the other.
     */
    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext.setTenantId("t1");
    }


    /**
     * Stores one check order on platform "3" with its price as text; the import test expects that
     * price back as the row's unpaid amount.
     */
    private static void checkOrder(String orderId, String time, String price) {
        store("ec_checkorder", "platform", "3", "orderid", orderId, "ordertime", time, "orderprice", price);
    }

    /**
     * Saves a return request with the given confirmation status and one after-sale entry per
     * service bill id, so several bills for the same order sit under one request.
     */
    private static DynamicObject returnRequest(String status, Object... serviceBills) {
        DynamicObject req = BusinessDataServiceHelper.newDynamicObject("mal_returnreq");
        req.set("cfmstatus", status);
        for (Object bill : serviceBills) {
            req.getDynamicObjectCollection("aftersaleentry").addNew().set("afservicebill", bill);
        }
        SaveServiceHelper.save(new DynamicObject[] {req});
        return req;
    }

    /**
     * Stores a service bill for an order and returns its primary key, the value returnRequest puts
     * in each entry's afservicebill field.
     */
    private static Object serviceBill(String orderId, String amount) {
        return store("pbd_eafservicebill", "orderid", orderId, "returnamount", amount).getPkValue();
    }

    @Test
    public void getCheckDataImportsEveryPageIntoOneBill() {
        store("pmm_ecadmit", "tenantid", "t1", "platform", "3");
        checkOrder("SN1", "2024-03-02 08:00:00", "30");
        checkOrder("SN2", "2024-03-03 09:00:00", "40");
        checkOrder("SN3", "2024-03-05 10:00:00", "50");
        checkOrder("SN4", "2024-04-01 10:00:00", "60");
        // Twenty filler orders (i from 10 to 29) dated inside the range; with SN1 to SN3 that
        // gives the 23 rows expected below, while SN4, dated in April, lies outside 2024-03-01 to
        // 2024-03-10.
        for (int i = 10; i < 30; i++) {
            checkOrder("SX" + i, "2024-03-06 10:00:00", "1");
        }
        store("pbd_order_sn", "orderid", "SN1", "porderid", "P1", "orderamount", "35");
        store("pbd_order_sn", "orderid", "SN2", "porderid", "P2", "orderamount", "45");
        // SN1's request (status B) holds two service bills, 5 and 3, which the test expects summed
        // to a return amount of 8; SN2's only request has status A.
        returnRequest("B", serviceBill("SN1", "5"), serviceBill("SN1", "3"));
        returnRequest("A", serviceBill("SN2", "9"));

        HostView list = FormHost.openList("pur_thirddata");
        // Clicking getcheckdata must open pur_getcheckdata as the list's last child; the dates are
        // set there and btnok must run the import and a list refresh.
        list.clickItem("getcheckdata");
        HostView dialog = list.getLastChild();
        assertEquals("pur_getcheckdata", dialog.getFormShowParameter().getFormId());
        dialog.setValue("startdate", "2024-03-01");
        dialog.setValue("enddate", "2024-03-10");
        dialog.click("btnok");

        // All 23 in-range orders are expected in one bill, hence one list row.
        assertEquals(1, list.getListRows().size());
        assertTrue(list.getInvokedOperations().contains("refresh"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(list.getListRows().get(0).getPkValue(), "pur_thirddata");
        assertEquals("3", bill.getString("source"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(23, rows.size());
        DynamicObject sn1 = rows.get(0);
        assertEquals("SN1", sn1.getString("childorder"));
        assertEquals("P1", sn1.getString("parentorder"));
        // Order amount 35 comes from SN1's pbd_order_sn row, while the unpaid amount 30 is SN1's
        // check-order price; compareTo keeps the checks independent of BigDecimal scale.
        assertEquals(0, new BigDecimal("35").compareTo(sn1.getBigDecimal("orderamount")));
        assertEquals(0, new BigDecimal("30").compareTo(sn1.getBigDecimal("unpayamount")));
        assertEquals("B", sn1.getString("returnstatus"));
        assertEquals(0, new BigDecimal("8").compareTo(sn1.getBigDecimal("returnamount")));
        assertEquals("0", sn1.getString("checkstatus"));
        // SN2 has a return request only in status A, and the test expects its return status to
        // stay null.
        assertEquals(null, rows.get(1).getString("returnstatus"));
        assertEquals("SN3", rows.get(2).getString("childorder"));
        // SN3 has no pbd_order_sn row, so it is expected to get no parent order and an order
        // amount of zero.
        assertEquals(null, rows.get(2).getString("parentorder"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(2).getBigDecimal("orderamount")));
    }

    @Test
    public void jdOrdersGiveAmountAndParentByNumber() {
        store("pbd_jdorder", "number", "J1", "jdorderid", "JP1", "taxamount", "12.5");
        PurThirdDataListPlugin plugin = new PurThirdDataListPlugin();
        Map<String, BigDecimal> amounts = plugin.getQueryOrderAmountMap(
            Arrays.asList(new CheckOrder("J1", "2024-03-02", BigDecimal.ONE), new CheckOrder("J9", "2024-03-02", BigDecimal.ONE)), "7");
        assertEquals(1, amounts.size());
        assertEquals(0, new BigDecimal("12.5").compareTo(amounts.get("J1")));
        assertEquals("JP1", plugin.getEcorderIdEcOrderMap(amounts.keySet(), "2").get("J1").getString("porderid"));
    }

    @Test(expected = KDBizException.class)
    public void platformWithoutOrderEntityIsRefused() {
        new PurThirdDataListPlugin().getQueryOrderAmountMap(
            Arrays.asList(new CheckOrder("D1", "2024-03-02", BigDecimal.ONE)), "4");
    }

    @Test
    public void apiErrorIsRaisedWithItsMessage() {
        Map<String, String> returnData = new HashMap<>();
        returnData.put("source", "9");
        returnData.put("startDate", "2024-03-01");
        returnData.put("endDate", "2024-03-10");
        returnData.put("pageNo", "1");
        returnData.put("pageSize", "0");
        List<CheckOrder> orders = new ArrayList<>();
        try {
            new PurThirdDataListPlugin().queryCheckDataFromApi(returnData, orders);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("size 0"));
        }
    }

    @Test
    public void captionUnderMalAppAndStatusHidesClose() {
        store("scm_param", "formid", "mal", "paramkey", "defaultmalversion", "paramvalue", "true");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("pur_thirddata");
        param.setAppId("mal");
        param.setCustomParam("status", "A");
        HostView list = FormHost.openList(param);
        assertEquals("setCaption", list.getClientCommands().get(0)[0]);
        assertFalse(list.isVisible("close"));
        assertTrue(FormHost.openList("pur_thirddata").getClientCommands().isEmpty());
    }
}
