/*
 * Form plugin for the async bill report. It fills the db_s combo with the occurrence database
 * keys, limits the balance picker to balances with type "1" entries, and packs the filter fields
 * into a BalAllAsyncBillRptParam for the data plugin.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.FormUtil;
import kd.bos.bal.common.OccDBInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class BalAllAsyncBillRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	private static final String FS_COL_BAL = "balancetb_s";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener beforeF7Select would not run for the balance field, and the picker
		// would not be filtered.
		FormUtil.addF7Listener(this, FS_COL_BAL);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		initDBKeys();
	}
	
	private void initDBKeys() {
		List<ComboItem> combos = new ArrayList<>(16);
		String[] dbKeys = getDbKeys();
		for(String dbKey : dbKeys) {
			combos.add(new ComboItem(new LocaleString(dbKey), dbKey));
		}
		ComboEdit item = this.getView().getControl("db_s");
		item.setComboItems(combos);
	}
	
	private String[] getDbKeys(){
		// The keys are cached in the page cache as one comma-joined string. The first call
		// computes and stores them, and later calls split the cached string.
		String dbStrs = getPageCache().get("db_keys");
		if(dbStrs == null) {
			String[] dbkeys =  getOccDBInfo().toArray(new String[0]);
			dbStrs = String.join(",", dbkeys);
			getPageCache().put("db_keys",dbStrs);
			return dbkeys;
		}else {
			// A cached empty string means there are no keys; it maps to an empty array rather than
			// the one blank element that split would give.
			return  "".equals(dbStrs) ? new String[0]: dbStrs.split(",");
		}
		
	}
	
	
	private Collection<String> getOccDBInfo(){
		QFilter fs = new QFilter("type","=","1"); 
		Set<OccDBInfo> occInfos = BalUtil.getOccDBInfoWithBalDb(fs);
		// Collecting into a set keeps each database key only once, even when several balances
		// share a database.
		return occInfos.stream().map(v -> v.occDb).collect(Collectors.toSet());
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		BalAllAsyncBillRptParam param = new BalAllAsyncBillRptParam();
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObject entity = data.getDynamicObject(FS_COL_BAL);
		if (entity != null) {
			param.setBal(entity.getString("id"));
		}
		entity = data.getDynamicObject("billentity_s");
		if (entity != null) {
			param.setBill(entity.getString("id"));
		}
		
		param.setOp(data.getString("op_s"));
		
		String dbs = data.getString("db_s");
		Set<String> dbSet = BalUtil.splitCombColToList(dbs);
		// When no database is chosen, all cached keys are passed, so the query searches every
		// known database through getOccDBInfo.
		param.setDbKeys(dbSet.isEmpty() ? getDbKeys() : dbSet.toArray(new String[0]));
		
		
		param.setTbStatus(data.getString("tbstatus_s"));
		
		// The key must match the one BalAllAsyncBillRpt.query reads, or it finds no parameter
		// object.
		queryParam.getCustomParam().put(BalAllAsyncBillRptParam.class.getName(), param);

	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		if(name.equals(FS_COL_BAL)) {
			beforeSelectBal(event);
		}
	}

	private void beforeSelectBal(BeforeF7SelectEvent event) {
		// The picker lists only balances that have type "1" (all-async) occurrence entries. With
		// none, the always-false 1=2 filter shows an empty list.
		QFilter fs = new QFilter("type","=","1");
		Set<OccDBInfo> occInfos =  BalUtil.getOccDBInfo(fs);
		List<String> balNames = occInfos.stream().map(v -> v.balName).collect(Collectors.toList());
		FormUtil.addF7Filter(event, balNames.isEmpty() ? new QFilter("1", "=", 2): new QFilter("id", "in", balNames));
	}

}
