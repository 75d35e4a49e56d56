// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

/**
 * What {@link EntityTypeUtil#createFilterColumns} is asked for.
 */
public class GetFilterFieldsParameter {

    private final MainEntityType entityType;
    private boolean needAliasEmptyFieldProp;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    MainEntityType getEntityType() {
        return entityType;
    }

    boolean isNeedAliasEmptyFieldProp() {
        return needAliasEmptyFieldProp;
    }

    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
        this.needAliasEmptyFieldProp = needAliasEmptyFieldProp;
    }

    /** The columns offered do not depend on it. */
    public void setNeedFieldCompareType(boolean needFieldCompareType) {
    }

    /** The columns offered do not depend on it. */
    public void setNeedFlexField(boolean needFlexField) {
    }
}
