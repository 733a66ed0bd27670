package kd.scm.pur.formplugin.batchreceive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Batch fill support for the batch receive detail grid.
 */
public class BatchFillEntryHelper {

    /**
     * Before the grid is batch filled, copies the current row's warehouse and location into the
     * other rows of the same receiving org that have no warehouse yet; rows that have one keep
     * their warehouse and location. The copy runs without change events, so the warehouse change
     * does not clear the copied location; the host's batch fill then fills the chosen column.
     */
    public static void batchFillRow(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        int currentRow = model.getEntryCurrentRowIndex(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (currentRow < 0 || currentRow >= rows.size()) {
            return;
        }
        DynamicObject current = rows.get(currentRow);
        DynamicObject warehouse = current.getDynamicObject("warehouse1");
        if (warehouse == null) {
            return;
        }
        DynamicObject currentOrg = current.getDynamicObject("org1");
        DynamicObject location = current.getDynamicObject("location1");
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject org = row.getDynamicObject("org1");
            if (i == currentRow || row.getDynamicObject("warehouse1") != null || org == null || currentOrg == null || !org.getPkValue().equals(currentOrg.getPkValue())) {
                continue;
            }
            model.setValue("warehouse1", warehouse.getPkValue(), i);
            model.setValue("location1", location == null ? null : location.getPkValue(), i);
        }
        model.endInit();
        view.updateView(entryKey);
    }
}
