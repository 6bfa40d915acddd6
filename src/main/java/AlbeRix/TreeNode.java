package AlbeRix;

/**
 * Node of the encoder's match tree.
 */
class TreeNode {
    /**
     * Holds no state of its own.
     */
    public TreeNode() {
    }
}
