// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a plugin name the fields it needs loaded on the data entities.
 */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    /**
     * The fields to load; plugins add to this list.
     */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
