/*
 * Scheduled job that deletes bal_balance_log rows whose start time, and bal_error_log rows whose
 * create time, are older than a retention window counted back from the service time. Both deletes
 * use the same cutoff.
 */
package kd.bos.bal.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BalClearLog extends AbstractTask {
	/**
	 * hold_day is clamped to the range 1..60, so 0 becomes 1 and 90 becomes 60; a missing or
	 * non-numeric value throws inside the try and gives the default of 15.
	 */
	private int getHoldDay(Map<String, Object> params) {
		try {
			int day = Integer.parseInt(params.get("hold_day").toString());
			if(day < 1) {
				day = 1;
			}else if(day > 60){
				day = 60;
			}
			return day;
		}catch(Throwable e) {
			return 15;
		}
	}
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// The negated day count moves the calendar back; with hold_day 15, rows older than the
		// current time minus 15 days are removed.
		int day = -1 * getHoldDay(params);
		Date now = TimeServiceHelper.now();
		Calendar date = Calendar.getInstance();
		date.setTime(now);
		date.add(Calendar.DAY_OF_MONTH, day);
		QFilter fs = new QFilter("start", "<", date.getTime());
		DeleteServiceHelper.delete("bal_balance_log", fs.toArray());
		
		fs = new QFilter("createtime", "<", date.getTime());
		DeleteServiceHelper.delete("bal_error_log", fs.toArray());
	}

}
