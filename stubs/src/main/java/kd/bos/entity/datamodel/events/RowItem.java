// Stand-in for the host platform's batch-fill target cell.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class RowItem {
    private final int row;
    private final IDataEntityProperty selProp;

    public RowItem(int row, IDataEntityProperty selProp) {
        this.row = row;
        this.selProp = selProp;
    }

    public int getRow() {
        return row;
    }

    public IDataEntityProperty getSelProp() {
        return selProp;
    }
}
