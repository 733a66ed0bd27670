// Stand-in for the host platform's chat (context menu) plug-in: sends the chat request to the client.
package kd.bos.form.plugin;

import java.util.Map;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String action, Map<String, Object> data) {
        getView().executeClientCommand(action, data);
    }
}
