/*
 * Serializable holder for the report filters, filled by the form in beforeQuery and read by the
 * data plugin in query.
 */
package kd.bos.bal.report;

import java.io.Serializable;

public class BalAllAsyncBillRptParam implements Serializable {

	private static final long serialVersionUID = 3798310634317215103L;

	/**
	 * When null, query does not filter by database and uses getOccDBInfoWithBalDb instead.
	 */
	private String[] dbKeys;

	private String bal;

	private String bill;

	/**
	 * "1" selects the async info table, "2" the temp table, and any other value both.
	 */
	private String tbStatus;

	private String op;

	public String getBal() {
		return bal;
	}

	public void setBal(String bal) {
		this.bal = bal;
	}

	public String getBill() {
		return bill;
	}

	public void setBill(String bill) {
		this.bill = bill;
	}

	public String[] getDbKeys() {
		return dbKeys;
	}

	public void setDbKeys(String[] dbKeys) {
		this.dbKeys = dbKeys;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getTbStatus() {
		return tbStatus;
	}

	public void setTbStatus(String tbStatus) {
		this.tbStatus = tbStatus;
	}

}
