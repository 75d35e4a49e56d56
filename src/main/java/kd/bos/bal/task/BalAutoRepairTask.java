/*
 * Runs the automatic repair for one balance. For each requested check item (B, then A, then C) it
 * saves a new repair task, builds that task's sub-tasks synchronously and polls until they settle.
 * While polling, it resubmits stuck sub-tasks and continues failed ones a limited number of times,
 * counting attempts in retryCount for the life of this callable. call returns null on success;
 * otherwise it returns the joined timeout, interruption or error text.
 */
package kd.bos.bal.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TaskConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

class BalAutoRepairTask implements Callable<String>{
	private final String balName;
	/**
	 * Counts "goon" attempts per sub-task id; the map is shared by all check items this instance
	 * runs.
	 */
	private final Map<Long,Integer> retryCount;
	private final Set<String> checkItems;
	public BalAutoRepairTask(DynamicObject data){
		this.balName = data.getString("bal");
		this.retryCount = new HashMap<>();

		// checkitem is a comma-separated list such as "A,B"; parts are stored untrimmed, so " B"
		// would not match "B".
		String[] split = data.getString("checkitem").split(",");
		checkItems = new HashSet<>(4);

		for(int i =0; i<split.length;i++){
			checkItems.add(split[i]);
		}
	}

	@Override
	public String call() {
		try{
			List<String> msgs = new ArrayList<>(4);
			// Items run one after another and each waits for its own sub-tasks, so a setting with
			// all three items can run for about three times the two-hour limit.
			if(checkItems.contains("B")){
				String msg = buildTask(TaskConst.TYPE_REPAIR_SPDATA_SUM_BAL);
				if(msg != null){
					msgs.add(msg);
				}
			}
			if(checkItems.contains("A")){
				String msg = buildTask(TaskConst.TYPE_REPAIR_BILL_SPDATA);
				if(msg != null){
					msgs.add(msg);
				}
			}
			if(checkItems.contains("C")){
				String msg = buildTask(TaskConst.TYPE_REPAIR_BILL_DEL);
				if(msg != null){
					msgs.add(msg);
				}
			}
			return  msgs.isEmpty() ? null : String.join(",", msgs);
		}catch(Throwable e){
			BalLogUtil.error("BalAutoRepairTask.call",e);
			// Any failure becomes a returned message holding the trace id and the error text cut
			// by parseMsg, so the pool future completes normally.
			return String.format("tractId=%s,msg=%s", TraceIdUtil.getCurrentTraceIdString(),BalLogUtil.parseMsg(e, 1000));
		}
	}

	private String buildTask(String taskType) {
		DynamicObject task = newTask(taskType);
		// Reloads the saved task by primary key and entity name, so the builder gets the persisted
		// record rather than the object filled in locally.
		task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), task.getDynamicObjectType().getName());

		BalRepairManager.buildCheckRepairTaskSync(task);
		return checkOver(task);
	}

	private String checkOver(DynamicObject task) {
		// The deadline is two hours ahead (7,200,000 ms). Each round sleeps 5 minutes before
		// checking, so the first check comes after 5 minutes and about 24 checks fit before "Task
		// TimeOut 2H" is returned.
		long limit = System.currentTimeMillis() + 2*60*60*1000L;
		try{
			do{
				Thread.sleep(5*60*1000L);
				if(System.currentTimeMillis() > limit){
					return "Task TimeOut 2H";
				}
			}while(!isTaskOver(task));
			return null;
		}catch(InterruptedException e){
			return "Task Interrupted";
		}

	}

	/**
	 * Returns true only when no sub-task of this parent remains outside status F. Each call also
	 * pushes unfinished sub-tasks forward, so it has side effects.
	 */
	private boolean isTaskOver(DynamicObject task) {
		QFilter fs = new QFilter("parenttask", "=", task.getLong("id"));
		fs.and("status", "!=", "F");

		final int batch = 100;

		boolean hasData = false;
		try(DataSet data = QueryServiceHelper.queryDataSet("isTaskOver", "bal_check_repair_task", "id,status,runstatus", fs.toArray(), null)){
			List<Object> goonTaskIds = new ArrayList<>(batch);
			List<Object> reTryTaskIds = new ArrayList<>(batch);
			for(Row row : data){
				Long id = row.getLong("id");
				hasData = true;
				String status = row.getString("status");
				String runStatus = row.getString("runstatus");
				// Status A, or status B while runstatus is not "1", is sent to "retry" in batches
				// of 100; the continue keeps these rows out of the E branch.
				if("A".equals(status) || ("B".equals(status) && !"1".equals(runStatus))){
					reTryTaskIds.add(id);
					if(reTryTaskIds.size() >= batch){
						batchHandle(reTryTaskIds, "retry");
						reTryTaskIds.clear();
					}
					continue;
				}
				// Status E that is not running gets "goon" only while needReTry allows it; after
				// that the row stays in E, keeps the parent unfinished and leads to the timeout.
				if("E".equals(status) && !"1".equals(runStatus) && needReTry(id)){
					goonTaskIds.add(id);
					if(goonTaskIds.size() >= batch){
						batchHandle(goonTaskIds, "goon");
						goonTaskIds.clear();
					}
				}
			}
			if(goonTaskIds.size() > 0){
				batchHandle(goonTaskIds, "goon");
			}
			if(reTryTaskIds.size() > 0){
				batchHandle(reTryTaskIds, "retry");
			}
		}

		// An empty query means every sub-task has reached F.
		return !hasData;
	}

	/**
	 * The first call for an id stores 1, the second 2 and the third 3, so it returns true twice
	 * and false from then on.
	 */
	private boolean needReTry(Long id){
		Integer val = retryCount.get(id);
		int count = val == null ? 1 : val+1;
		retryCount.put(id, count);
		return count <= 2;
	}

	private void batchHandle(List<Object> subTaskIds, String opName){
		OperationServiceHelper.executeOperate(opName, "bal_check_repair_task", subTaskIds.toArray(), null );
	}

	/**
	 * Builds the bal_check_repair header with a fresh global id; taskno is "Auto_" followed by the
	 * base-36 form of a second generated id, so it is not derived from the row id.
	 */
	private DynamicObject newTask(String tasktype){
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair");
		task.set("id", DB.genGlobalLongId());
		task.set("taskno", "Auto_" + ID.longTo36Radix(DB.genGlobalLongId()));
		task.set("tasktype", tasktype);
		task.set("oprange","A");
		task.set("reason","BalAutoRepairTask");
		task.set("bal", this.balName);
		task.set("opresult", "A");
		task.set("creater",1);
		task.set("createdate", new Date());
		// Saves in a new transaction so the header is committed before loadSingle and sub-task
		// building, whatever the caller's transaction does; on failure it marks rollback and
		// rethrows.
		try(TXHandle tx = TX.requiresNew()){
			try{
				SaveServiceHelper.save(new DynamicObject[] {task});
			}catch(Throwable e){
				tx.markRollback();
				throw e;
			}
		}
		return task;
	}
}
