/*
 * Holds a wait timeout and wait interval in milliseconds. The constructor caps the timeout at
 * 300000 and keeps the default 1000 interval unless the given interval lies between 500 and the
 * capped timeout, so (400000, 200) gives 300000 and 1000.
 */
package kd.bos.bal.business.core;

import java.io.Serializable;

/**
 * <p>
 * 等待类型, 包含等待超时时间、等待间隔, 单位毫秒
 */
public class WaitType implements Serializable{

    /**5分钟**/
    public static final int MAX_TIMEOUT = 60*1000*5;

    /**最小间隔500毫秒**/
    public static final int MIN_INTERVAL = 500;

    /**默认间隔1000毫秒**/
    public static final int DEF_INTERVAL = 1000*1;

	private static final long serialVersionUID = 9064891914524135226L;

	/**超时时间**/
	int timeOut = 0;

	/**等待间隔**/
	int interval = DEF_INTERVAL;

	public WaitType(int timeOut, int interval) {
		super();
		this.timeOut = timeOut > MAX_TIMEOUT ? MAX_TIMEOUT : timeOut;
		//间隔不可超过超时
		if(interval >= MIN_INTERVAL && interval <= this.timeOut) {
			this.interval = interval;
		}
	}

	@Override
	public String toString() {
		return "WaitType [timeOut=" + timeOut + ", interval=" + interval + "]";
	}

}
