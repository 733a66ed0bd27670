/*
 * Calls PurMalOrderCancelEventServicelPlugin.handleEvent directly with an event naming mall
 * orders, then reloads the purchase orders whose rows were sourced from them. One helper saves a
 * mall order with given header and entry statuses. Another saves a purchase order whose nth row
 * points at the mall order's nth entry through srcbillid and srcentryid. setUp pins the user id
 * and the clock so closer ids and close dates can be compared exactly, and tearDown releases the
 * clock.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurMalOrderCancelEventServicelPluginTest {

    /**
     * Fixed instant the clock is pinned to; compared against closedate and rowclosedate.
     */
    private final Date now = new Date(1767225600000L);

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext.setUserId(42L);
        TimeServiceHelper.setNow(now);
    }

    @After
    public void tearDown() {
        TimeServiceHelper.setNow(null);
    }

    /**
     * Saves a mall order with one entry row per given entry status, in order.
     */
    private static DynamicObject malOrder(String billStatus, String... entryStatuses) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
        order.set("billstatus", billStatus);
        for (String status : entryStatuses) {
            order.getDynamicObjectCollection("entryentity").addNew().set("entrystatus", status);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    /**
     * Needs one row status per mall entry, and fewer statuses throw
     * ArrayIndexOutOfBoundsException. The header starts at status C with cfmstatus A.
     */
    private static DynamicObject purOrder(DynamicObject malOrder, String... rowStatuses) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billstatus", "C");
        order.set("cfmstatus", "A");
        DynamicObjectCollection malRows = malOrder.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < malRows.size(); i++) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            row.set("srcbillid", malOrder.getPkValue());
            row.set("srcentryid", malRows.get(i).getPkValue());
            row.set("entrystatus", rowStatuses[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    /**
     * Builds the event with the id evt-1 and the mall orders' primary keys as strings, and returns
     * the handler's result for assertion.
     */
    private static Object handle(DynamicObject... malOrders) {
        String[] keys = new String[malOrders.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = malOrders[i].getPkValue().toString();
        }
        return new PurMalOrderCancelEventServicelPlugin().handleEvent(new EntityEvent("evt-1", Arrays.asList(keys)));
    }

    private static DynamicObject reload(DynamicObject order) {
        return BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pur_order");
    }

    @Test
    public void cancelledMallOrderClosesItsPurchaseOrderAndRows() {
        // Expected trace: the Z-status mall order closes the whole purchase order, setting status
        // D, an empty cfmstatus, the closer and the date. Only the row whose source entry is F
        // becomes B; the row sourced from an A entry stays A.
        DynamicObject cancelled = malOrder("Z", "F", "A");
        DynamicObject partly = malOrder("C", "F");
        DynamicObject order = purOrder(cancelled, "A", "A");
        // The C-status mall order with an F entry closes the matching row, while that purchase
        // order's header stays at C.
        DynamicObject other = purOrder(partly, "A");

        assertEquals("evt-1", handle(cancelled, partly));

        DynamicObject saved = reload(order);
        assertEquals("D", saved.getString("billstatus"));
        assertEquals("", saved.getString("cfmstatus"));
        assertEquals(42L, saved.getLong("closer_id"));
        assertEquals(now, saved.getDate("closedate"));
        DynamicObject closedRow = saved.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("B", closedRow.getString("entrystatus"));
        assertEquals(42L, closedRow.getLong("rowcloser_id"));
        assertEquals(now, closedRow.getDate("rowclosedate"));
        assertEquals("A", saved.getDynamicObjectCollection("materialentry").get(1).getString("entrystatus"));
        DynamicObject savedOther = reload(other);
        assertEquals("C", savedOther.getString("billstatus"));
        assertEquals("B", savedOther.getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
    }

    @Test
    public void closedRowKeepsItsFirstCloseDate() {
        // The first purchase row is already B before the event, so it gets no close date and keeps
        // closer id 0. The open second row is stamped with the pinned time.
        DynamicObject malOrder = malOrder("C", "F", "F");
        DynamicObject order = purOrder(malOrder, "B", "A");

        handle(malOrder);

        DynamicObjectCollection rows = reload(order).getDynamicObjectCollection("materialentry");
        assertNull(rows.get(0).getDate("rowclosedate"));
        assertEquals(0L, rows.get(0).getLong("rowcloser_id"));
        assertEquals(now, rows.get(1).getDate("rowclosedate"));
    }

    @Test
    public void mallOrderWithoutPurchaseOrderOnlyAnswersTheEventId() {
        // With no purchase order sourced from the mall order, the handler still returns the event
        // id without failing.
        assertEquals("evt-1", handle(malOrder("Z", "F")));
    }
}
