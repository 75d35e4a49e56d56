/*
 * Reuses the force-stop logic unchanged, so stopping sets opresult "D" and saves.
 */
package kd.bos.bal.opplugin;

public class BalCheckRepairForceStopOp extends AbstractSparseTaskForceStopOp {
}
