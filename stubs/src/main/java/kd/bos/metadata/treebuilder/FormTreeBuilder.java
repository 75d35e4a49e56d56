// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds the field tree of an entity.
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
