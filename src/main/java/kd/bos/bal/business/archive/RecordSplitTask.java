/*
 * Turns one sparse sequence of id ranges into child task records for a parent split or revert
 * task. The constructor takes a per-thread counter that numbers child tasks. call() opens the
 * sequence and builds one bal_record_split_task row per range with status A. Rows are saved in
 * batches of 1000, each batch in its own new transaction. The sequence is closed in finally
 * whatever the outcome, and any failure is logged and rethrown with the trace id.
 */
package kd.bos.bal.business.archive;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * <pre>
 * 描述: 记录拆分任务
 *
 */
class RecordSplitTask implements Callable<String> {

	//记录拆分任务编号
	private static final ThreadLocal<AtomicInteger> TASK_COUNT = new ThreadLocal<>();
	
	/**
	 * Shared by every task constructed on the same thread, so numbering continues across those
	 * tasks instead of restarting at 1.
	 */
	private final AtomicInteger taskCount;
	private final DynamicObject parentTask;
	private final SparseSeqParam sparseSeqParam;
	
	/**
	 * 构造函数
	 * @param parentTask
	 * @param sparseSeqParam
	 */
	public RecordSplitTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam) {
		AtomicInteger taskCount = TASK_COUNT.get();
		if(taskCount == null) {
			taskCount = new AtomicInteger(1);
			TASK_COUNT.set(taskCount);
		}
		this.taskCount = taskCount;
		this.parentTask = parentTask;
		this.sparseSeqParam = sparseSeqParam;
	}
	
	private String buildTaskNo(NumberFormat mat) {
		// The counter is zero-padded to six digits: parent task no T and counter 7 give T_000007,
		// while values above 999999 print with more digits.
		return parentTask.getString("taskno") + "_" + mat.format(taskCount.getAndIncrement());
	}
	
	private String buildMsgAppId(){
		String entity = parentTask.getString("bal.id");
		return MetadataServiceHelper.getDataEntityType(entity).getAppId();
	}
	
	@Override
	public String call() throws Exception {

		SparseSeq sparseSeq = null;
		String traceId = "";
		
		try {
			
			//请求的Trace
			traceId = TraceIdUtil.getCurrentTraceIdString();
			//当前用户
			final DecimalFormat mat = new DecimalFormat("000000");
			final long userId = RequestContext.getOrCreate().getCurrUserId();
			final Date now = new Date();

			sparseSeq = SparseSeq.getSparseSeq(sparseSeqParam);
			
			List<DynamicObject> tasks = new ArrayList<>(1000);
			final long sparseSeqId = sparseSeq.getId();
			final String msgAppId = buildMsgAppId();
			
			while (sparseSeq.hasNext()) {
				
				long[] idRange = sparseSeq.next();
				
				DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_record_split_task");
				task.set("taskno", buildTaskNo(mat));
				task.set("msgappid", msgAppId);
				task.set("managertraceid", traceId);
				task.set("parenttask",parentTask.getPkValue());
				task.set("sparseseq", sparseSeqId);
				task.set("fromid", idRange[0]);
				task.set("toid", idRange[1]);
				task.set("status", "A");//A-未执行
				task.set("creater", userId);
				task.set("createdate", now);
				tasks.add(task);
				
				// Flushing at 1000 bounds memory; since each batch uses requiresNew, batches saved
				// earlier stay committed even if a later one fails.
				if(tasks.size() >= 1000) {
					saveTasks(tasks);
					tasks.clear();
				}
			}
			
			// Saves the remainder; for example, 2500 ranges give batches of 1000, 1000 and 500.
			if (!tasks.isEmpty()) {
				saveTasks(tasks);
			}
		} catch (Throwable e) {
			BalLogUtil.error("RecordSplitTask.error:", e);
			throw new RuntimeException("RecordSplitTask.error: TraceId = " + traceId, e);
		} finally {
			if(sparseSeq != null) {
				sparseSeq.close();
			}
		}
		
		// The result is always null; callers learn of failure only through the thrown exception.
		return null;
	}
	
	private void saveTasks(List<DynamicObject> tasks) {
		// requiresNew commits this batch independently of any surrounding transaction.
		try(TXHandle tx = TX.requiresNew("saveTasks")) {
			SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
		}
	}
}
