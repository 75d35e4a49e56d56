// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

/**
 * Design metadata rows gathered under one id, written out as a deploy file.
 */
public class DeployMetadata {

    private String id;
    private final List<Object> designMetas = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Object> getDesignMetas() {
        return designMetas;
    }

    public DeployFile toDeployFile(String fileName) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
