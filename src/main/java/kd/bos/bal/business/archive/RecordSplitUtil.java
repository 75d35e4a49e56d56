/*
 * Archives balance records with zero occurrence amounts into a compact backup and rebuilds them
 * again. Archiving selects the given ids whose occurrence columns are all zero and serialises each
 * row's record-split columns as a JSON array headed by a version number. That array is gzipped and
 * Base64-encoded, written to the backup table keyed by keycol, and the original rows are deleted,
 * all in one new transaction. The version comes from bal_record_split_ver, where applyVer4ColList
 * adds a new version whenever the balance table's column list changes. Rebuilding decodes a
 * backup, looks up the column list for its version through a per-account cache, and sets the
 * values back onto new entity objects.
 */
package kd.bos.bal.business.archive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <pre>
 * 描述: 记录拆分和恢复工具类
 * 
 */
class RecordSplitUtil {

	//缓存键:租户账套_余额表名  缓存值:(键:版本，值:科目字段列表)
	private static final Map<String, ConcurrentHashMap<Integer, List<String>>> VER_CACHE = new ConcurrentHashMap<>();
	
	/**
	 * 根据版本号查询记录拆分代码对应的业务科目列表
	 * @param balName bal名称
	 * @param ver 版本号
	 * @return 科目列表
	 */
	static List<String> queryColList(String balName,int ver){
		
		// The key includes the account id, so entries for different accounts with the same balance
		// name stay apart.
		final String key = RequestContext.getOrCreate().getAccountId() + "_" + balName;
		final Map<Integer, List<String>> cacheItem = VER_CACHE.computeIfAbsent(key, (k)-> new ConcurrentHashMap<>());
		List<String> colList = cacheItem.get(ver);
		if(colList == null) {
			colList = queryColListFromDB(balName, ver);
			// The check runs before the put, so a map can reach 101 versions; the next miss then
			// clears all of them and caches just the new one.
			if(cacheItem.size() > 100) {//最多缓存100个版本信息
				cacheItem.clear();
			}
			// Empty results are not cached, so a version missing from the database is queried
			// again on every call.
			if(!colList.isEmpty()) {
				cacheItem.put(ver, colList);
			}
		}
		return colList;
	}
	
	private static List<String> queryColListFromDB(String balName,int ver){
		QFilter fs = new QFilter("ver","=",ver).and("bal","=",balName);
		DynamicObject info = QueryServiceHelper.queryOne("bal_record_split_ver", "col_tag", fs.toArray());
		if(info != null) {
			String cols = info.getString("col_tag");
			return buildCols(cols);
		} else {
			return Collections.emptyList();
		}
	}
	
