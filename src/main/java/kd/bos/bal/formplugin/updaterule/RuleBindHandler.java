/*
 * Loads a stored balance update rule into its editing form and rebuilds the form's dropdown
 * choices and four entry grids (dimension, occurrence, sort and logic). init runs the steps in a
 * fixed order: setBase writes the "bal" and "bill" references into the model first, because
 * setDimValtypes, setEntryConfig and the logic grid read them back. setEntryConfig rebuilds the
 * grids from the balance table's column types and the rule's field map, keyed by balance column.
 * It then calls periodQtyTypeChanged, which locks occurrence rows and rebuilds the period-policy
 * choices for period balances. The public steps can also be called alone to refresh the form after
 * a user edit.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceLogicConf;
import kd.bos.metadata.balance.policy.BalanceSortCol;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *  Rule model bind handler
 *
 */
class RuleBindHandler {

	public static void init(IFormView view, BalanceUpdateRuleMetadata metaData) {
		BalanceUpdateRuleElement rule = metaData.getRuleElement();
		setBase(view, metaData);
		setOpTime(view, rule);
		setFilters(view, rule);
		setDimValtypes(view);
		setEntryConfig(view, rule);
	}

	/**
	 *  init dimentry dimvaltype
	 */
	public static void setDimValtypes(IFormView view) {
		DynamicObject bal = view.getModel().getDataEntity().getDynamicObject("bal");
		// A missing balance table counts as non-period, so the hidden code "5" item is added in
		// that case too.
		boolean isPeriodBal = ((null != bal) && ("period".equals(bal.getString("balancetype"))));
		List<ComboItem> combos = new ArrayList<>(3);
		combos.add(
				new ComboItem(
						new LocaleString(ResManager.loadKDString("取源单字段",
				              "RuleBindHandler_0", "bos-biz-balance")),
						"0"));
		combos.add(
				new ComboItem(
						new LocaleString(ResManager.loadKDString("系统默认值",
				              "RuleBindHandler_1", "bos-biz-balance")),
						"4"));
		combos.add(
				new ComboItem(
						new LocaleString(ResManager.loadKDString("表达式计算",
				              "RuleBindHandler_2", "bos-biz-balance")),
						"6"));
		// For non-period balances, code "5" is added to the combo but hidden; for period balances
		// the list holds only codes "0", "4" and "6".
		if (!isPeriodBal) {
			ComboItem item = new ComboItem(new LocaleString(ResManager.loadKDString("不匹配",
		              "RuleBindHandler_3", "bos-biz-balance")), "5");
			item.setItemVisible(false);
			combos.add(item);
		} 
		ComboEdit edit = (ComboEdit) view.getControl("dimvaltype");
		edit.setComboItems(combos);
	}

	private static void setBase(IFormView view, BalanceUpdateRuleMetadata metaData) {

		BalanceUpdateRuleElement rule = metaData.getRuleElement();

		IDataModel model = view.getModel();
		model.setValue("devtype", metaData.getDevType());
		model.setValue("masterid", metaData.getMasterId());
		model.setValue("isv", metaData.getIsv());
		model.setValue("id", rule.getId());
		model.setValue("number", rule.getNumber());
		model.setValue("name", rule.getName());
		model.setValue("bal", rule.getBalanceTableNumber());
		model.setValue("bill", rule.getSourceEntityNumber());

		// A blank update type falls back to "0" before it is written.
		String updateType = rule.getUpdateType();
		if (StringUtils.isBlank(updateType)) {
			updateType = "0";
		}
		model.setValue("updatetype", updateType);
		model.setValue("sysstatus", rule.getSysStatus());
		model.setValue("custstatus", rule.getCustStatus());
		// The enable checkbox is ticked only for custom status "1"; RulePackager writes it back as
		// "1" or "2".
		model.setValue("enable", ("1".equals(rule.getCustStatus())));
		model.setValue("periodpolicy", rule.getPeriodFilterType());
		model.setValue("periodqtytype", rule.getPeriodQtyType());
		model.setValue("readabletype", rule.getReadableType());
		// The bill reference is read back from the model to get the id that names the source
		// entity type. With no bill, billEntity stays null and the field setters below write
		// nothing.
		DynamicObject bill = (DynamicObject) model.getValue("bill");
		MainEntityType billEntity = null;
		if (bill != null) {
			billEntity = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
		}

		setFieldValue(model, billEntity, rule.getPeriodField(), "periodfield");
		setFieldValue(model, billEntity, rule.getSrcMainField(), "billmaincol");
		// Year and month fields go through setYearMonthFieldValue, which may resolve them against
		// another entity. That call depends on periodpolicy, which is set a few lines above.
		setYearMonthFieldValue(model, billEntity, rule.getYearField(), "yearfield");
		setYearMonthFieldValue(model, billEntity, rule.getMonthField(), "monthfield");
		setFieldValue(model, billEntity, rule.getBizDateField(), "bizdatefield");
	}

