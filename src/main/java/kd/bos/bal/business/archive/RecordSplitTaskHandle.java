/*
 * Task handler for record split and record revert jobs, using bal_record_split as the parent table
 * and bal_record_split_task as the child table. addTask picks split or revert by the parent's
 * tasktype and builds one SparseSeqParam per source table. For split these are every local split
 * table of the balance entity; for revert it is only the backup table. buildTaskBySeqParam sets
 * the split id limit and wraps each param in a RecordSplitTask for buildTask. handleTaskMsg later
 * runs each child task, and refuses to run it if the parent was stopped by hand.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalSparseTaskHandle;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * <pre>
 * 描述: 记录拆分和记录恢复任务逻辑
 * 
 */
class RecordSplitTaskHandle extends BalSparseTaskHandle {

	protected RecordSplitTaskHandle() {
		// 父任务表名:bal_record_split, 子任务表名:bal_record_split_task
		super("bal_record_split", "bal_record_split_task", "2");
	}

	@Override
	protected void handleTaskMsg(final TaskMsg msg, final DynamicObject taskInfo) {
		
		String opResult = taskInfo.getString("parenttask.opresult");
		// Parent opresult D means manual termination, so the child is marked E with a message
		// instead of being run.
		if("D".equals(opResult)) {
			taskInfo.set("status","E");
			String showMsg = ResManager.loadKDString("父任务已手工终止，不能再执行操作。", "RecordSplitTaskHandle_0", "bos-biz-balance");
			taskInfo.set("errormsg_tag", showMsg);
			return;
		}
		
		String taskType = taskInfo.getString("parenttask.tasktype");
		
		// Task types other than 1 and 2 leave the child task's status unchanged.
		switch (taskType) {
			// 1拆分
			case "1":
				recordSplit(taskInfo,msg);
				break;
			// 2恢复
			case "2":
				recordRevert(taskInfo,msg);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 执行记录恢复
	 * @param taskInfo
	 * @param msg
	 */
	private void recordRevert(DynamicObject taskInfo, TaskMsg msg) {
		RecordRevert handle = new RecordRevert(taskInfo);
		handle.setTaskMode(msg.getMode());
		handle.revert();
		// Status F is set only after revert returns; if revert throws, the status is not changed
		// here.
		taskInfo.set("status", "F");
	}
	
	/**
	 * 执行记录拆分
	 * @param taskInfo
	 * @param msg
	 */
	private void recordSplit(DynamicObject taskInfo,TaskMsg msg) {
		RecordSplit handle = new RecordSplit(taskInfo);
		handle.setTaskMode(msg.getMode());
		handle.split();
		// As with revert, F is written only when split completes without an exception.
		taskInfo.set("status", "F");
	}

	@Override
	protected void addTask(DynamicObject parentTask) {
		
		String type = parentTask.getString("tasktype");
		
		switch (type) {
			// 1拆分
			case "1":
				addRecordSplitTask(parentTask);
				break;
			// 2恢复
			case "2":
				addRecordRevertTask(parentTask);
				break;
			default:
				break;
		}
	}

	/**
	 * 构建JOB恢复任务
	 * @param parentTask 父任务
	 */
	private void addRecordRevertTask(DynamicObject parentTask) {
		
		String balName = parentTask.getString("bal.id");
		BalanceTB balTb = BalanceTB.getBalanceTB(balName);
		
		String colBackTb = balTb.getColBackTb();
		List<SparseSeqParam> params = new ArrayList<>(1);
		// Revert scans the backup table by fid, because archived rows are held there and not in
		// the balance table.
		params.add(new SparseSeqParam(balTb.getDbRoute(),colBackTb,colBackTb,"fid"));
		
		buildTaskBySeqParam(parentTask,params);
	}
	
	/**
	 * 构建JOB拆分任务
	 * @param parentTask 父任务
	 */
	private void addRecordSplitTask(final DynamicObject parentTask) {
		
		final String balName = parentTask.getString("bal.id");
		final MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
		
		// 获取本地拆分表名
		final String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
		
		List<SparseSeqParam> params = new ArrayList<>(tbs.length);
		
		for(String table : tbs) {
			params.add(new SparseSeqParam(balName, table));
		}
		
		buildTaskBySeqParam(parentTask,params);
	}
	
	private void buildTaskBySeqParam(DynamicObject parentTask,List<SparseSeqParam> params) {
		// Runs before the tasks are built, so each RecordSplitTask receives a param that already
		// carries its limit.
		setLimitInfo(parentTask, params);
		List<Callable<String>> tasks = new ArrayList<>(params.size());
		for(SparseSeqParam param : params) {
			tasks.add(new RecordSplitTask(parentTask, param));
		}
		buildTask(tasks);
	}
	
	private void setLimitInfo(DynamicObject parentTask,List<SparseSeqParam> params){
		String taskType = parentTask.getString("tasktype");
		if("1".equals(taskType)) {//拆分任务设置限制条件参数
			String balName = parentTask.getString("bal.id");
			BalConfig cfg = BalConfig.loadBalConfig(balName);
			// Only split tasks get a max id, computed from the configured archive limit in days,
			// so their ranges stop at that id; revert params keep no limit.
			long limitId = BalUtil.getIdByDays(cfg.getArchiveLimitDay());
			for(SparseSeqParam param : params) {
				param.setMaxLimit(limitId);
			}
		}
	}
}
