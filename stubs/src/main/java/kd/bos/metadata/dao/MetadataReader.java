// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.balance.BalanceModelStore;

/**
 * Reads design metadata.
 */
public class MetadataReader {

    /**
     * The metadata id of a deployed balance model, or null when none has the number.
     */
    public String loadIdByNumber(String number, MetaCategory category) {
        return BalanceModelStore.findId(number);
    }
}
