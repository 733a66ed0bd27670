/*
 * Opens each of four pur_module forms and its list and checks four things: the first plugin on
 * each, that saving an empty bill succeeds, and that the list then shows exactly that bill.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.scm.pur.formplugin.edit.PurModuleConsumeEditPlugin;
import kd.scm.pur.formplugin.edit.PurModuleDeliveryEditPlugin;
import kd.scm.pur.formplugin.edit.PurModuleListEditPlugin;
import kd.scm.pur.formplugin.edit.PurModuleReceiptEditPlugin;
import kd.scm.pur.formplugin.list.PurModuleConsumeListPlugin;
import kd.scm.pur.formplugin.list.PurModuleDeliveryListPlugin;
import kd.scm.pur.formplugin.list.PurModuleListPlugin;
import kd.scm.pur.formplugin.list.PurModuleReceiptListPlugin;

public class PurModulePluginsTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void modulePluginsLoadOnTheirFormsAndLists() {
        // Each row pairs a form id with the expected edit plugin and list plugin classes.
        Object[][] forms = {
            {"pur_module_consume", PurModuleConsumeEditPlugin.class, PurModuleConsumeListPlugin.class},
            {"pur_module_delivery", PurModuleDeliveryEditPlugin.class, PurModuleDeliveryListPlugin.class},
            {"pur_module_list", PurModuleListEditPlugin.class, PurModuleListPlugin.class},
            {"pur_module_receipt", PurModuleReceiptEditPlugin.class, PurModuleReceiptListPlugin.class}};
        for (Object[] form : forms) {
            HostView bill = FormHost.open((String) form[0]);
            assertEquals(form[1], bill.getPlugins().get(0).getClass());
            // The save gives the bill a primary key, which the list row must match below.
            assertTrue(bill.doOperation("save").isSuccess());

            HostView list = FormHost.openList((String) form[0]);
            assertEquals(form[2], list.getPlugins().get(0).getClass());
            // Each list plugin must also be a PurCoreListPlugin.
            assertTrue(list.getPlugins().get(0) instanceof PurCoreListPlugin);
            // Exactly one row is expected, since the store was cleared and only this form's bill
            // was saved.
            assertEquals(1, list.getListRows().size());
            assertEquals(bill.getModel().getDataEntity().getPkValue(), list.getListRows().get(0).getPkValue());
        }
    }
}
