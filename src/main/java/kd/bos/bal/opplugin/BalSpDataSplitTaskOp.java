/*
 * Passes bal_spdata_split_task and "3" to AbstractBalSparseTaskOp's constructor.
 */
package kd.bos.bal.opplugin;

public class BalSpDataSplitTaskOp extends AbstractBalSparseTaskOp {

    public BalSpDataSplitTaskOp() {
        super("bal_spdata_split_task", "3");
    }

}