	/**
	 * With period policy "2", the year and month field names resolve against the entity from
	 * RuleUtil.getPeriodEntityType instead of the source bill.
	 */
	private static void setYearMonthFieldValue(IDataModel model, MainEntityType billEntity, String field, String key) {
		String policy = (String) model.getValue("periodpolicy");
		if ("2".equals(policy))
			billEntity = RuleUtil.getPeriodEntityType(model);
		setFieldValue(model, billEntity, field, key);
	}

	/**
	 * Writes the field key into key and its full display name into key + "name", for example
	 * "periodfield" and "periodfieldname". If the field or the entity is null, neither is written
	 * and any earlier values stay.
	 */
	private static void setFieldValue(IDataModel model, MainEntityType billEntity, String field, String key) {
		if ((field != null) && (billEntity != null)) {
			model.setValue(key, field);
			model.setValue(key + "name",
					RuleUtil.getColFullName(billEntity, field));
		}
	}

	private static void setOpTime(IFormView view, BalanceUpdateRuleElement rule) {
		RuleUtil.reSetOpSelect(view);

		IDataModel model = view.getModel();
		if (StringUtils.isNotBlank(rule.getUpdate())) {
			model.setValue("update", rule.getUpdate());
		}
		if (StringUtils.isNotBlank(rule.getRollback())) {
			model.setValue("rollback", rule.getRollback());
		}
	}

	private static void setFilters(IFormView view, BalanceUpdateRuleElement rule) {
		BalanceDataFilterPolicy policy = rule.getDfPolicy();
		// With no condition the filter fields are left as they are; the policy itself is used
		// without a null check.
		BalanceCondition condition = policy.getBalanceCondition();
		if (condition == null) {
			return;
		}
		IDataModel model = view.getModel();
		model.setValue("datafilter", condition.getExprDesc());
		// The whole condition is kept as JSON in a tag field so RulePackager can rebuild the same
		// BalanceCondition from it.
		model.setValue("datafilterformula_tag", SerializationUtils.toJsonString(condition));
	}

	/**
	 * Clears all four grids first so a rerun never adds rows a second time. If no balance table is
	 * chosen, it stops once the grids are empty.
	 */
	public static void setEntryConfig(IFormView view, BalanceUpdateRuleElement rule) {

		IDataModel model = view.getModel();
		model.deleteEntryData("dimentry");
		model.deleteEntryData("occentry");
		model.deleteEntryData("sortentry");
		model.deleteEntryData("logicentry");

		DynamicObject bal = model.getDataEntity().getDynamicObject("bal");
		if (bal == null) {
			return;
		}

		String balName = bal.getString("id");
		MainEntityType balEntity = MetadataServiceHelper.getDataEntityType(balName);
		BalanceTB tb = BalanceTB.getBalanceTB(balName);
		// Maps each column of the balance table to its data type; the grid rows use it to show the
		// type number and name.
		Map<String, BizDataType> colTypes = getColTypes(tb);

		// MAIN and DIM columns fill the dimension grid; OCC, COVER, RDD, INIT, IN and OUT columns
		// fill the occurrence grid.
		Collection<String> dimEntryCols = tb.getColsByDataType(BizDataType.MAIN, BizDataType.DIM);
		Collection<String> occEntryCols = tb.getColsByDataType(BizDataType.OCC, BizDataType.COVER,
				BizDataType.RDD, BizDataType.INIT, BizDataType.IN, BizDataType.OUT);

		// BalUtil.handleCompatible gets the rule and both column lists before the field map is
		// built, so the map reflects the rule after that call.
		BalUtil.handleCompatible(rule, dimEntryCols, occEntryCols);
		Map<String, BalanceFieldMapItem> itemMap = getRuleEntryConfig(rule);

		initDimEntry(model, itemMap, colTypes, dimEntryCols, balEntity);

		setUpdatePolicy(model, dimEntryCols, itemMap);

		initOccEntry(model, itemMap, colTypes, occEntryCols, balEntity);

		// Called after the occurrence grid is filled, because it walks those rows.
		periodQtyTypeChanged(view);

		initSortEntry(model, balEntity, rule);

		initLogicEntry(model, rule);
	}

