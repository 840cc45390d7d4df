/*
 * Keeps GridItem nodes as a singly linked chain through rightChild, with root as its head. add
 * appends at the tail and delete detaches a node together with everything after it. getParent and
 * findTreeModel match nodes by GridItem item id, ignoring case. getParent stores its search state
 * in the found and target fields for the recursive helper.
 */
package com.galdetro.mobileit.unifile.models;

/**
 * Chain of TreeModel nodes linked through their right child.
 */
public class GridItemTree {

    /**
     * Null while the chain is empty.
     */
    public TreeModel root = null;

    public void add(TreeModel newTreeModel) {

        // if tree is empty, then set the new node as root
        if (root == null) {
            root = newTreeModel;
        }
        else {
            // if tree is not empty then traverse to reach appropriate insertion point
            TreeModel parent, focusTreeModel = root;
            // Walks to the last node; the new node keeps its own rightChild, so an attached chain
            // comes with it.
            do {
                parent = focusTreeModel;
                    focusTreeModel = focusTreeModel.rightChild;
            } while (focusTreeModel != null);
            parent.rightChild = newTreeModel;
        }
    }

    public void delete(TreeModel deletionNode) {

        if (null != root) {
            TreeModel parent = getParent(deletionNode);

            // The successor is deleted first, which clears this node's link; then the
            // predecessor's link is cut. E.g. root→A→B→C, delete(B) leaves root→A.
            if (deletionNode.rightChild == null) {
                parent.rightChild = null;
            }
            else {
                TreeModel rightChild = deletionNode.rightChild;
                delete(rightChild);
                parent.rightChild = null;
            }
        }
    }

    public TreeModel getParent(TreeModel target) {

        // Resets shared state so each search starts fresh; the helper reads target and sets found.
        found = false;
        this.target = target;
        return internalFindParent(root, null);
    }

    boolean found;

    public TreeModel target;

    private TreeModel internalFindParent(TreeModel node, TreeModel parent) {

        if (!found) {
            // The search stops at the tail or at a node whose id is null, returning null; root
            // itself is never compared, only nodes after it. E.g. root→A→B, getParent(B) returns
            // A.
            if (null == node.rightChild || null == node.rightChild.gridItem.getItemId()) {
                parent = null;
            }else if (node.rightChild.gridItem.getItemId().equalsIgnoreCase(target.gridItem.getItemId()))

            {
                found = true;
                parent = node;
            }
            else {
                TreeModel temp = internalFindParent(node.rightChild, node);
                if (temp != null) {
                    parent = temp;
                }
                else {
                    parent = null;
                }
            }
        }
        return parent;
    }

    /**
     * Recurses to the tail and returns it, or the given node if it has no successor.
     */
    public TreeModel getLeafNode(TreeModel rootNode) {

        TreeModel childNode = rootNode.rightChild;
        if (childNode != null) {
            childNode = getLeafNode(childNode);
            rootNode = childNode;
        }
        return rootNode;
    }

    public TreeModel findTreeModel(String nodeToFind) {

        // Searching starts after root, so root's own item is never matched; root must be non-null.
        TreeModel focusTreeModel = root.rightChild;

        if(focusTreeModel!=null){

            do {
                if (focusTreeModel.gridItem.getItemId().equalsIgnoreCase(nodeToFind)) {
                    return focusTreeModel;
                }
                focusTreeModel = focusTreeModel.rightChild;
            } while (focusTreeModel != null);
        }
        return null;
    }

    /**
     * Counts nodes from the given one to the tail: root→A→B gives 3 from root and 2 from A.
     */
    public int getSize(TreeModel node) {

        int count = 1;
        if (node == null) {
            return 0;
        }
        else
            if (root.rightChild == null && node == root) {
                return count;
            }
            else
                if (node.rightChild != null) {
                    count += getSize(node.rightChild);
                }
        return count;
    }
}
