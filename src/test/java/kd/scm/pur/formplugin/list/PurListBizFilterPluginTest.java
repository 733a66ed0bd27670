/*
 * Checks that the menuType custom parameter on a pur_order list narrows the rows by each order's
 * business type. It also checks that the pur_fixmetadata form accepts an entity object by primary
 * key. setUp saves three orders, each with its own bd_biztype numbered 6010, 604001 or WX110-1.
 * listed opens the list with the given menuType and returns the bill numbers in list order.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurListBizFilterPluginTest {

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject vmi = bizType("6010");
        // The 6010 business type gets this fixed id before saving instead of a generated one; only
        // PO-VMI's type carries it.
        vmi.set("id", 688852433954466816L);
        order("PO-VMI", vmi);
        order("PO-PMOM", bizType("604001"));
        order("PO-CPOM", bizType("WX110-1"));
    }

    private static DynamicObject bizType(String number) {
        DynamicObject bizType = BusinessDataServiceHelper.newDynamicObject("bd_biztype");
        bizType.set("number", number);
        return bizType;
    }

    /**
     * Saves the business type first so the order's businesstype reference points at a stored
     * record.
     */
    private static void order(String billNo, DynamicObject bizType) {
        SaveServiceHelper.save(new DynamicObject[] {bizType});
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", billNo);
        order.set("businesstype", bizType);
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    private static List<String> listed(String menuType) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("pur_order");
        param.setCustomParam("menuType", menuType);
        List<String> billNos = new ArrayList<>();
        for (DynamicObject row : FormHost.openList(param).getListRows()) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    @Test
    public void menuTypeFiltersTheListByBusinessType() {
        // PMOM keeps only the 604001 order and VMI only the 6010 order; WX110-1 matches neither.
        assertEquals(Arrays.asList("PO-PMOM"), listed("PMOM"));
        assertEquals(Arrays.asList("PO-VMI"), listed("VMI"));
        // With no menuType no filter applies, and all three orders come back in save order.
        assertEquals(Arrays.asList("PO-VMI", "PO-PMOM", "PO-CPOM"), listed(null));
    }

    @Test
    public void fixMetadataFormTakesTheBusinessObject() {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "pur_order");
        SaveServiceHelper.save(new DynamicObject[] {entity});
        HostView view = FormHost.open("pur_fixmetadata");

        // Set by raw primary key; the model resolves it to the stored entity object.
        view.setValue("bizobject", entity.getPkValue());

        assertEquals("pur_order", ((DynamicObject) view.getModel().getValue("bizobject")).getString("number"));
        // No messages means the value was accepted without a warning or tip.
        assertTrue(view.getMessages().isEmpty());
    }
}
