/*
 * Helpers for form plugins. They attach F7 listeners to basedata fields, read the key of an
 * operation, add filters to the list that an F7 opens, look up a field's display name, and build
 * the show parameters for the condition designer form. The F7 methods are meant to be used
 * together: addF7Listener registers a plugin during listener registration, and addF7Filter is then
 * called inside that plugin's beforeF7Select to narrow the rows that can be picked.
 */
package kd.bos.bal.common;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 平台基础表单工具类
 *
 */
public class FormUtil {

	

	/**
	 * 添加F7监听器
	 * 
	 * 
	 * @param form  接口BeforeF7SelectListener的插件实例
	 * @param f7Name - 需要加入listener的字段名集合
	 * @throws KDBizException - Form为非kd.bos.form.plugin.AbstractFormPlugin的继承类抛出该异常
	 */
	public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		// Controls can only be looked up through AbstractFormPlugin.getControl, so any other
		// listener type is rejected, and the message names its class.
		if (!(form instanceof AbstractFormPlugin)) {
			throw new KDBizException(ResManager.loadKDString("{0}插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener。",
					"FormUtil_0", "bos-biz-balance", form.getClass().getName()));
		}
		AbstractFormPlugin localForm = (AbstractFormPlugin) form;
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			// Names with no matching control return null and are skipped. A control that exists
			// but is not a BasedataEdit fails this cast with a ClassCastException.
			f7 = (BasedataEdit) localForm.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	static public String getOpKey(BeforeDoOperationEventArgs e) {
		// Assumes the operation event always comes from an AbstractOperate; any other source fails
		// the cast.
		return ((AbstractOperate) e.getSource()).getOperateKey();
	}

	/**
	 * 快速增加表过滤条件。
	 *
	 * @param evt 为BeforeF7SelectEventArgs事件对象
	 * @param qFilter 过滤条件对象
	 */
	static public void addF7Filter(BeforeF7SelectEvent evt, QFilter qFilter) {
		// Puts a single QFilter on the F7 list's filter parameter; the List overload below sets a
		// whole collection through setQFilters instead.
		getFilter(evt).setFilter(qFilter);
	}

	/**
	 * 快速批量增加表单过滤条件。
	 *
	 * @param evt 为BeforeF7SelectEventArgs事件对象
	 * @param qFilters 过滤条件集合
	 */
	static public void addF7Filter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
		getFilter(evt).setQFilters(qFilters);
	}

	/**
	 * 获得关联表的过滤条件对象。
	 */
	static public ListFilterParameter getFilter(BeforeF7SelectEvent evt) {
		// Assumes the F7 opens a list, so its show parameter is a ListShowParameter.
		return ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
	}


	/**
	 * 获取字段显示名
	 * @param model 模型
	 * @param colName 字段名
	 */
	static public String getColDisplayName(IDataModel model, String colName) {
		MainEntityType type = model.getDataEntityType();
		DynamicProperty pro = type.getProperty(colName);
		// When colName is not a property of the main entity type, the literal text "null" is
		// returned instead of a null reference, so the result can be put straight into a message.
		return pro == null ? "null" : pro.getDisplayName().getLocaleValue();
	}
	/**
	 * 构建条件表达式设计表单（botp_condition）的显示参数。
	 *
	 * @param conditionJson 条件表达式JSON字符串。
	 * @param entityNumber 字段所在数据实体。
	 * @param fieldNodes 字段树节点JSON字符串
	 */
	static public FormShowParameter buildConditionForm(String conditionJson, String entityNumber,
			String fieldNodes) {
		FormShowParameter showParameter = new FormShowParameter();
		// The condition form reads its inputs from the custom params formula, entitynumber,
		// treenodes and functiontypes, and it is opened as a modal dialog.
		showParameter.setFormId("botp_condition");
		showParameter.setCustomParam("formula", conditionJson);
		showParameter.setCustomParam("entitynumber", entityNumber);
		showParameter.setCustomParam("treenodes", fieldNodes);
		String funcsXML = "";
		showParameter.setCustomParam("functiontypes", funcsXML);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}

}
