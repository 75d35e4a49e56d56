/*
 * Moves balance queue rows out of shared tables into per-balance-model tables in each balance
 * database, then fills in missing fields of rule status rows. afterExecuteSqlWithResult runs
 * doUpdate, which reads the database keys from t_bal_occurred_dbs and calls handleSingleDb for
 * each one. handleSingleDb copies T_BAL_BIZ_TXS rows per model into an "_tx" table and
 * T_BAL_ASYNC_INFO rows per model into an "_as" table, deleting the copied rows in the same
 * transaction. Failures are logged and appended to the shared msg buffer, unless reUpdate has set
 * throwEx, in which case they are rethrown. handleUpdatingRecord runs last in both entry points.
 */
package kd.bos.bal.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalTbUtil;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 风险交易单本地队列表升级核心能力
 *
 */
public class BalTxTbUpgrade implements IUpgradeService {
	/**
	 * Holds one line per failed step, and any content marks the upgrade as failed; it is only ever
	 * appended to, so one instance keeps earlier errors across calls.
	 */
	private final StringBuilder msg = new StringBuilder();
	private static final Log LOG = LogFactory.getLog(BalTxTbUpgrade.class);
	/**
	 * False by default, so the upgrade path records errors and moves on; once reUpdate sets it, it
	 * stays true for this instance and every failure is rethrown.
	 */
	private boolean throwEx;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// 刷新更新状态表数据
		this.doUpdate();
		UpgradeResult result = new UpgradeResult();
		// With no recorded errors the default result is returned; otherwise every collected
		// message follows the localized prefix.
		if (this.msg.length() > 0) {
			result.setSuccess(false);
			String msgPrefix = ResManager.loadKDString("余额模型相关表结构自动升级有异常，可尝试重新执行或者抓取monitor异常日志反馈研发，错误信息：",
					"BalTxTbUpgrade_0", "bos-biz-balance");
			result.setErrorInfo(msgPrefix + this.msg);
		}

