// Stand-in for the host platform's before-batch-fill event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.function.Predicate;

public class BeforeBatchFillEntryArgs extends EventObject {
    private Predicate<RowItem> predicate = rowItem -> true;

    public BeforeBatchFillEntryArgs(Object source) {
        super(source);
    }

    public Predicate<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowItem> predicate) {
        this.predicate = predicate;
    }
}
