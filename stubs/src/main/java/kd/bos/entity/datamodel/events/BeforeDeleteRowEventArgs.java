// Stand-in for the host platform's before-delete-rows event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeDeleteRowEventArgs extends EventObject {
    private final int[] rowIndexs;
    private final Map<String, Object> varMap;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(Object source, int[] rowIndexs, Map<String, Object> varMap) {
        super(source);
        this.rowIndexs = rowIndexs;
        this.varMap = varMap;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
