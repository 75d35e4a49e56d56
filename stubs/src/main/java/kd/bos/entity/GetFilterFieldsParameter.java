// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

/**
 * What {@link EntityTypeUtil#createFilterColumns} is asked for.
 */
public class GetFilterFieldsParameter {

    private final MainEntityType entityType;
    private boolean needAliasEmptyFieldProp;
    private boolean needFieldCompareType;
    private boolean needFlexField;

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

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }

    public void setNeedFlexField(boolean needFlexField) {
        this.needFlexField = needFlexField;
    }
}
