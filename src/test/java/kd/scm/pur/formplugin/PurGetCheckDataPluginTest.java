/*
 * Tests the dialog that pulls check data from e-commerce platforms. It shows only platforms opened
 * for the tenant in pmm_ecadmit, picks a default source, and on OK validates the date range and
 * returns query parameters. setUp fixes the tenant to t1 and the clock to 2024-03-15 10:30 so the
 * default dates are predictable; tearDown hands the clock back.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurGetCheckDataPluginTest {

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        RequestContext.setTenantId("t1");
        TimeServiceHelper.setNow(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-15 10:30"));
    }

    @After
    public void tearDown() {
        TimeServiceHelper.setNow(null);
    }

    static void openPlatform(String platform) {
        // One admit record per platform code, stored under tenant t1 to match the request context.
        DynamicObject admit = BusinessDataServiceHelper.newDynamicObject("pmm_ecadmit");
        admit.set("tenantid", "t1");
        admit.set("platform", platform);
        SaveServiceHelper.save(new DynamicObject[] {admit});
    }

    private static HostView openWith(String... platforms) {
        for (String p : platforms) {
            openPlatform(p);
        }
        return FormHost.open("pur_getcheckdata");
    }

    @Test
    public void openShowsOpenedPlatformsAndDefaults() {
        // Opening platforms 9 and 2 shows jd and zkh and hides the rest. Source 2 is chosen
        // although 9 was stored first, and the start date is one week before the fixed now.
        HostView view = openWith("9", "2");
        assertEquals("2", view.getModel().getValue("source"));
        assertTrue(view.isVisible("jd"));
        assertTrue(view.isVisible("zkh"));
        assertFalse(view.isVisible("sn"));
        assertFalse(view.isVisible("jdpro"));
        assertEquals("2024-03-08", new SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("startdate")));
        assertFalse(view.isClosed());
    }

    @Test
    public void jdProOverridesTheDefaultSource() {
        // With 7 opened, 7 becomes the source even though 2 is opened too.
        assertEquals("7", openWith("2", "7").getModel().getValue("source"));
    }

    @Test
    public void noOpenedPlatformClosesWithMessage() {
        // With no admit record the dialog closes at once with a single message.
        HostView view = FormHost.open("pur_getcheckdata");
        assertTrue(view.isClosed());
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("message: "));
    }

    @Test
    public void endBeforeStartIsRefused() {
        HostView view = openWith("2");
        // The end date 2024-03-01 lies before the default start 2024-03-08, so OK returns nothing.
        view.setValue("enddate", "2024-03-01");
        view.click("btnok");
        assertTrue(view.getMessages().get(0).startsWith("tip: "));
        assertFalse(view.isClosed());
        assertNull(view.getReturnedData());
    }

    @Test
    public void zkhSpanOverSixMonthsIsRefused() {
        HostView view = openWith("9");
        // For platform 9, 2023-11-20 to 2024-05-20 is refused while an end one day earlier is
        // accepted, which pins where the six-month limit falls.
        view.setValue("startdate", "2023-11-20");
        view.setValue("enddate", "2024-05-20");
        view.click("btnok");
        assertEquals(1, view.getMessages().size());
        assertFalse(view.isClosed());
        view.setValue("enddate", "2024-05-19");
        view.click("btnok");
        assertTrue(view.isClosed());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void okReturnsSourceDatesAndPage() {
        HostView view = openWith("3");
        // The returned map holds the source, both dates as yyyy-MM-dd, and page 1 of size 20, all
        // as strings.
        view.setValue("enddate", "2024-03-15");
        view.click("btnok");
        Map<String, String> data = (Map<String, String>) view.getReturnedData();
        assertEquals("3", data.get("source"));
        assertEquals("2024-03-08", data.get("startDate"));
        assertEquals("2024-03-15", data.get("endDate"));
        assertEquals("1", data.get("pageNo"));
        assertEquals("20", data.get("pageSize"));
        assertTrue(view.isClosed());
    }
}
