/*
 * Configures AbstractBalSparseTaskOp for the bal_record_split_task entity with the string "2".
 */
package kd.bos.bal.opplugin;

/**
 * 归档任务-子任务操作
 */
public class BalRecordSplitTaskOp extends AbstractBalSparseTaskOp {
    public BalRecordSplitTaskOp() {
        super("bal_record_split_task", "2");
    }
}