	private static List<String> buildCols(String cols){
		if(cols != null) {
			// Order matters: position i in this list matches position i+1 in a backup's JSON
			// array.
			String[] colArr = cols.split(",");
			List<String> colList = new ArrayList<>(colArr.length);
			for(String col : colArr) {
				colList.add(col);
			}
			return Collections.unmodifiableList(colList);
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * 申请返回拆分表字段列表
	 * @param balName bal名称
	 * @return 拆分表字段列表对应的版本号，返回-1表示申请失败
	 */
	static synchronized int applyVer4ColList(String balName) {
		// synchronized covers threads in this JVM, and the DLock extends exclusion across nodes.
		// tryLock does not wait, so a concurrent caller gets -1 instead of a version.
		try(DLock lock = DLock.create("Bal_applyVer4ColList_" + balName)){
			if(lock.tryLock()) {
				
				BalanceTB bal = BalanceTB.getBalanceTB(balName);
				
				QFilter fs = new QFilter("bal","=",balName);
				
				// Sorted by ver descending so the first row is the latest version.
				DynamicObjectCollection datas = QueryServiceHelper.query("applyVer4ColList", "bal_record_split_ver", "ver,col_tag", fs.toArray(), "ver desc");
				
				int ver = 1;
				
				if(datas != null && !datas.isEmpty()) {//数据库已存在数据
					DynamicObject info = datas.get(0);
					ver = info.getInt("ver");
					List<String> colList = buildCols(info.getString("col_tag"));
					// If the latest stored list differs from the current one, version ver+1 is
					// written and returned; otherwise the existing version is reused.
					if(!checkColList(colList,bal.getColList4RecordSplit())){//需要记录新版本的科目字段列表
						ver++;
						addVerInfo(ver,bal);
					}
				} else {//数据库不存在数据,添加新记录
					addVerInfo(ver,bal);
				}
				return ver;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * 检查当前余额表的科目字段列表是否与指定的科目字段列表相一致
	 * @param taskColList 记录拆分代码对应的科目字段列表
	 * @param balColList 余额表的科目字段列表
	 * @return boolean 是否相一致
	 */
	static boolean checkColList(List<String> taskColList,List<String> balColList) {
		
		// The comparison is order-sensitive: [a,b] and [b,a] count as different and lead to a new
		// version.
		if(taskColList.size() != balColList.size()) {
			return false;
		}
		int len = taskColList.size();
		for(int i = 0; i < len; i++) {
			if(!taskColList.get(i).equals(balColList.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	private static void addVerInfo(int ver,BalanceTB bal) {
		//记录该版本对应的业务科目
		DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bal_record_split_ver");
		info.set("ver", ver);
		info.set("bal", bal.getName());
		info.set("createdate", new Date());
		info.set("creater", RequestContext.getOrCreate().getCurrUserId());
		info.set("col_tag",String.join(",", bal.getColList4RecordSplit()));

		// Saved in its own transaction so the version row commits even if the caller's work later
		// rolls back.
		try(TXHandle tx = TX.requiresNew("addVerInfo")){
			SaveServiceHelper.save(new DynamicObject[] {info});
		}
	}
	
	/**
	 * 压缩余额表记录按照指定字段进行压缩
	 * @param balData 余额表记录
	 * @param sortCols 余额表科目字段列表
	 * @param ver 记录拆分代码对应的版本号
	 * @return String 返回压缩且使用Base64编码后的字符串
	 * @throws IOException 
	 */
	static String zipRecordByRow(Row balData,List<String> sortCols,int ver) throws IOException {
		String jsonStr = toJsonRecord(balData, sortCols, ver);
		return zipRecord(jsonStr);
	}
	
	private static String zipRecord(String str) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(str.getBytes("UTF-8"));
			// gzip is closed before the buffer is read so the gzip trailer is written; the later
			// close by try-with-resources does nothing further.
			gzip.close();
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}
	}
	
	static String unZipRecord(String base64Str) throws IOException {
		
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			
			try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(base64Str));
				 GZIPInputStream zipIn = new GZIPInputStream(in)) {
				
				byte[] bytes = new byte[1024];
				int len = -1;
				while((len = zipIn.read(bytes)) != -1) {
					out.write(bytes, 0, len);
				}
				// Decoding as UTF-8 matches the encoding used in zipRecord.
				return out.toString("UTF-8");
			}
		}
	}
	
	/**
	 * 将余额表数据转换为Json格式字符串
	 * @param balData 余额表数据
	 * @param sortCols 余额表字段列表
	 * @param ver 记录拆分代码对应的版本号
	 * @return String 以Json数组形式存储的记录拆分代码对应的业务数据
	 */
	private static String toJsonRecord(Row balData,List<String> sortCols,int ver){
		Object[] vals = new Object[sortCols.size() + 1];
		// For example, version 3 with columns [a,b] gives [3, value of a, value of b].
		vals[0] = ver;//第一个值为版本号
		for(int i = 0; i < sortCols.size();i++) {
			vals[i + 1] = balData.get(sortCols.get(i));
		}
		return JSON.toJSONString(vals);
	}
	
	/**
	 * 删除余额表零发生额记录并备份记录
	 * @param ver 记录拆分代码对应版本
	 * @param bal 余额表
	 * @param balIds 待归档的余额表记录
	 * @param isAutoRepair 是否对余额表进行修复
	 */
	static void archiveZeroRecord(int ver,BalanceTB bal,List<Long> balIds,boolean isAutoRepair) {

		// Repair runs before the zero-occurrence query, so the query sees the repaired values.
		if(isAutoRepair) {
			BalRepairManager.repairSpDataSumBal(bal,balIds);//修正余额数据
		}

		QFilter fs = buildFs4ArchiveZeroRecord(bal,balIds);
		
		List<String> colList = bal.getColList4RecordSplit();
		
		List<Object[]> params = new ArrayList<>(balIds.size());
		List<Object> ids = new ArrayList<Object>(balIds.size());

		try (DataSet balDatas = QueryServiceHelper.queryDataSet("archiveZeroRecord", bal.getName(), "keycol,id," + String.join(",", colList),
				fs.toArray(), null)) {
			for (Row balData : balDatas) {
				buildParams(params, ids, balData, colList,ver);
			}
		}
		
		// Nothing is done when no listed id has all occurrence columns at zero, or when every row
		// failed to compress.
		if(params.isEmpty() || ids.isEmpty()) {
			return;
		}
		
		// Only keycol, the first element of each param row, is needed for the delete.
		List<Object[]> keycols = new ArrayList<Object[]>(params.size());
		for(Object[] param : params) {
			keycols.add(new Object[] {param[0]});
		}
		
		try(TXHandle tx = TX.requiresNew("archiveZeroRecord")){
			
			try {
				
				//按照keycol清理原有的压缩信息
				DB.executeBatch(bal.getDbRoute(),"DELETE FROM " + bal.getColBackTb() + " WHERE FKEYCOL = ?",keycols);
				
				DB.executeBatch(bal.getDbRoute(),"INSERT INTO " + bal.getColBackTb() + " (FKEYCOL,FID,FCOLBACK) VALUES (?,?,?)",params);
				
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(bal.getName()), ids.toArray());
			} catch(Throwable e) {
				tx.markRollback();
				BalLogUtil.saveError("RecordSplitTaskHandle", "keycols.size=" + keycols.size(), "archiveZeroRecord", e);
			}
		}
	}
	
	private static void buildParams(List<Object[]> params,List<Object> ids,Row balData,List<String> colList,int ver){
		try {
			long id = balData.getLong("id");
			String backInfo = zipRecordByRow(balData, colList,ver);
			params.add(new Object[] {balData.getString("keycol"), id, backInfo});
			ids.add(id);
		} catch (IOException e) {
			BalLogUtil.error("RecordSplitTaskHandle.buildParams error: balData = " + balData, e);
		}
	}
	
	/**
	 * 根据指定的keycol取得备份记录并重建对应的业务数据
	 * @param bal 余额表
	 * @param keys keycol集合
	 * @return Map 键：keycol，值：重建后的余额表对象
	 */
	static Map<String, DynamicObject> loadBalBackRecordByKeycol(BalanceTB bal,Collection<String> keys) {
		String filter = " FKEYCOL " + QFUtil.getIdsFilter(keys, true);
		return loadBalBackRecord(bal,filter);
	}
	
	/**
	 * 根据指定的SQL条件取得备份记录并重建对应的业务数据
	 * @param bal 余额表
	 * @param filter SQL条件
	 * @return Map 键：keycol，值：重建后的余额表对象
	 */
	private static Map<String, DynamicObject> loadBalBackRecord(BalanceTB bal,String filter) {
		
		Map<String, DynamicObject> reBuildRecords = new HashMap<>();
		
		String modifyTimeCol = bal.getModifyTimeCol();
		
		Date initDate = new Date(0);
		
		try (DataSet infos = DB.queryDataSet("loadBalBackRecord",bal.getDbRoute(),"SELECT FKEYCOL,FID,FCOLBACK FROM " + bal.getColBackTb() + " WHERE " + filter) ){
			RowMeta rowMeta = infos.getRowMeta();
			int idxKey = rowMeta.getFieldIndex("FKEYCOL");
			int idxId = rowMeta.getFieldIndex("FID");
			int idxCol = rowMeta.getFieldIndex("FCOLBACK");
			String balName = bal.getName();
			for (Row info : infos) {
				DynamicObject balRecord = BusinessDataServiceHelper.newDynamicObject(balName);
				if(modifyTimeCol != null) {
					balRecord.set(modifyTimeCol, initDate);//设置默认余额表的修改时间，避免继续保存出错
				}
				String keyCol = info.getString(idxKey);
				balRecord.set("keycol", keyCol);
				balRecord.set("id", info.getLong(idxId));
				// Records whose backup cannot be decoded are left out of the map, so the caller
				// gets only keys that were rebuilt.
				if(reBuildRecord(balName, balRecord, info.getString(idxCol))) {
					reBuildRecords.put(keyCol, balRecord);
				}
			}
		}
		
		return reBuildRecords;
	}
	
	private static boolean reBuildRecord(String balName,DynamicObject balRecord,String colBackInfo){

		try {
			String jsonData = unZipRecord(colBackInfo);
			JSONArray vals = JSON.parseArray(jsonData);
			int ver = vals.getIntValue(0);//第一个值为版本号
			// Uses the column list of the version stored in the backup, not the current one, so
			// older backups rebuild with their own columns. An unknown version yields an empty
			// list, so only keycol, id and the modify time are set.
			List<String> colList = queryColList(balName, ver);
			for (int i = 0; i < colList.size(); i++) {
				String col = colList.get(i);
				Object val = vals.get(i + 1);
				balRecord.set(col, val);
			}
			return true;
		} catch (Exception e) {
			BalLogUtil.error("unZipRecord error: balName=" + balName + ", keycol=" + balRecord.getString("keycol") + ", colBackInfo=" + colBackInfo, e);
			return false;
		}
	}
	
	/**
	 * 构建发生额为零的过滤条件
	 * @param bal 余额表
	 * @return QFilter 过滤条件
	 */
	static QFilter buildOccQtyFs(BalanceTB bal) {
		// Returns null when the balance has no occurrence columns; otherwise it is an AND of col =
		// 0 for each column.
		QFilter fs = null;
		Set<String> occCols = bal.getOccCols();
		for(String occCol : occCols) {
			fs = fs == null ? new QFilter(occCol, "=", 0) : fs.and(occCol, "=", 0);
		}
		return fs;
	}
	
	private static QFilter buildFs4ArchiveZeroRecord(BalanceTB bal,List<Long> balIds) {
		// Restricts the given ids to those whose occurrence columns all equal zero; with no
		// occurrence columns, only the id filter applies.
		QFilter fs = new QFilter("id", "in", balIds);
		Set<String> occCols = bal.getOccCols();
		for(String occCol : occCols) {
			fs.and(occCol,"=", 0);
		}
		return fs;
	}
}
