// Stand-in for the host platform's tab container control.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Tab extends Control {
    private String currentTab;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    /**
     * Only records the key, whereas the platform also switches the tab shown on the client.
     */
    public void activeTab(String tabPageKey) {
        currentTab = tabPageKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