	/**
	 * Loads the rule's logic settings into the logic grid. The bill reference must be set whenever
	 * the rule has logic rows, since the bill entity is looked up from it.
	 */
	private static void initLogicEntry(IDataModel model, BalanceUpdateRuleElement rule) {
		if (rule == null) {
			return;
		}
		List<BalanceLogicConf> logicConfs = rule.getLogicConfs();
		if (logicConfs.isEmpty()) {
			return;
		}

		// The new row indexes are consumed in the same order as the list, with i as the cursor.
		int[] indexs = model.batchCreateNewEntryRow("logicentry", logicConfs.size());
		int i = 0;
		String srcCol = null;
		String srcColFullName = null;
		MainEntityType billEntity = null;

		for (BalanceLogicConf conf : logicConfs) {
			int index = indexs[(i++)];

			// The logic column is set by its number rather than by a reference object.
			model.setItemValueByNumber("logiccol", conf.getLogicCol(), index);
			srcCol = conf.getLogicSrc();
			// The source entity is looked up once, on the first row, and reused for the rest.
			if (billEntity == null) {
				DynamicObject bill = (DynamicObject) model.getValue("bill");
				billEntity = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
			}
			srcColFullName = RuleUtil.getColFullName(billEntity, srcCol);

			model.setValue("logicsrc", srcCol, index);

			model.setValue("logicsrcname", srcColFullName, index);
		}
	}

	/**
	 * Turns the table's type-to-columns map into a column-to-type map. If a column were listed
	 * under two types, whichever entry is iterated last would win.
	 */
	private static Map<String, BizDataType> getColTypes(BalanceTB tb) {
		Map<BizDataType, Set<String>> colType = tb.getColType();
		Set<String> cols = null;
		BizDataType type = null;
		Map<String, BizDataType> colTypes = new HashMap<>(32);
		for (Map.Entry<BizDataType, Set<String>> entry : colType.entrySet()) {
			cols = entry.getValue();
			type = entry.getKey();
			for (String col : cols) {
				colTypes.put(col, type);
			}
		}
		return colTypes;
	}

	private static void initSortEntry(IDataModel model, MainEntityType balEntity, BalanceUpdateRuleElement rule) {
		if (rule == null) {
			return;
		}

		List<BalanceSortCol> rows = rule.getSortEntryRows();
		if (rows.isEmpty()) {
			return;
		}

		int[] indexs = model.batchCreateNewEntryRow("sortentry", rows.size());
		int i = 0;
		String col = null;
		String colFullName = null;
		for (BalanceSortCol row : rows) {
			int index = indexs[(i++)];

			col = row.getCol();
			// Sort columns are balance-table columns, so their names resolve against balEntity and
			// not the bill.
			colFullName = RuleUtil.getColFullName(balEntity, col);
			model.setValue("sortcol", col, index);
			model.setValue("sortcolname", colFullName, index);
			model.setValue("sorttype", row.getSortType(), index);
		}
	}

	
	/**
	 * Sets updatepolicy to "1" as soon as any dimension column's mapping uses value type "5",
	 * otherwise "0". For example, with dimensions A and B where only B maps with type "5", the
	 * result is "1". Columns with no mapping are skipped.
	 */
	private static void setUpdatePolicy(IDataModel model, Collection<String> entryCols, Map<String, BalanceFieldMapItem> itemMap) {
		BalanceFieldMapItem item = null;
		for (String entryCol : entryCols) {
			item = itemMap.get(entryCol);
			if ((item == null) || (!"5".equals(item.getValType()))) {
				continue;
			}
			model.setValue("updatepolicy", "1");
			return;
		}

		model.setValue("updatepolicy", "0");
	}

