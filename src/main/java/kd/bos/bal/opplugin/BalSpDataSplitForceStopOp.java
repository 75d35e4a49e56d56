/*
 * Declares no members, so all behaviour comes from AbstractSparseTaskForceStopOp.
 */
package kd.bos.bal.opplugin;

public class BalSpDataSplitForceStopOp extends AbstractSparseTaskForceStopOp {

}
