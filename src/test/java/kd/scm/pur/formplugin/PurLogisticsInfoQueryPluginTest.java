/*
 * Checks the pur_logquery form, which lists purchase orders, receipts and supplier dispatches for
 * the current user's permitted org and shows carrier tracking for the selected row. setUp pins the
 * clock and logs in a user granted one org for three entity keys. It also saves bills that differ
 * by status, org and date, plus three tracking entries for one waybill. Each test opens the form,
 * reads the listed bill numbers through billNos, and checks the tracking grid or the messages.
 * tearDown releases the pinned clock so later tests see real time.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;

public class PurLogisticsInfoQueryPluginTest {
    /**
     * Primary keys of the permitted org and of PO-1, kept for tests that pass ids or link bills.
     */
    private long org;
    private long order;

    /**
     * Saves one object built from name/value pairs and returns its primary key as a long; the cast
     * expects a Long key. Other test classes import this helper.
     */
    public static long save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return (Long) SaveServiceHelper.save(new DynamicObject[] {o})[0];
    }

    @Before
    public void setUp() {
        DataStore.clear();
        TimeServiceHelper.setNow(DateUtil.string2date("2026-03-15 10:00:00", "yyyy-MM-dd HH:mm:ss"));
        long user = save("bos_user", "number", "U1");
        RequestContext.setUserId(user);
        org = save("bos_org", "number", "O1");
        long otherOrg = save("bos_org", "number", "O2");
        for (String key : new String[] {"pur_order", "pur_saloutstock", "pur_receive"}) {
            save("perm_userorg", "user", user, "entitykey", key, "org", org);
        }
        long sf = save("bd_logisticscompany", "number", "SF");
        // PO-1 is the only order meant to show. PO-2 has status A, and PO-3 belongs to an org the
        // user has no permission for.
        order = save("scp_order", "billno", "PO-1", "billstatus", "C", "org", org, "billdate", "2026-03-01");
        save("scp_order", "billno", "PO-2", "billstatus", "A", "org", org, "billdate", "2026-03-01");
        save("scp_order", "billno", "PO-3", "billstatus", "C", "org", otherOrg, "billdate", "2026-03-01");
        // RC-1 is dated outside the default one-month window, so it appears only when the user
        // widens the dates.
        save("scp_receive", "billno", "RC-1", "billstatus", "C", "org", org, "billdate", "2026-01-01");
        save("scp_saloutstock", "billno", "DS-1", "billstatus", "C", "org", org, "billdate", "2026-03-15",
            "logbillno", "W1", "logsupplier", sf);
        // Only the two SF entries match DS-1's waybill and carrier. The ZT entry shares the
        // waybill number but not the company.
        save("logistics_track", "com", "SF", "num", "W1", "time", "2026-03-15 08:00:00", "context", "picked up");
        save("logistics_track", "com", "SF", "num", "W1", "time", "2026-03-16 08:00:00", "context", "delivered");
        save("logistics_track", "com", "ZT", "num", "W1", "time", "2026-03-17 08:00:00", "context", "other company");
    }

    @After
    public void tearDown() {
        TimeServiceHelper.setNow(null);
    }

    /**
     * Joins the billno of every list row with single spaces, giving an empty string when the grid
     * has no rows.
     */
    private static String billNos(HostView view) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            sb.append(row.getString("billno")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void opensWithLastMonthAndShowsTrackingOfClickedRow() {
        HostView view = FormHost.open("pur_logquery");
        // The default start date is one month before the pinned clock.
        assertEquals(DateUtil.string2date("2026-02-15", "yyyy-MM-dd"), view.getModel().getValue("flog_startdate"));
        assertEquals("PO-1 DS-1", billNos(view));
        assertEquals("Supplier dispatch", view.getModel().getValue("billtype", 1));

        // Selecting the dispatch row loads its tracking newest first, so the later entry comes
        // first.
        view.selectRows("entryentity", 1);
        DynamicObjectCollection log = view.getModel().getEntryEntity("logentryentity");
        assertEquals(2, log.size());
        assertEquals("delivered", log.get(0).getString("logcontext"));

        // The order row has no waybill, so the tracking grid is emptied and a tip is shown.
        view.selectRows("entryentity", 0);
        assertEquals(0, view.getModel().getEntryRowCount("logentryentity"));
        assertTrue(view.getMessages().contains("tip: 没有查询到物流信息。"));
    }

    @Test
    public void passedIdsAndDispatchesTracedFromOrders() {
        long traced = save("scp_saloutstock", "billno", "DS-2", "billstatus", "A", "billdate", "2025-01-01");
        // DS-2 has status A and an old date, yet it is listed. It is reached from the passed order
        // through the linked scp_outstock record, not through the date and status query.
        save("scp_outstock", "id", traced);
        DataStore.link("scp_order", order, "scp_outstock", traced);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_logquery");
        // The ids arrive as strings in the pkidcoll custom parameter and limit the orders to PO-1.
        param.setCustomParam("pkidcoll", Arrays.asList(String.valueOf(order)));
        assertEquals("PO-1 DS-2", billNos(FormHost.open(param)));
    }

    @Test
    public void queryButtonUsesUserDates() {
        HostView view = FormHost.open("pur_logquery");
        // With a window that covers only the receipt's date, RC-1 is the single bill found.
        view.setValue("flog_startdate", DateUtil.string2date("2026-01-01", "yyyy-MM-dd"));
        view.setValue("flog_enddate", DateUtil.string2date("2026-01-31", "yyyy-MM-dd"));
        view.clickItem("bar_querystart");
        assertEquals("RC-1", billNos(view));

        // A start date after the end date matches nothing, so the grid is cleared and a message
        // asks for new conditions.
        view.setValue("flog_startdate", DateUtil.string2date("2027-01-01", "yyyy-MM-dd"));
        view.clickItem("bar_querystart");
        assertEquals("", billNos(view));
        assertTrue(view.getMessages().contains("message: 没有查询到数据，重新输入查询条件。"));
    }
}
