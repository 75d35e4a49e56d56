// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Checks the data entities of an operation before it runs. Errors are kept per data entity; a
 * data entity with an error is left out of the operation, a fatal error stops the whole
 * operation.
 */
public abstract class AbstractValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
    private boolean fatal;

    public abstract void validate();

    /**
     * The key of the operation being checked.
     */
    public String getOperateKey() {
        return operateKey;
    }

    /**
     * The data entities to check.
     */
    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /**
     * Sets the operation and the data entities to check; called by the host before validate.
     */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.errors.clear();
        this.fatal = false;
    }

    /**
     * The messages added so far, per data entity; read by the host after validate.
     */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    /**
     * Whether an error stops the whole operation; read by the host after validate.
     */
    public boolean isFatal() {
        return fatal;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
        fatal = true;
    }
}
