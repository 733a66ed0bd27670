/*
 * Seeds the store with a unit, a supplier, two materials and two dispatch bills, then drives the
 * batch receive form as a user would and prints three of its grids and its messages. Each record
 * is saved before its primary key is read, because later records refer to earlier ones by key:
 * materials to the unit, and dispatch bills to the supplier, the unit and the materials. The
 * request context is set first because dispatch reads the org id from it.
 */
package example;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The example start: does the host's part. It stores a supplier, two materials and two audited dispatch bills,
 * opens the batch receive form, selects the first dispatch bill and prints the grids and messages.
 */
public class BatchReceiveExample {

    public static void main(String[] args) {
        // User and org must be set before any save or form open, because dispatch copies
        // RequestContext.get().getOrgId() into each bill's org field.
        RequestContext.setUserId(1L);
        RequestContext.setOrgId(100L);

        DynamicObject unit = save(base("bd_measureunits", "PCS", "Piece"));
        DynamicObject supplier = save(base("bd_supplier", "S001", "Acme Supplies"));
        DynamicObject bolt = base("bd_material", "M001", "Bolt");
        bolt.set("baseunit", unit.getPkValue());
        save(bolt);
        DynamicObject nut = base("bd_material", "M002", "Nut");
        nut.set("baseunit", unit.getPkValue());
        save(nut);

        // DO-001 carries the bolt on two entries (10 and 2.5), so the printed grids show how
        // repeated materials of one bill come out. Quantities are decimal strings so that 2.5
        // stays exact as a BigDecimal.
        save(dispatch("DO-001", supplier, unit, new DynamicObject[]{bolt, nut, bolt}, new String[]{"10", "5", "2.5"}));
        save(dispatch("DO-002", supplier, unit, new DynamicObject[]{nut}, new String[]{"7"}));

        HostView view = FormHost.open("pur_batchreceive");
        // The selection must come before the model is read and printed, so the detail and sum
        // grids show what the form filled in for the selected head row.
        view.selectRows("head_entryentity", 0);

        IDataModel model = view.getModel();
        print(model, "head_entryentity", "billno", "supplier.name");
        print(model, "detail_entryentity", "billno1", "material1.number", "material1.name", "unit1.number", "qty1", "receiveqty1");
        print(model, "sum_matentryentity", "material2.number", "unit2.number", "qty2", "receiveqty2");
        System.out.println("messages: " + view.getMessages());
    }

    private static DynamicObject base(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }

    private static DynamicObject dispatch(String billno, DynamicObject supplier, DynamicObject unit,
                                          DynamicObject[] materials, String[] qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        bill.set("billno", billno);
        bill.set("billstatus", "C");
        bill.set("supplier", supplier.getPkValue());
        bill.set("org", RequestContext.get().getOrgId());
        // Adds one entry per material. materials and qtys are read at the same index, so qtys must
        // be at least as long as materials.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("materialentry");
        for (int i = 0; i < materials.length; i++) {
            DynamicObject entry = entries.addNew();
            entry.set("material", materials[i].getPkValue());
            entry.set("unit", unit.getPkValue());
            entry.set("qty", new BigDecimal(qtys[i]));
            entry.set("entrystatus", "A");
        }
        return bill;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void print(IDataModel model, String entryKey, String... fields) {
        System.out.println(entryKey + ":");
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder(" ");
            for (String field : fields) {
                // Fields are printed in the order given, each as a space and then field=value. The
                // line already starts with one space, so every row begins with two.
                line.append(' ').append(field).append('=').append(row.getString(field));
            }
            System.out.println(line);
        }
    }
}
