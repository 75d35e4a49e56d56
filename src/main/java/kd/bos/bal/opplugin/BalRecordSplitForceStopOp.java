package kd.bos.bal.opplugin;

/**
 * <pre>
 *     记录切割任务，强制终止任务
 * </pre>
 */
public class BalRecordSplitForceStopOp extends AbstractSparseTaskForceStopOp {
}
