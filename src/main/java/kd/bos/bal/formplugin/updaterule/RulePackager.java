/*
 * Copies the values of the rule form back into a BalanceUpdateRuleMetadata, reversing
 * RuleBindHandler. packageBaseInfo fills the ids, header fields and data filter. packageEntrys
 * replaces the field map items with rows from the dimension and occurrence grids, and replaces the
 * logic settings. It replaces the sort columns only when a dimension row uses value type "5". The
 * JSON tag fields written by the bind step are parsed back into BalanceCondition and
 * BalanceFormula objects.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceLogicConf;
import kd.bos.metadata.balance.policy.BalanceSortCol;

import org.apache.commons.lang3.StringUtils;

/**
 *  UI rule model Packager
 *
 */
class RulePackager {

	public static void packageRule(BalanceUpdateRuleMetadata ruleMeta, DynamicObject data) {
		packageBaseInfo(ruleMeta, data);

		packageEntrys(ruleMeta, data);
	}

	private static void packageBaseInfo(BalanceUpdateRuleMetadata ruleMeta, DynamicObject data) {

		BalanceUpdateRuleElement rule = ruleMeta.getRuleElement();

		DynamicObject parentRule = data.getDynamicObject("masterid");
		if (parentRule != null) {
			ruleMeta.setMasterId(parentRule.getString("id"));
		}
		ruleMeta.setDevType(data.getString("devtype"));
		ruleMeta.setIsv(data.getString("isv"));

		String id = data.getString("id");
		// A blank id marks a new rule; it gets a fresh global long id, and the same id goes to
		// both the metadata and the rule element.
		if (StringUtils.isBlank(id)) {
			id = String.valueOf(DB.genGlobalLongId());
		}
		ruleMeta.setId(id);
		rule.setId(id);

		String number = data.getString("number");
		ruleMeta.setNumber(number);
		rule.setNumber(number);

		ILocaleString name = data.getLocaleString("name");
		// Names are merged per locale into the rule's existing name, so a locale missing from the
		// form keeps its earlier text.
		for(Map.Entry<String, String> nameItem:name.entrySet()) {
			rule.getName().put(nameItem.getKey(), nameItem.getValue());
		}
		// The balance table and the bill must both be chosen, since their ids are read without a
		// null check.
		rule.setBalanceTableNumber(data.getDynamicObject("bal").getString("id"));
		rule.setSourceEntityNumber(data.getDynamicObject("bill").getString("id"));

		rule.setUpdate(data.getString("update"));
		rule.setRollback(data.getString("rollback"));

		rule.setUpdateType(data.getString("updatetype"));
		rule.setPeriodFilterType(data.getString("periodpolicy"));

		rule.setSrcMainField(data.getString("billmaincol"));
		rule.setBizDateField(data.getString("bizdatefield"));
		rule.setPeriodField(data.getString("periodfield"));
		rule.setMonthField(data.getString("monthfield"));
		rule.setYearField(data.getString("yearfield"));
		rule.setPeriodQtyType(data.getString("periodqtytype"));

		rule.setReadableType(data.getString("readabletype"));

		String fsJson = data.getString("datafilterformula_tag");
		// A blank filter JSON leaves the rule's existing condition unchanged.
		if (StringUtils.isNotBlank(fsJson)) {
			BalanceCondition bc = SerializationUtils.fromJsonString(fsJson, BalanceCondition.class);
			BalanceDataFilterPolicy policy = rule.getDfPolicy();
			policy.setBalanceCondition(bc);
		}

		// A ticked enable box maps to custom status "1" and an unticked one to "2", the pair
		// RuleBindHandler reads.
		rule.setCustStatus(data.getBoolean("enable") ? "1" : "2");
	}

	private static void packageEntrys(BalanceUpdateRuleMetadata ruleMeta, DynamicObject data) {
		BalanceUpdateRuleElement rule = ruleMeta.getRuleElement();
		BalanceFieldMapPolicy policy = rule.getFieldMapPolicy();
		List<BalanceFieldMapItem> items = policy.getBalanceFieldMapItems();
		// The shared item list is cleared first so only rows now in the grids remain. Dimension
		// items are added before occurrence items.
		items.clear();

		DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");
		DynamicObject row = null;

		BalanceFieldMapItem item = null;

		String balCol = null;
		boolean partMatch = false;
		for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext();) {
			row = iterator.next();

			item = new BalanceFieldMapItem();
			balCol = row.getString("dimbalcol");
			// Rows with no balance column are skipped and add no item.
			if (StringUtils.isBlank(balCol)) {
				continue;
			}

			item.setTargetField(balCol);
			item.setSourceField(row.getString("dimbillcol"));
			item.setValType(row.getString("dimvaltype"));
			// Any dimension row with value type "5" turns on partMatch, which decides below
			// whether sort rows are saved.
			if ("5".equals(item.getValType())) {
				partMatch = true;
			}
			String expr = row.getString("dimexprformula_tag");
			if (StringUtils.isNotBlank(expr)) {
				BalanceFormula formula = SerializationUtils.fromJsonString(expr, BalanceFormula.class);
				item.setExpr(formula);
			}

			items.add(item);
		}

		rows = data.getDynamicObjectCollection("occentry");
		for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext();) {
			row = iterator.next();

			item = new BalanceFieldMapItem();
			balCol = row.getString("occbalcol");
			if (StringUtils.isBlank(balCol)) {
				continue;
			}

			item.setTargetField(balCol);
			item.setSourceField(row.getString("occbillcol"));
			item.setValType(row.getString("occvaltype"));

			String formulaJson = row.getString("occavbqtyformula");
			if (StringUtils.isNotBlank(formulaJson)) {
				BalanceFormula avbQtyFormula = SerializationUtils.fromJsonString(formulaJson,
						BalanceFormula.class);

				item.setOccAvbQtyFormula(avbQtyFormula);
			}

			items.add(item);
		}
		// Without partMatch the rule's existing sort columns are left as they were, not cleared.
		if (partMatch) {
			List<BalanceSortCol> sortCols = rule.getSortEntryRows();
			sortCols.clear();
			BalanceSortCol sortCol = null;
			rows = data.getDynamicObjectCollection("sortentry");
			for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext();) {
				row = iterator.next();
				sortCol = new BalanceSortCol();
				sortCol.setCol(row.getString("sortcol"));
				sortCol.setSortType(row.getString("sorttype"));
				sortCols.add(sortCol);
		 	} 
		}
		List<BalanceLogicConf> logicConfs = rule.getLogicConfs();
		logicConfs.clear();
		rows = data.getDynamicObjectCollection("logicentry");
		BalanceLogicConf conf = null;
		for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext();) {
			row = iterator.next();
			conf = new BalanceLogicConf();
			// Every logic row must have a logic column chosen; its "no" property is stored as the
			// logic column.
			conf.setLogicCol(row.getDynamicObject("logiccol").getString("no"));
			conf.setLogicSrc(row.getString("logicsrc"));
			logicConfs.add(conf);			
		} 
	}
}
