// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

/**
 * The developer (ISV) the environment belongs to.
 */
public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
