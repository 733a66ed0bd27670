// Stand-in for the host platform's tree view control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expandedNodeIds = new ArrayList<>();
    private String focusNodeId;
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expandedNodeIds.clear();
        focusNodeId = null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }
}