	private static void initDimEntry(IDataModel model, Map<String, BalanceFieldMapItem> itemMap,
			Map<String, BizDataType> balConfigCols, Collection<String> entryCols, MainEntityType balEntity) {
		if (entryCols.isEmpty()) {
			return;
		}
		int[] indexs = model.batchCreateNewEntryRow("dimentry", entryCols.size());
		int i = 0;
		MainEntityType billEntity = null;
		BalanceFieldMapItem item = null;
		for (String col : entryCols) {
			int index = indexs[(i++)];

			model.setValue("dimbalcol", col, index);
			String fullName = RuleUtil.getColFullName(balEntity, col);
			model.setValue("dimbalcolname", fullName, index);
			// The type lookup needs every grid column to appear in balConfigCols; both come from
			// the same BalanceTB.
			model.setValue("dimcoltype", balConfigCols.get(col).getNumber(), index);
			model.setValue("dimcoltypename", balConfigCols.get(col).getName(), index);

			item = itemMap.get(col);
			if (item != null) {
				if (billEntity == null) {					
					DynamicObject bill = (DynamicObject) model.getValue("bill");
					billEntity = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
				}

				String valType = item.getValType();
				model.setValue("dimvaltype", valType, index);

				// Code "0" takes a source-bill field and code "6" evaluates an expression. Other
				// codes, such as "4" and "5", store only the value type.
				if ("0".equals(valType)) {
					
					String sourceFieldKey = item.getSourceField();
					model.setValue("dimbillcol", sourceFieldKey, index);
					String sourceFieldKeyName = RuleUtil.getColFullName(billEntity, sourceFieldKey);
					model.setValue("dimbillcolname", sourceFieldKeyName, index);
				} else if ("6".equals(valType)) {
					BalanceFormula formula = item.getExpr();
					if (formula != null) {
						model.setValue("dimexpr", formula.getExprDesc(), index);
						// The formula is kept as both a readable description and JSON;
						// RulePackager reads only the JSON back.
						model.setValue("dimexprformula_tag", SerializationUtils.toJsonString(formula), index);
					}
				}
			} else {
				// A dimension column with no mapping defaults to value type "0" with no source
				// field.
				model.setValue("dimvaltype", "0", index);
			}
		}
	}

	private static void initOccEntry(IDataModel model, Map<String, BalanceFieldMapItem> itemMap,
			Map<String, BizDataType> balConfigCols, Collection<String> entryCols, MainEntityType balEntity) {
		if (entryCols.isEmpty()) {
			return;
		}
		int[] indexs = model.batchCreateNewEntryRow("occentry", entryCols.size());
		int i = 0;
		MainEntityType billEntity = null;
		BalanceFieldMapItem item = null;
		for (String col : entryCols) {
			int index = indexs[(i++)];

			model.setValue("occbalcol", col, index);
			String fullName = RuleUtil.getColFullName(balEntity, col);
			model.setValue("occbalcolname", fullName, index);
			model.setValue("occcoltype", balConfigCols.get(col).getNumber(), index);
			model.setValue("occcoltypename", balConfigCols.get(col).getName(), index);

			item = itemMap.get(col);
			// Unlike dimension rows, occurrence rows without a mapping keep an empty value type.
			if (item != null) {
				if (billEntity == null) {
					DynamicObject bill = (DynamicObject) model.getValue("bill");
					billEntity = MetadataServiceHelper.getDataEntityType(bill.getString("id"));
				}
				String sourceFieldKey = item.getSourceField();
				// A blank source field is not written, so the source columns stay empty.
				if (StringUtils.isNotBlank(sourceFieldKey)) {
					model.setValue("occbillcol", sourceFieldKey, index);
					String sourceFieldKeyName = RuleUtil.getColFullName(billEntity, sourceFieldKey);
					model.setValue("occbillcolname", sourceFieldKeyName, index);
				}

				String valType = item.getValType();
				model.setValue("occvaltype", valType, index);
				// The available-quantity formula is stored as a description plus JSON, matching
				// the "occavbqtyformula" field RulePackager reads.
				BalanceFormula occAvbQtyFormula = item.getOccAvbQtyFormula();
				if (occAvbQtyFormula != null) {
					model.setValue("occavbqty", occAvbQtyFormula.getExprDesc(), index);
					model.setValue("occavbqtyformula", SerializationUtils.toJsonString(occAvbQtyFormula), index);
				}
			}
		}
	}

