// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

/**
 * Reads design metadata.
 */
public class MetadataReader {

    public String loadIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
