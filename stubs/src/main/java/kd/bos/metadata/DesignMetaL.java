// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata;

/**
 * One language's row of a design metadata's translated texts.
 */
public abstract class DesignMetaL {

    private String localeId;

    public String getLocaleId() {
        return localeId;
    }
}
