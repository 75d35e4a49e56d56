/*
 * Edits a custom operation's parameter as a JSON map with two keys, entrys and balancetb. When the
 * form is shown, the entrys combo is filled with the entity's entry-type fields, and any saved map
 * is loaded into the two fields. On return, the map is rebuilt from the form, storing the
 * balance's primary key, and written back to the operation parameter.
 */
package kd.bos.bal.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class BalSpDataQueryParamEdit extends CustOpParameterPlugin {

	/**
	 * 弹出页面
	 */
	protected void showParameter(CustOperationParameter operationParameter) {
		// The combo items are filled in before the saved values are set.
		this.initParamItem();

		Map<String, Object> mapParam = new HashMap<String, Object>();
		String paramValue = operationParameter.getParameter();
		if (StringUtils.isNotBlank(paramValue)) {
			mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
			// A key missing from the saved map yields null for its field.
			this.getModel().setValue("entrys", mapParam.get("entrys"));
			this.getModel().setValue("balancetb", mapParam.get("balancetb"));
		}
	}

	/**
	 * 关闭页面
	 */
	protected void returnParameter(CustOperationParameter operationParameter) {
		super.returnParameter(operationParameter);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		paramMap.put("entrys", dataEntity.getString("entrys"));
		DynamicObject balanceTb = dataEntity.getDynamicObject("balancetb");
		if(balanceTb == null) {
			// A missing balance throws a business exception before the parameter is written.
			throw new KDBizException(ResManager.loadKDString("必须指定余额表。", "BalSpDataQueryParamEdit_0", "bos-biz-balance"));
		}
		// Only the balance's primary key is stored, and showParameter sets it back onto the
		// balancetb field from that key.
		paramMap.put("balancetb", balanceTb.getPkValue());
		operationParameter.setParameter(SerializationUtils.toJsonString(paramMap));
	}

	/**
	 * 初始化参数下拉框
	 */
	private void initParamItem() {
		// The form context is read as a list whose first element lists field descriptors, each
		// with _Type_, Name and Key entries.
		List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getFormContext();
		List<ComboItem> operateParamItems = new ArrayList<ComboItem>();
		// With no form context, the combo is left unchanged.
		if (formContext != null) {
			for (Map<String, Object> field : formContext.get(0)) {
				String fieldType = field.get("_Type_").toString();
				// Only entry, sub-entry and tree-entry fields, compared ignoring case, become
				// combo items, labelled by Name with Key as the value.
				if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity")
						|| fieldType.equalsIgnoreCase("TreeEntryEntity")) {
					operateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
							field.get("Key").toString()));
				}
			}
			ComboEdit combo = (ComboEdit) this.getView().getControl("entrys");
			combo.setComboItems(operateParamItems);
		}
	}
}
