// Stand-in for the host platform's tree list model.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;

public class TreeListModel implements ITreeModel {
    private Object currentNodeId;

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
