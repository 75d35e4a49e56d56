/*
 * Message body for a balance task. It carries the app id, the main task id, the task group, the
 * mode and a flag telling whether publishing succeeded. The class also holds string codes for
 * groups, modes, accounting operation scopes, task statuses and run statuses. Several of these
 * code sets reuse the same letters, so a value only has meaning together with the field it sits
 * in. The class is Serializable so the message can be sent and stored. The getters supply defaults
 * when group or mode was never set.
 */
package kd.bos.bal.common;

import java.io.Serializable;

/**
 * 报文实体 封装任务的唯一标识
 *
 */
public class TaskMsg implements Serializable {

	/**
	 * Task group codes. A message that never had its group set reports GROUP_REPAIR.
	 */
	public static final String GROUP_REPAIR = "1";
	public static final String GROUP_RECORD_SPLIT = "2";
	public static final String GROUP_SPDATA_SPLIT = "3";
	public static final String GROUP_PER_RECORD_SPLIT = "4";

	/**
	 * 任务模式_重试
	 */
	public static final String MODE_RETRY = "A";

	/**
	 * 任务模式_继续
	 */
	public static final String MODE_GOON = "B";

	/**
	 * 任务模式_直接极性修复
	 */
	public static final String MODE_REPAIR = "C";

	/**
	 * 任务核算操作方式_增量
	 */
	public static final String OP_INCREMENT = "A";

	/**
	 * 任务核算操作方式_全量
	 */
	public static final String OP_FULL = "B";

	/**
	 * 任务核算操作方式_按单据范围核算 
	 */
	public static final String OP_BY_BILL_FS = "C";

	/**
	 * 任务核算操作方式_按余额表范围核算 
	 */
	public static final String OP_BY_BAL_FS = "D";


	/**
	 * 任务状态_创建
	 */
	public static final String STATUS_CREATE = "A";
	
	/**
	 * 任务状态_已通知
	 *
	 */
	public static final String STATUS_NOTIFY = "B";

	/**
	 * 任务状态_有差异
	 */
	public static final String STATUS_HAS_DIFF = "C";

	/**
	 * 任务状态_无差异
	 */
	public static final String STATUS_NO_DIFF = "D";

	/**
	 * 任务状态_出现异常
	 */
	public static final String STATUS_ERROR = "E";

	/**
	 * 任务状态_已成功结释
	 */
	public static final String STATUS_SUCCESS = "F";

	/**
	 * 任务执行状态_进行中
	 * 
	 */
	public static final String RUN_STATUS_ING = "1";

	/**
	 * 任务执行状态_已停止
	 */
	public static final String RUN_STATUS_OVER = "2";

	/**
	 * A fixed serialVersionUID lets messages that were serialized earlier still be read after the
	 * class is recompiled, as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 282172916320796381L;

	// 应用id
	private String appId;

	// 标识主任务消息
	private long taskId;

	/* 任务组，拆记录任务 */
	private String taskGroup;

	// 任务模式 重试、继续、极性修复
	private String mode;

	// 原执行任务 出现异常时的 极性修复任务是否推送成功
	private boolean pubSuccess;

	public String getTaskGroup() {
		// The constructor never sets taskGroup, so a message reports the repair group until
		// setTaskGroup is called.
		return taskGroup == null ? GROUP_REPAIR : taskGroup;
	}

	/**
	 * Returns this so the group can be set in the same expression that constructs the message.
	 */
	public TaskMsg setTaskGroup(String taskGroup) {
		this.taskGroup = taskGroup;
		return this;
	}

	public long getTaskId() {
		return taskId;
	}
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getMode() {
		// A null mode is read as MODE_RETRY.
		return mode == null ? MODE_RETRY : mode;
	}
	/**
	 * Despite its name, this setter writes the mode field, which toString also prints under the
	 * label type.
	 */
	public void setType(String type) {
		this.mode = type;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public TaskMsg(String appId, long mainTaskId, String mode) {
		this.appId = appId;
		this.taskId = mainTaskId;
		this.mode = mode;
	}
	/**
	 * 记录推送是否成功
	 * @param pubSuccess 推送是否成功
	 */
	public void setPubSuccess(boolean pubSuccess) {
		// The flag stays false until it is set, both for a new message and for one serialized
		// without it.
		this.pubSuccess = pubSuccess;
	}

	/**
	 * @return 推送是否成功
	 */
	public boolean isPubSuccess() {
		return pubSuccess;
	}

	@Override
	public String toString() {
		return "TaskMsg [appId=" + this.appId + ", taskId=" + this.taskId + ", taskGroup="
				+ this.taskGroup + ", type=" + this.mode + "]";
	}
}
