// Stand-in for the host platform's control click listener.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void beforeClick(BeforeClickEvent evt);

    void click(EventObject evt);
}
