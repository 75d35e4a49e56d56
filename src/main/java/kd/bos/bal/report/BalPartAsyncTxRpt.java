/*
 * Report data plugin that lists async transaction records. It finds the type "2" occurrence
 * database entries, narrowed by balance and database keys. It then reads each entry's transaction
 * table and unions the per-entry data sets.
 */
package kd.bos.bal.report;

import java.util.Collections;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.OccDBInfo;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询所有的异步事务数据
 *
 */
public class BalPartAsyncTxRpt extends AbstractReportListDataPlugin {

	private DataSet getEmpty() {
		return Algo.create("BalAllAsyncBillRpt.getEmpty").createDataSet(Collections.emptyList(), new RowMeta(new Field[0]));
	}

	@Override
	public DataSet query(ReportQueryParam rqp, Object o) throws Throwable {
		BalPartAsyncTxRptParam param = (BalPartAsyncTxRptParam) rqp.getCustomParam().get(BalPartAsyncTxRptParam.class.getName());
		String balName = param.getBal();
		String[] dbKeys = param.getDbKeys();

		// Only type "2" entries are listed here, while the bill report uses type "1".
		QFilter fs = new QFilter("type","=","2");
		if(StringUtils.isNotBlank(balName)) {
			fs.and("bal","=",balName);
		}
		Set<OccDBInfo> infos;
		if(dbKeys != null) {
			fs.and("db","in",dbKeys);
			infos = BalUtil.getOccDBInfo(fs);
		}else {
			infos = BalUtil.getOccDBInfoWithBalDb(fs);
		}

		return buildDataSet(infos);
	}

	private DataSet buildDataSet(Set<OccDBInfo> infos) {
		if(infos.isEmpty()) {
			return getEmpty();
		}
		DataSet data = null;
		int idx = -1;
		// The array holds one fewer than the entry count because the first entry's data set is
		// kept in data; with one entry the array is empty and no union runs.
		DataSet[] datas = new DataSet[infos.size() + idx];
		for(OccDBInfo info : infos) {
			if(idx == -1) {
				data = getDataSet(BalanceTB.getBalanceTB(info.balName),info.occDb);
			}else {
				datas[idx] = getDataSet(BalanceTB.getBalanceTB(info.balName),info.occDb);
			}
			idx ++;
		}
		if(data == null) {
			data = getEmpty();
		}
		return datas.length > 0 ? data.union(datas) : data;
	}

	private DataSet getDataSet(BalanceTB bal,String dbKey) {
		DBRoute db = DBRoute.of(dbKey);
		// Capped at 10000 rows per table; the literal dbkey column tags each row with the database
		// it came from.
		String sql = " SELECT TOP 10000 FTXID TXID,fbal BAL,FXDBFLAG XDBFLAG,FCREATERID CREATER,FCREATETIME CREATETIME,FPUBLISHTIME PUBLISHTIME, '"+ dbKey +"' dbkey FROM " + bal.getOrCreateTxTb(db) + " ORDER BY FTXID ASC";
		return DB.queryDataSet("getDataSet", db,sql);
	}

}
