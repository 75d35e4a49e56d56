/*
 * Column and code constants for balance snapshot tables, inheriting every IBalance constant. Field
 * names use the F_ prefix and table columns use TF_. BalanceUpdateArgs matches TF_UPDATE_TIME
 * against the update time and TF_READ_TYPE against '1'.
 */
package kd.bos.biz.balance.model;

/**
 * 快照接口
 */
public interface ISnapshot extends IBalance{
	/**
	 * These bill and entry columns record the source bill, entry and update behind each snapshot
	 * row.
	 */
	public static final String F_BILL_NAME = "billname";
	public static final String F_BILL_ID = "billid";
	public static final String F_ENTRY_ID = "entryid";
	public static final String F_UPDATE_TIME = "updatetime";
	public static final String F_IS_NEW = "isnew";
	public static final String F_STATUS = "status";

	/**
	 * These are the status codes for a snapshot that was updated and one that was rolled back.
	 */
	public static final String STATUS_UPDATED = "A";
	public static final String STATUS_ROLLBACKED = "B";

	/**
	 * These are the isnew flag values, with IS_NEW_FLASE holding "0".
	 */
	public static final String IS_NEW_FLASE = "0";
	public static final String IS_NEW_TRUE = "1";
	
	public static final String TF_BILL_NAME = "fbillname";
	public static final String TF_BILL_ID = "fbillid";
	public static final String TF_ENTRY_ID = "fentryid";
	/**
	 * This column holds the update time that BalanceUpdateArgs compares with its updateTime field.
	 */
	public static final String TF_UPDATE_TIME = "fupdatetime";
	public static final String TF_IS_NEW = "fisnew";
	public static final String TF_STATUS = "fstatus";
	
	/**
	 * 快照后缀
	 */
	public static final String SUFFIX_SP = "_sp";
	
	/**
	 * 更新类型
	 */
	public static final String F_UPDATE_TYPE = "updatetype";
	/**
	 * 更新类型
	 */
	public static final String TF_UPDATE_TYPE = "fupdatetype";
	
	/**
	 * 更新规则ID
	 */
	public static final String F_UPDATE_RULE = "updaterule";
	/**
	 * 更新规则ID
	 */
	public static final String TF_UPDATE_RULE = "fupdateruleid";
	
	public static final String F_BILL_NO = "billno";
	
	public static final String F_ENTRY_SEQ = "entryseq";
	
	public static final String TF_BILL_NO = "fbillno";
	
	public static final String TF_ENTRY_SEQ = "fentryseq";
	
	/**
	 * This column is filtered with the literal '1', which equals READ_TYPE_TRUE, to keep rows for
	 * the snapshot quantity merge.
	 */
	public static final String TF_READ_TYPE = "freadtype";
	
	public static final String F_READ_TYPE = "readtype";
	
	public static final String TF_MOVE_TYPE = "fmovetype";
	
	public static final String F_MOVE_TYPE = "movetype";
	
	public static final String TF_COVER_FLAG = "fcoverflag";
	
	public static final String F_COVER_FLAG = "coverflag";
	
	/**
	 * These are the move type codes for a deleted row ("0") and an added row ("1").
	 */
	public static final String MOVE_TYPE_DEL = "0";

	public static final String MOVE_TYPE_ADD = "1";

	public static final String READ_TYPE_FALSE = "0";

	public static final String READ_TYPE_TRUE = "1";

	public static final String COVER_FLAG_TRUE = "1";
	
	public static final String COVER_FLAG_FALSE = "0";
	
	/**
	 * 是否同步
	 */
	public static final String TF_SYNC = "fsync";
	
	public static final String F_SYNC = "sync";
	
	/**
	 * These are the values of the fsync column.
	 */
	public static final String SYNC_TRUE  = "1";
	
	public static final String SYNC_FALSE = "0";
	
	/**
	 * 事务创建时间
	 */
	public static final String F_CREATE_TIME = "createtime";
	/**
	 * 事务创建时间
	 */
	public static final String TF_CREATE_TIME = "fcreatetime";
	
	/**
	 * 事务移动时间
	 */
	public static final String F_MOVE_TIME = "movetime";
	/**
	 * 事务移动时间
	 */
	public static final String TF_MOVE_TIME = "fmovetime";
}
