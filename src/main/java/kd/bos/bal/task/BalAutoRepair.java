/*
 * Scheduled job that finds the active auto-repair settings bound to its own schedule and runs one
 * BalAutoRepairTask per setting on a separate pool. It then waits for every task to finish. Each
 * non-null string a task returns counts as a failure message; if there are any, the job fails with
 * them joined by commas, so the scheduler records the run as failed.
 */
package kd.bos.bal.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 自动扫描查询并且处理
 */
public class BalAutoRepair extends AbstractTask{

	/**
	 * Resolves the schedule of the running task from taskId; rows in bal_auto_repair point at a
	 * schedule, so this id decides which settings this run handles.
	 */
	private String getScheduleId(){
		TaskInfo info = ScheduleServiceHelper.queryTask(this.taskId);
		return info.getScheduleId();
	}
	@Override
	public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
		String scheduleId = getScheduleId();
		if(scheduleId == null){
			throw new KDException(new ErrorCode("BalAutoRepair error", "scheduleId is null"));
		}
		try {
			// Only rows with status "1" are picked up; each row supplies the balance name and its
			// check items.
			QFilter fs = new QFilter("status", "=", "1").and("schedule","=",scheduleId);
			DynamicObjectCollection datas = QueryServiceHelper.query("bal_auto_repair", "bal,checkitem", fs.toArray());
			List<Future<String>> results = new ArrayList<>(datas.size());
			for(DynamicObject data : datas){
				results.add(BalPoolUtil.submitByOtherExecutor(new BalAutoRepairTask(data)));
			}

			List<String> msgs = new ArrayList<>(results.size());
			// Waits on each future in submission order, so the job ends only after the slowest
			// task; an exception from get is wrapped by the catch below.
			for(Future<String> result : results){
				String msg = result.get();
				if(msg != null){
					msgs.add(msg);
				}
			}
			if(msgs.size() > 0){
				throw new KDBizException("BalAutoRepair error:"+String.join(",", msgs));
			}
		}catch(Throwable e){
			throw new KDException(new ErrorCode("BalAutoRepair error","execute error"),null, e);
		}
	}

	/**
	 * Static helper that removes history rows of bal_check_repair_task through BalTaskUtil;
	 * execute does not call it.
	 */
	public static void clearInvalidTasks(){
		BalTaskUtil.clearHistoryTask("bal_check_repair_task");
	}
}
