/*
 * Report data plugin that lists async bill records. query reads the filter object put in by the
 * form, then finds the type "1" occurrence database entries, narrowed by balance and database
 * keys. buildDataSet runs one SQL query per entry and unions the results. The bill and operation
 * filters become a shared WHERE clause.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
 * 查询所有的异步单据数据
 *
 */
public class BalAllAsyncBillRpt extends AbstractReportListDataPlugin {

	/**
	 * Set in query and read by buildWhere, so buildWhere must run only after query has assigned
	 * it.
	 */
	private BalAllAsyncBillRptParam param;

	/**
	 * A data set with no columns and no rows, returned when there is nothing to query.
	 */
	private DataSet getEmpty() {
		return Algo.create("BalAllAsyncBillRpt.getEmpty").createDataSet(Collections.emptyList(), new RowMeta(new Field[0]));
	}

	/**
	 * Each filter has its single quotes doubled. With bill a and op save the result is " WHERE
	 * FBILLENTITY = 'a'  AND  FOP = 'save' ". When both are blank it is a single space, so the SQL
	 * it is joined to stays valid.
	 */
	private String buildWhere() {
		List<String> wheres = new ArrayList<>();
		String bill = param.getBill();
		if(StringUtils.isNotBlank(bill)) {
			// 转义单引号，防止 SQL 注入
			wheres.add(" FBILLENTITY = '"+ bill.replace("'", "''") + "' ");
		}

		String op = param.getOp();
		if(StringUtils.isNotBlank(op)) {
			wheres.add(" FOP = '"+ op.replace("'", "''") + "' ");
		}

		if(wheres.isEmpty()) {
			return " ";
		}

		return " WHERE " + String.join(" AND ", wheres);

	}

	@Override
	public DataSet query(ReportQueryParam rqp, Object o) throws Throwable {
		this.param = (BalAllAsyncBillRptParam) rqp.getCustomParam().get(BalAllAsyncBillRptParam.class.getName());
		String balName = param.getBal();
		String[] dbKeys = param.getDbKeys();
		QFilter fs = new QFilter("type","=","1");
		if(StringUtils.isNotBlank(balName)) {
			fs.and("bal","=",balName);
		}
		Set<OccDBInfo> infos = null;
		// With database keys, only those databases are searched; with none, getOccDBInfoWithBalDb
		// is used instead.
		if(dbKeys != null) {
			fs.and("db","in",dbKeys);
			infos = BalUtil.getOccDBInfo(fs);
		}else {
			infos = BalUtil.getOccDBInfoWithBalDb(fs);
		}

		return buildDataSet(infos,buildWhere(),param.getTbStatus());
	}

	private DataSet buildDataSet(Set<OccDBInfo> infos,String where,String tbStatus) {
		if(infos.isEmpty()) {
			return getEmpty();
		}
		DataSet data = null;
		// The first entry's data set goes into data and the rest fill datas from index 0, so the
		// array holds size minus one. Three entries give data plus datas[0..1]; one entry gives an
		// empty array and no union.
		int idx = -1;
		DataSet[] datas = new DataSet[infos.size() + idx];
		for(OccDBInfo info : infos) {
			if(idx == -1) {
				data = getDataSet(BalanceTB.getBalanceTB(info.balName),info.occDb,where,tbStatus );
			}else {
				datas[idx] = getDataSet(BalanceTB.getBalanceTB(info.balName),info.occDb,where,tbStatus );
			}
			idx ++;
		}
		if(data == null) {
			data = getEmpty();
		}
		return datas.length > 0 ? data.union(datas) : data;
	}

	private DataSet getDataSet(BalanceTB bal,String dbKey,String where,String tbStatus) {
		DBRoute db = DBRoute.of(dbKey);
		// Each table read is capped at 10000 rows, and the literal dbkey and tbstatus columns
		// record where each row came from.
		String selectStr = "SELECT TOP 10000 FID ID,FBILLID BILLID,FRULEID UPDATERULE,FBILLENTITY BILLENTITY,FOP OP,FXDBFLAG XDBFLAG,FCREATERID CREATER,FCREATETIME CREATETIME,FPUBLISHTIME PUBLISHTIME";
		// tbStatus "1" reads the async info table and "2" reads the temp async info table; any
		// other value, null included, unions both.
		if("1".equals(tbStatus)) {
			String sql = selectStr + " , '"+ dbKey +"' dbkey , '1' tbstatus FROM " + bal.getOrCreateAsyncInfoTb(db) + where + " ORDER BY FID ASC";
			return DB.queryDataSet("getDataSet", db,sql);
		}else if("2".equals(tbStatus)) {
			String sql = selectStr + " , '"+ dbKey +"' dbkey , '2' tbstatus FROM " + bal.getOrCreateTempAsyncInfoTb(db) + where + " ORDER BY FID ASC";
			return DB.queryDataSet("getDataSet", db,sql);
		}else {
			String infoSql = selectStr + " , '"+ dbKey +"' dbkey , '1' tbstatus FROM " + bal.getOrCreateAsyncInfoTb(db) + where + " ORDER BY FID ASC";
			String tempInfoSql = selectStr + " , '"+ dbKey +"' dbkey , '2' tbstatus FROM " + bal.getOrCreateTempAsyncInfoTb(db) + where + " ORDER BY FID ASC";
			return DB.queryDataSet("getDataSet_01", db,infoSql).union(DB.queryDataSet("getDataSet_02", db,tempInfoSql));
		}
	}

}
