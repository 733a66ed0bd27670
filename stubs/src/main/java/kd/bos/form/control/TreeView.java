// Stand-in for the host platform's tree view control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    /**
     * Empty here, as is expand below; the platform's TreeView focuses and expands nodes on the
     * client.
     */
    public void focusNode(TreeNode node) {
    }

    public void expand(String nodeId) {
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
}
