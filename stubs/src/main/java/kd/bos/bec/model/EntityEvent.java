// Stand-in for the host platform's entity change event (the changed objects' primary keys).
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final List<String> businesskeys;

    public EntityEvent(String eventId, List<String> businesskeys) {
        super(eventId);
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
