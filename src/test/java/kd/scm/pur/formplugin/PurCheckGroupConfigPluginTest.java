/*
 * Checks the group configuration dialog, which keeps grouping choices in pur_check_group_config
 * records. Opening lists three choices and preselects the groupby of the newest stored config by
 * createtime. OK then either creates a config numbered defaultgroup when none exists or overwrites
 * the newest one, and closes the dialog. Each test clears the data store first.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurCheckGroupConfigPluginTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static DynamicObject[] configs() {
        // Sorting by createtime lets the asserts tell the older config at index 0 from the newer
        // one.
        return BusinessDataServiceHelper.load("pur_check_group_config", "id,number,groupby", null, "createtime", 0);
    }

    @Test
    public void okCreatesDefaultGroupThenPreselectsIt() {
        HostView view = FormHost.open("pur_check_groupconfig");
        List<String> choices = new ArrayList<>();
        for (ComboItem item : ((MulComboEdit) view.getControl("groupby")).getComboItems()) {
            choices.add(item.getValue());
        }
        assertEquals("[supplier2, material2, curr2]", choices.toString());
        assertNull(view.getModel().getValue("groupby"));

        // The multi-select value is comma-delimited, with a leading and a trailing comma around
        // the chosen keys.
        view.setValue("groupby", ",supplier2,curr2,");
        view.click("btnok");
        assertTrue(view.isClosed());
        DynamicObject[] stored = configs();
        assertEquals(1, stored.length);
        assertEquals("defaultgroup", stored[0].getString("number"));

        // A freshly opened dialog preselects the value just stored.
        assertEquals(",supplier2,curr2,", FormHost.open("pur_check_groupconfig").getModel().getValue("groupby"));
    }

    @Test
    public void okUpdatesTheNewestConfig() {
        for (int i = 0; i < 2; i++) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pur_check_group_config");
            config.set("number", "g" + i);
            config.set("groupby", i == 0 ? ",material2," : ",supplier2,");
            // Create times of 1000 and 2000 ms make g1 the newer config. Its ",supplier2," is
            // preselected, and only it receives ",curr2,", while g0 keeps ",material2,".
            config.set("createtime", new Date(1000L * (i + 1)));
            SaveServiceHelper.save(new DynamicObject[] {config});
        }
        HostView view = FormHost.open("pur_check_groupconfig");
        assertEquals(",supplier2,", view.getModel().getValue("groupby"));
        view.setValue("groupby", ",curr2,");
        view.click("btnok");
        DynamicObject[] stored = configs();
        assertEquals(2, stored.length);
        assertEquals(",material2,", stored[0].getString("groupby"));
        assertEquals(",curr2,", stored[1].getString("groupby"));
    }
}
