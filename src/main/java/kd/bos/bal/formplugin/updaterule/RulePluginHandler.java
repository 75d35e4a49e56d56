/*
 * Opens plugin dialogs for the "pluginentry" rows of a balance rule form, on behalf of the calling
 * form plugin. showAddPlugForm opens the plugin registration form modally. showModifyPlugForm
 * reads the current row's JSON plugin description, applies the row's enabled checkbox to it, and
 * then opens either the script editor or the registration form prefilled with that plugin. Results
 * come back to the given plugin's closedCallBack, where the action ids "addplugin" and
 * "modifyplugin" tell the two cases apart.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.balance.policy.BalancePlugin;

class RulePluginHandler {
	
	public static void showAddPlugForm(IFormView view, AbstractFormPlugin plugin) {

		Map<String, Object> para = new HashMap<>();
		para.put("formId", "ide_registerplugin");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "addplugin" is what the given plugin's closedCallBack receives, so the
		// caller can tell an added plugin apart from a modified one.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "addplugin");
		showParameter.setCloseCallBack(closeCallBack);
		view.showForm(showParameter);
	}

	/**
	 * 弹出“插件注册”或“插件实现”页面
	 * 
	 * @param view
	 */
	public static void showModifyPlugForm(IFormView view, AbstractFormPlugin plugin) {

		int row = view.getModel().getEntryCurrentRowIndex("pluginentry");
		String json = (String) view.getModel().getValue("plugin_desc", row);
		// A row with no stored description has nothing to edit, so no form is opened.
		if (StringUtils.isBlank(json)) {
			return;
		}
		BalancePlugin balPlugin = SerializationUtils.fromJsonString(json, BalancePlugin.class);
		
		// The checkbox value on the row replaces the enabled flag stored in the JSON, so what is
		// shown matches the row as it is displayed now.
		boolean enabled = (boolean)view.getModel().getValue("plugin_enabled", row);
		balPlugin.setEnabled(enabled);

		// Type 1 plugins are scripts. They open in the script editor by script id, in edit mode,
		// and with no close callback, so nothing is reported back to the caller.
		if (balPlugin.getType() == 1) {// 脚本插件：打开脚本编辑页面

			BaseShowParameter param = new BaseShowParameter();
			param.setFormId("ide_pluginscript");
			param.setPkId(balPlugin.getScriptId());
			param.setStatus(OperationStatus.EDIT);
			param.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(param);

		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ide_registerplugin");
			Map<String, Object> currentPlugin = convertToParams(balPlugin);
			// The row index travels with the form under "rowKey", next to the plugin map, so both
			// reach the registration form together.
			parameter.setCustomParam("rowKey", row);
			parameter.setCustomParam("plugin", currentPlugin);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(plugin, "modifyplugin");
			parameter.setCloseCallBack(closeCallBack);
			view.showForm(parameter);
		}
	}

	/**
	 * Builds the map passed to the registration form as "plugin". It holds the type tag "Plugin",
	 * the class name and the enabled flag; no other BalancePlugin field is passed.
	 */
	private static Map<String, Object> convertToParams(BalancePlugin plugin) {

		Map<String, Object> plugParams = new HashMap<>();
		plugParams.put("_Type_", "Plugin");
		plugParams.put("ClassName", plugin.getClassName());
		plugParams.put("Enabled", plugin.isEnabled());
		return plugParams;
	}
}