	private static Map<String, BalanceFieldMapItem> getRuleEntryConfig(BalanceUpdateRuleElement rule) {
		Map<String, BalanceFieldMapItem> itemMap = new HashMap<>(16);
		if (rule == null) {
			return itemMap;
		}
		BalanceFieldMapPolicy policy = rule.getFieldMapPolicy();
		List<BalanceFieldMapItem> items = policy.getBalanceFieldMapItems();
		for (BalanceFieldMapItem item : items) {
			itemMap.put(item.getTargetField(), item);
		}
		return itemMap;
	}

	/**
	 * Does anything only for period balances. For each occurrence row it enables or locks the
	 * value type according to isEdit, then rebuilds the period-policy combo.
	 */
	public static void periodQtyTypeChanged(IFormView view) {
		IDataModel model = view.getModel();
		DynamicObject bal = model.getDataEntity().getDynamicObject("bal");
		if ((bal == null) || (!"period".equals(bal.getString("balancetype")))) {
			return;
		}

		// Reads periodqtytype from the data entity, so the value must already be in the model.
		String periodQtyType = model.getDataEntity().getString("periodqtytype");

		int count = model.getEntryRowCount("occentry");
		String type = null;

		for (int i = 0; i < count; i++) {
			type = (String) model.getValue("occcoltype", i);
			boolean canEdit = isEdit(type, periodQtyType);
			view.setEnable(canEdit, i, "occvaltype");
			if (!canEdit) {
				// A locked row is forced to value type "5" and its source field and name are
				// cleared, so no stale mapping remains.
				model.setValue("occvaltype", "5", i);
				model.setValue("occbillcol", null, i);
				model.setValue("occbillcolname", null, i);
			}
		}
		handleCalPeriodPolicy(view, "1".equals(periodQtyType));
	}

	private static void handleCalPeriodPolicy(IFormView view, boolean isUpdateInitQty) {
		List<ComboItem> combos = new ArrayList<>(3);
		combos.add(
				new ComboItem(
						new LocaleString(ResManager.loadKDString("按源单期间年月字段计算",
				              "RuleBindHandler_4", "bos-biz-balance")),
						"0"));
		combos.add(
				new ComboItem(
						new LocaleString(ResManager.loadKDString("按源单期间字段计算",
				              "RuleBindHandler_5", "bos-biz-balance")),
						"2"));
		combos.add(
				new ComboItem(
						new LocaleString(ResManager.loadKDString("按源单日期字段计算",
				              "RuleBindHandler_6", "bos-biz-balance")),
						"1"));
		ComboEdit edit = (ComboEdit) view.getControl("periodpolicy");
		// Option "3" is offered only when the period quantity type is "1"; otherwise the list
		// holds "0", "2" and "1".
		if (isUpdateInitQty) {
			combos.add(
					new ComboItem(
							new LocaleString(ResManager.loadKDString("统一记为0期",
					              "RuleBindHandler_7", "bos-biz-balance")),
							"3"));
		}
		edit.setComboItems(combos);
	}

	/**
	 * Returns true when the row may be edited. Under policy "1" every type is editable, and COVER
	 * and RDD are editable under any policy. IN is editable only under "2" and OUT only under "3".
	 * For example, policy "2" with an OUT row gives false, so the row is locked to "5".
	 */
	private static boolean isEdit(String type, String policy) {
		return ("1".equals(policy)) || (BizDataType.COVER.getNumber().equals(type))
				|| (BizDataType.RDD.getNumber().equals(type)) ||

				(("2".equals(policy)) && (BizDataType.IN.getNumber().equals(type)))
				|| (("3".equals(policy)) && (BizDataType.OUT.getNumber().equals(type)));
	}
}
