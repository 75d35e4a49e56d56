// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Which properties of an entity a field tree shows.
 */
public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean includeAllMasterProps;
    private boolean onlyPhysicsField;
    private IDataEntityProperty matchedProperty;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeAllMasterProps() {
        return includeAllMasterProps;
    }

    public void setIncludeAllMasterProps(boolean includeAllMasterProps) {
        this.includeAllMasterProps = includeAllMasterProps;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public void addMatchedClassTypes(Class<?>... types) {
        matchedClassTypes.addAll(Arrays.asList(types));
    }
}
