// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Options handed to an operation: named string variables.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }
}
