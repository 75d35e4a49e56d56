/*
 * Helpers for a balance update-rule form. They fill the update and rollback dropdowns from the
 * operations of the selected bill, turn dotted field paths into readable names, and load the
 * metadata of the bill and of its period field. The bill always comes from the model field "bill".
 * getPeriodEntityType builds on getMainEntityType by looking the "periodfield" value up in the
 * bill's type. Both raise KDBizException with a localized text when a selection is missing, while
 * getColFullName reports an unknown field by returning a message instead.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RuleUtil {
	/**
	 * Keys of the two combo controls and of the model fields bound to them; both controls receive
	 * the same item list.
	 */
	public static final String PROP_UPDATEOP = "update";
	public static final String PROP_ROLLBACKOP = "rollback";

	/**
	 * 字段不存在
	 */
	public static String notExistCol(String col) {
		return ResManager.loadKDString("字段{0}不存在，请删除。", "RuleUtil_0", "bos-biz-balance", col);
	}
	/**
	 * 更新操作选项
	 */
	public static void reSetOpSelect(IFormView view) {
		IDataModel model = view.getModel();
		// 操作选项
		List<ComboItem> ops = getOperationItems(model);
		ComboEdit edit = (ComboEdit) view.getControl(RuleUtil.PROP_UPDATEOP);
		edit.setComboItems(ops);
		edit = (ComboEdit) view.getControl(RuleUtil.PROP_ROLLBACKOP);
		edit.setComboItems(ops);
		// Both values are cleared after the items are replaced, so a key chosen for a previous
		// bill cannot stay selected.
		model.setValue(RuleUtil.PROP_UPDATEOP, null);
		model.setValue(RuleUtil.PROP_ROLLBACKOP, null);
	}

	private static List<ComboItem> getOperationItems(IDataModel model) {
		DynamicObject sourceEntity = (DynamicObject) model.getValue("bill");
		if (sourceEntity == null) {
			// With no bill selected the result is null, not an empty list.
			return null;
		}
		String formId = (String) sourceEntity.get("number");

		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
		List<ComboItem> operationItems = new ArrayList<>();
		for (Map<String, Object> op : ops) {
			String opType = (String) op.get("type");
			// Only operations whose type OperationTypeCache reports as entity operations are
			// offered; each item shows the localized name and stores the operation key.
			if (OperationTypeCache.isEntityOperation(opType)) {
				operationItems.add(new ComboItem(LocaleString.fromMap((Map) op.get("name")), (String) op.get("key")));
			}
		}
		return operationItems;
	}

	public static String getColFullName(MainEntityType entity, String col) {
		if (StringUtils.isBlank(col))
			return null;
		// Example: "material.name" splits into ["material", "name"]; the first segment is found on
		// the bill entity and prefixed with its entry names by getFullName, e.g. "Entry.Material";
		// "name" is then looked up in material's base data entity, giving "Entry.Material.Name".
		String[] proCols = col.split("\\.");

		IDataEntityProperty pro = entity.findProperty(proCols[0]);
		if (pro == null) {
			return notExistCol(col);
		}
		StringBuilder name = new StringBuilder(getFullName(pro.getParent(), pro.getDisplayName().getLocaleValue()));
		if (proCols.length > 1) {
			BasedataProp basePro = null;
			for (int i = 1; i < proCols.length; i++) {
				// Segments can only be followed through base data fields; once the current
				// property is not a BasedataProp, the remaining segments are left out of the name.
				if (!(pro instanceof BasedataProp))
					break;
				basePro = (BasedataProp) pro;
				MainEntityType type = MetadataServiceHelper.getDataEntityType(basePro.getBaseEntityId());
				pro = type.findProperty(proCols[i]);
				if (pro == null)
					return notExistCol(col);
				String subName = null;
				// A property without a display name is shown as the localized inner-code label
				// when it is the id field, otherwise as an empty segment.
				if (pro.getDisplayName() == null) {
					if ("id".equals(pro.getName())) {
						subName = ResManager.loadKDString("内码", "RuleUtil_1", "bos-biz-balance");
					} else {
						subName = "";
					}
				} else {
					subName = pro.getDisplayName().getLocaleValue();
				}
				name.append('.').append(subName);
			}
		}
		return name.toString();
	}

	// 找字段在业务对象下的名称
	private static String getFullName(IDataEntityType parent, String colName) {
		// Climbs the parent types, prefixing each entry's display name, until the main entity type
		// is reached; the main entity itself adds no prefix.
		if (parent instanceof MainEntityType)
			return colName;
		return getFullName(parent.getParent(), parent.getDisplayName().getLocaleValue() + "." + colName);
	}

	/**
	 * 取数据实体
	 */
	public static MainEntityType getMainEntityType(IDataModel model, String fieldName) {
		DynamicObject entity = model.getDataEntity().getDynamicObject(fieldName);
		if (entity == null) {
			IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
			throw new KDBizException(ResManager.loadKDString("先选择{0}。", "RuleUtil_2", "bos-biz-balance",
					pro.getDisplayName().getLocaleValue()));
		}
		// The record's id string is the metadata number that gets loaded.
		String number = entity.getString("id");
		MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
		if (type == null) {
			throw new KDBizException(
					ResManager.loadKDString("元数据{0}不存在。", "RuleUtil_3", "bos-biz-balance", fieldName));
		}
		return type;
	}

	/**
	 * 取请期间所在的数据实体
	 */
	public static MainEntityType getPeriodEntityType(IDataModel model) {
		String periodCol = model.getDataEntity().getString("periodfield");
		if (StringUtils.isBlank(periodCol)) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择期间字段。", "RuleUtil_4", "bos-biz-balance"));
		}
		IDataEntityProperty pro = getMainEntityType(model, "bill").findProperty(periodCol);
		if (pro instanceof BasedataProp)
			return MetadataServiceHelper.getDataEntityType(((BasedataProp) pro).getBaseEntityId());
		throw new KDBizException(
				ResManager.loadKDString("期间字段必须是基础资料类型字段。", "RuleUtil_5", "bos-biz-balance"));
	}

}