		return result;
	}

	/**
	 * 刷新各库的风险交易、异步事务交易表数据：
	 * 1、创建本地相关业务实体交易表：风险交易表、异步事务交易表
	 * 2、迁移原先unionall表里的数据到本地业务实体表中
	 */
	private void doUpdate() {
		// notSupported keeps the scan outside any enclosing transaction, so each migration step
		// commits on its own through requiresNew.
		try (TXHandle ignored = TX.notSupported("handleSingleDb")) {
			// 查询所有余额库
			try (DataSet dbs = DB.queryDataSet("handleSingleDb", IBalance.BAL_DB,
					"select distinct fdb from t_bal_occurred_dbs")) {
				for (Row db : dbs) {
					// Each distinct fdb value is used as a route key for one balance database.
					this.handleSingleDb(db.getString(0));
				}
			}
			// 处理更新状态表
			this.handleUpdatingRecord();
		}
	}

	/**
	 * 按库手动重刷风险交易和异步事务交易
	 *
	 * @param dbKeys 库路由标识
	 */
	public void reUpdate(Set<String> dbKeys) {
		throwEx = true;
		try (TXHandle ignored = TX.notSupported("handleSingleDb")) {
			for (String dbKey : dbKeys) {
				this.handleSingleDb(dbKey);
			}
			// 处理更新状态表
			this.handleUpdatingRecord();
		}
	}

	/**
	 * 风险交易表数据迁移
	 */
	private void handleTxTb(DBRoute db, String bal) {
		try {
			// 动态创建租户下的风险交易队列表
			String tb = MetadataServiceHelper.getDataEntityType(bal).getAlias() + "_tx";
			this.buildTxTb(db, tb);
			String addSql = "INSERT INTO " + tb + "(FTXID, FBAL, FDB, FCREATERID, FCREATETIME) "
					+ "SELECT FTXID, FBAL, FDB, FCREATERID, FCREATETIME " + "FROM T_BAL_BIZ_TXS "
					+ "WHERE FBAL = '" + bal + "' ";
			String delSql = "DELETE FROM T_BAL_BIZ_TXS WHERE FBAL = '" + bal + "' ";
			// The copy and the delete share one new transaction, and any exception marks it for
			// rollback, so they commit or roll back together for this model.
			try (TXHandle tx = TX.requiresNew("handleTxTb")) {
				try {
					DB.execute(db, addSql);
					DB.execute(db, delSql);
				} catch (Exception ex) {
					tx.markRollback();
					throw ex;
				}
			}
		} catch (Throwable t) {
			String msgStr = "handleTxTb error: db = " + db.getRouteKey() + ", bal = " + bal + "\r\n";
			// In collect mode the failure only skips this model; the other models and databases
			// are still processed.
			if (throwEx) {
				throw new RuntimeException(msgStr, t);
			}
			msg.append(msgStr);
			LOG.error(msgStr, t);
		}
	}

	/**
	 * 处理更新状态表数据，将之前未填充余额模型的数据更新上去
	 * 1、查出所有的未填充余额模型的规则
	 * 2、更新状态信息
	 */
	private void handleUpdatingRecord() {
		List<String> ruleIds = new ArrayList<>();
		try (DataSet rules = DB.queryDataSet("handleUpdatingRecord", IBalance.BAL_DB,
				"SELECT DISTINCT FRULEID FROM T_BAL_UPDATING WHERE FBAL = ''")) {
			for (Row row : rules) {
				ruleIds.add(row.getString(0));
			}
		}
		if (ruleIds.isEmpty()) {
			return;
		}
		// Sized for one update per rule, though rules missing from t_bal_updateruledesign or whose
		// metadata fails add nothing.
		List<Object[]> params = new ArrayList<>(ruleIds.size());
		try (DataSet datas = DB.queryDataSet("handleUpdatingRecord", IBalance.BAL_DB,
				"select fid,fbalancetablenumber,fsourceentitynumber from t_bal_updateruledesign where fid" + QFUtil.getIdsFilter(ruleIds, true))) {
			for (Row row : datas) {
				collectorParams(params, row);
			}
		}
		if (params.isEmpty()) {
			return;
		}
		try (TXHandle tx = TX.requiresNew("handleUpdatingRecord")) {
			try {
				// Each parameter array is ordered to match the placeholders: FDB, FBAL, FAPP, then
				// the rule id.
				DB.executeBatch(IBalance.BAL_DB,
						"UPDATE T_BAL_UPDATING SET FDB=?,FBAL=?,FAPP=? WHERE fruleid = ? AND FBAL = ''", params);
			} catch (Exception ex) {
				tx.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * 收集需要更新的状态信息
	 * @param params 更新状态信息集合
	 * @param row 规则相关信息
	 */
	private void collectorParams(List<Object[]> params, Row row) {
		try {
			// The route key and app id come from the rule's source entity metadata, and the
			// balance model number comes from the rule row.
			MainEntityType type = MetadataServiceHelper.getDataEntityType(row.getString("fsourceentitynumber"));
			params.add(new Object[]{type.getDBRouteKey(), row.getString("fbalancetablenumber"),
					type.getAppId(), row.getString("fid")});
		}catch (Throwable e) {
			String msgStr = "collectorParams error:" + row + "\r\n";
			if (throwEx) {
				throw new RuntimeException(msgStr, e);
			}
			msg.append(msgStr);
			LOG.error(msgStr, e);
		}
	}

	/**
	 * 处理单库所有数据
	 * 1、处理风险交易表
	 * 2、处理异步交易表
	 * @param dbKey 余额库或租户编号
	 */
	private void handleSingleDb(String dbKey) {
		DBRoute db = DBRoute.of(dbKey);
		// Databases without this table skip the transaction migration but still go through the
		// async check below.
		if (DB.exitsTable(db, "T_BAL_BIZ_TXS")) {
			// 存在发布时间字段时，执行DDL调整该字段
			if (DB.existColumn(db, "T_BAL_BIZ_TXS", "FPUBLISHTIME")) {
				BalTbUtil.executeDDL(db, "EXEC p_AlterColumn 'T_BAL_BIZ_TXS', 'FPUBLISHTIME', 'NULL', 'NULL', '1001', 'NULL'");
			}
			// 查询各余额模型
			try (DataSet bals = DB.queryDataSet("handleSingleDb-txtb", db,
					"SELECT DISTINCT FBAL FROM T_BAL_BIZ_TXS")) {
				for (Row row : bals) {
					this.handleTxTb(db, row.getString(0));
				}
			}
		}
		/*迁移异步交易表到业务队列的异步交易表*/
		if (DB.exitsTable(db, "T_BAL_ASYNC_INFO")) {
			// 存在发布时间字段时，执行DDL调整该字段
			if (DB.existColumn(db, "T_BAL_ASYNC_INFO", "FPUBLISHTIME")) {
				BalTbUtil.executeDDL(db, "EXEC p_AlterColumn 'T_BAL_ASYNC_INFO', 'FPUBLISHTIME', 'NULL', 'NULL', '1001', 'NULL'");
			}
			List<String> ruleIds = new ArrayList<>();
			try (DataSet rules = DB.queryDataSet("handleSingleDb-asynctb", db, "SELECT DISTINCT FRULEID FROM T_BAL_ASYNC_INFO")) {
				for (Row row : rules) {
					ruleIds.add(row.getString(0));
				}
			}
			// Returning here only skips the async migration, since it is the method's last step.
			if (ruleIds.isEmpty()) {
				return;
			}
			// 需要跨库查询一遍bal库内的信息，查出余额模型，再根据模型手动迁移
			Map<String, List<String>> balRules = new HashMap<>();
			try (DataSet datas = DB.queryDataSet("handleSingleDb-asynctb", IBalance.BAL_DB,
					"select fid,fbalancetablenumber from t_bal_updateruledesign where fid" + QFUtil.getIdsFilter(ruleIds, true))) {
				for (Row data : datas) {
					String bal = data.getString("fbalancetablenumber");
					List<String> ruleList = balRules.get(bal);
					if (ruleList == null) {
						ruleList = new ArrayList<>();
						balRules.put(bal, ruleList);
					}
					ruleList.add(data.getString("fid"));
				}
			}
			for (Map.Entry<String, List<String>> entry : balRules.entrySet()) {
				this.handleAsyncTb(db, entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 单独迁移某个余额模型下所有规则的所有异步任务
	 * @param db 库
	 * @param bal 余额模型
	 * @param rules 规则id集合
	 */
	private void handleAsyncTb(DBRoute db, String bal, List<String> rules) {
		try {
			// 动态创建租户下的异步任务队列表
			String tb = MetadataServiceHelper.getDataEntityType(bal).getAlias() + "_as";
			this.buildAsyncTb(db, tb);
			String fsStr = QFUtil.getIdsFilter(rules, true);
			// Every copied row gets this model's number written as FBAL.
			String addSql = "INSERT INTO " + tb + "(FID, FBILLID, FRULEID, FBAL, FBILLENTITY, FOP, FDB, FCREATERID, FCREATETIME) "
					+ "SELECT FID, FBILLID, FRULEID, '"+ bal +"' FBAL, FBILLENTITY, FOP, FDB, FCREATERID, FCREATETIME "
					+ "FROM T_BAL_ASYNC_INFO WHERE FRULEID " + fsStr;
			// The delete uses the same rule filter as the insert, so it removes the rows that were
			// just copied.
			String delSql = "DELETE FROM T_BAL_ASYNC_INFO WHERE FRULEID " + fsStr;
			try (TXHandle tx = TX.requiresNew("handleAsyncTb")) {
				try {
					DB.execute(db, addSql);
					DB.execute(db, delSql);
				} catch (Exception ex) {
					tx.markRollback();
					throw ex;
				}
			}
		} catch (Throwable t) {
			String msgStr = "handleAsyncTb error: db = " + db.getRouteKey() + ", bal = " + bal + "\r\n";
			if (throwEx) {
				throw new RuntimeException(msgStr, t);
			}
			msg.append(msgStr);
			LOG.error(msgStr, t);
		}
	}

	/**
	 * 构建租户下的异步任务表
	 * @param db 库
	 * @param tb 业务队列表
	 */
	private void buildAsyncTb(DBRoute db, String tb) {
		BalTbUtil.executeDDL(db, BalTbUtil.getCreateAsyncInfoTbSQL(tb));
	}

	/**
	 * 构建租户下的风险交易队列表
	 * @param db 路由
	 * @param tb 业务队列表
	 */
	private void buildTxTb(DBRoute db, String tb) {
		BalTbUtil.executeDDL(db, BalTbUtil.getCreateTxTbSQL(tb));
	}
}
