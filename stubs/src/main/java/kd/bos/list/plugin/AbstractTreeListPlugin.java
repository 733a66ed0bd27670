// Stand-in for the host platform's tree list plug-in base class.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.mvc.host.HostView;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return ((HostView) getView()).getTreeModel();
    }
}
