// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.treebuilder;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Builds the field tree of an entity: the entity at the root, a "billhead" node with the header
 * fields, and a node per entry with its fields. Node ids are field keys.
 */
public class FormTreeBuilder {

    /**
     * The tree of the entity's fields that pass the option (null: every field but the primary
     * key): the primary key when asked, only fields of the matched classes, only fields of the
     * matched property's kind, only fields with a column; with all master props, a base data
     * field also lists the matching fields of the entity it references ("field.key").
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        PropTreeBuildOption op = option == null ? new PropTreeBuildOption() : option;
        TreeNode root = new TreeNode(null, entityType.getName(), caption(entityType.getDisplayName() == null
                ? null : entityType.getDisplayName().getLocaleValue(), entityType.getName()));
        TreeNode head = new TreeNode(root.getId(), "billhead", root.getText());
        root.addChild(head);
        if (op.isIncludePKField() && entityType.getPrimaryKey() != null) {
            head.addChild(new TreeNode(head.getId(), entityType.getPrimaryKey().getName(),
                    caption(null, entityType.getPrimaryKey().getName())));
        }
        addFields(head, entityType, op);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                TreeNode entry = new TreeNode(root.getId(), prop.getName(), caption(prop));
                addFields(entry, ((EntryProp) prop).getItemType(), op);
                if (entry.getChildren() != null) {
                    root.addChild(entry);
                }
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, PropTreeBuildOption op) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp || prop == type.getPrimaryKey() || "seq".equals(prop.getName())) {
                continue;
            }
            boolean match = matches(prop, op);
            TreeNode node = new TreeNode(parent.getId(), prop.getName(), caption(prop));
            if (op.isIncludeAllMasterProps() && prop instanceof BasedataProp) {
                MainEntityType ref = MetadataServiceHelper.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                for (IDataEntityProperty sub : ref.getProperties()) {
                    if (!(sub instanceof EntryProp) && matches(sub, op)) {
                        node.addChild(new TreeNode(node.getId(), prop.getName() + "." + sub.getName(),
                                node.getText() + "." + caption(sub)));
                    }
                }
            }
            if (match || node.getChildren() != null) {
                parent.addChild(node);
            }
        }
    }

    private static boolean matches(IDataEntityProperty prop, PropTreeBuildOption op) {
        if (op.isOnlyPhysicsField() && (prop.getAlias() == null || prop.getAlias().isEmpty())) {
            return false;
        }
        List<Class<?>> classes = op.getMatchedClassTypes();
        if (!classes.isEmpty() && classes.stream().noneMatch(c -> c.isInstance(prop))) {
            return false;
        }
        IDataEntityProperty matched = op.getMatchedProperty();
        if (matched == null) {
            return true;
        }
        if (matched instanceof BasedataProp) {
            return prop instanceof BasedataProp;
        }
        return !(prop instanceof BasedataProp) && matched.getPropertyType() != null
                && matched.getPropertyType().equals(prop.getPropertyType());
    }

    private static String caption(IDataEntityProperty prop) {
        return caption(prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue(), prop.getName());
    }

    private static String caption(String name, String key) {
        return name == null || name.isEmpty() ? key : name;
    }
}
