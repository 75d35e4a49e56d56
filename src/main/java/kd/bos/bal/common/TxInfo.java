package kd.bos.bal.common;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 事务信息：一次更新中某条规则对应的事务
 *
 */
public class TxInfo {
	private final long txid;
	private final UpdateRule rule;
	private final boolean sync;
	/**
	 * 0 while running; BalEngine sets 2 on success and 3 on failure, possibly from another thread.
	 */
	private volatile int status;

	/**
	 * status starts at 0, running, until BalEngine sets it.
	 */
	public TxInfo(long txId, UpdateRule rule, boolean sync) {
		this.txid = txId;
		this.rule = rule;
		this.sync = sync;
	}

	public long getTxid() {
		return txid;
	}

	public UpdateRule getRule() {
		return rule;
	}

	public boolean isSync() {
		return sync;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any value is accepted, and the last write wins.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
