/*
 * Form plugin for a balance check and repair task. The user picks a task type, then a balance
 * entity, then a bill entity, then an update rule; each F7 is narrowed by the choices above it.
 * Changing a choice clears the choices below it and rebuilds the filter grids. Two filter grids
 * hold conditions on the balance and bill entities. On publish their conditions are serialized
 * into tag fields, and after binding they are read back from those fields. The id-range and
 * time-range fields are kept in step through IDGenner. A toolbar item opens the child tasks that
 * were published.
 */
package kd.bos.bal.formplugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bal.common.FormUtil;
import kd.bos.bal.common.TaskConst;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.IDGenner;
import kd.bos.id.IDRange;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额表检查及极性修复测试服务的表单插件类。
 */

public class BalCheckRepairEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	//余额表标识
    private final static String F_BILL_ID = "bill.id";
    /**
     * These paths read the selected balance number and bill id. Both values are used as entity
     * names for metadata lookup and for the update-rule cache.
     */
    private final static String F_BAL_NUMBER = "bal.number";

    // filtergrid
    private final static String GRID_BAL_FS = "balfsitem";
    private final static String GRID_BILL_FS = "billfsitem";

	// 余额表过滤信息tag
    private final static String F_TAG_BAL_FS = "balfsinfo_tag";
    /**
     * The tag fields store the JSON of each grid's FilterCondition. They are written in parseFs
     * and read back in unParseFs.
     */
    private final static String F_TAG_BILL_FS = "billfsinfo_tag";
    private final static String F_BILL = "bill";
    private final static String F_BAL = "bal";
    private final static String F_RULE = "updaterule";
    private final static String F_TASK_TYPE = "tasktype";
    private final static String F_OP_RANGE = "oprange";
    private final static String F_ID_FROM = "idfrom";
    private final static String F_ID_TO = "idto";
    private final static String F_TIME_FROM = "timefrom";
    private final static String F_TIME_TO = "timeto";
    private final static String F_ID_SET_TAG = "idset_tag";

    /**
     * 注册事件。
     * @param e EventObject对象。
     */
    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Routes F7 opening on the bal, bill and updaterule fields to beforeF7Select below.
        FormUtil.addF7Listener(this,F_BAL,F_BILL,F_RULE);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    	super.beforeDoOperation(e);
    	String key = FormUtil.getOpKey(e);
    	switch (key) {
	case "publishtask": {
		// Before the publish operation runs, the grid conditions are copied into the tag fields so
		// that they are saved with the record.
		beforePublishTask(e);
		break;
		}
	default:
		break;
    	}
    }
    
    /**
     * 表单数据加载前回调
     * @param e 通用事件参数对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject data = this.getModel().getDataEntity();
        long idFrom = data.getLong(F_ID_FROM);
        // An id of 0 means no bound was set, so a time is derived only for positive ids.
        if (idFrom > 0) {
       		IDGenner gen = new IDGenner(1, 1);
       		data.set(F_TIME_FROM,gen.getCreateTime(idFrom));
        }
        long idTo = data.getLong(F_ID_TO);
        if (idTo > 0) {
       		IDGenner gen = new IDGenner(1, 1);
       		data.set(F_TIME_TO,gen.getCreateTime(idTo));
        }
    }
    /**
     * 绑定数据
     * @param e 通用事件参数对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject data = this.getModel().getDataEntity();
        
        String balName = data.getString(F_BAL_NUMBER);
        String billName = data.getString(F_BILL_ID);
        
        // When either the entity name or the stored JSON is blank, unParseFs yields null, and
        // initGrid then starts from an empty condition.
        FilterCondition balCondition = unParseFs(balName,GRID_BAL_FS,data.getString(F_TAG_BAL_FS));
        FilterCondition billCondition = unParseFs(billName,GRID_BILL_FS,data.getString(F_TAG_BILL_FS));
        initGrid(balName,GRID_BAL_FS,balCondition);
        initGrid(billName,GRID_BILL_FS,billCondition);
        // Filling the grids must not count as an edit, so the dirty flag is reset afterward.
        this.getModel().setDataChanged(false);
    }
    
    /**
     * 信息校验以及信息的保存与转化。
     * @param e BeforeDoOperationEventArgs事件对象
     */
    private void beforePublishTask(BeforeDoOperationEventArgs e) {
        DynamicObject data = this.getModel().getDataEntity();
        String balName = data.getString(F_BAL_NUMBER);
        String billName = data.getString(F_BILL_ID);
        parseFs(balName,GRID_BAL_FS,F_TAG_BAL_FS);
        parseFs(billName,GRID_BILL_FS,F_TAG_BILL_FS);
        // The tag values were written by the plugin, not typed by the user, so the form is not
        // left marked as changed.
        this.getModel().setDataChanged(false);
    }
    /**
     * 字段值改变后回调
     *
     * @param e PropertyChangedArgs对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	String name = e.getProperty().getName();
        switch (name) {
		case F_BILL:
			billChanged();
			break;
		case F_BAL:
			balChanged();
			break;
		case F_TASK_TYPE:
			taskTypeChanged();
			break;
		case F_OP_RANGE:
			opRangeChanged();
			break;
		case F_ID_FROM:
			idFromChanged();
			break;
		case F_ID_TO:
			idToChanged();
			break;
		case F_TIME_FROM:
			timeFromChanged();
			break;
		case F_TIME_TO:
			timeToChanged();
			break;
		default:
			break;
		}
    }
    
    /**
    * 根据时间获取idTo
    */
    private void timeToChanged() {
        timeToId(F_ID_TO,F_TIME_TO,true);
	}
	
	private void timeFromChanged() {
        timeToId(F_ID_FROM, F_TIME_FROM,false);
	 }
	private void idToChanged() {
        idToTime(F_ID_TO, F_TIME_TO);
	}
	private void idFromChanged() {
        idToTime(F_ID_FROM, F_TIME_FROM);
	}
    /**
     * Turns the creation time encoded in an id into the matching time field. An id of 0 or less
     * clears the time.
     */
    private void idToTime(String idCol, String timeCol) {
        IDataModel model = this.getModel();
        long id = model.getDataEntity().getLong(idCol);
        Date time = null;
        if (id > 0) {
       		IDGenner gen = new IDGenner(1, 1);
       		time = gen.getCreateTime(id);
        }
        // The write happens inside beginInit and endInit, so setting the time is not handled as a
        // user edit. Without this it would call timeToId and replace the id with a day boundary.
        model.beginInit();
        model.setValue(timeCol, time);
        model.endInit();
        this.getView().updateView(timeCol);
    }
    /**
     * Converts the chosen time into an id. The lower bound takes the smallest id of that day's
     * range and the upper bound (isMax) takes the largest, so a date range covers whole days. A
     * cleared time sets the id to 0.
     */
    private void timeToId(String idCol, String timeCol,boolean isMax) {
        IDataModel model = this.getModel();  
        Date time = model.getDataEntity().getDate(timeCol);
        long id = 0;
        if (time != null) {
       		IDGenner gen = new IDGenner(1, 1);
       		IDRange idRange = gen.getIDRangeOfDay(time);
       		id = isMax ? idRange.getMaxId() : idRange.getMinId();
        }
        model.beginInit();
        model.setValue(idCol, id);
        model.endInit();
        this.getView().updateView(idCol);
    }
    private void opRangeChanged() {
        DynamicObject data = this.getModel().getDataEntity();
        String opRange = data.getString(F_OP_RANGE);
        // Grids are rebuilt only when a scope value is present; clearing the field leaves them as
        // they are.
        if (opRange == null) return;
        reBuildGrid(data.getString(F_BAL_NUMBER), GRID_BAL_FS);
        reBuildGrid(data.getString(F_BILL_ID), GRID_BILL_FS);
    }

	private void taskTypeChanged() {
        IDataModel model = this.getModel();
        String type = model.getDataEntity().getString(F_TASK_TYPE);
        if (StringUtils.isBlank(type)) return;
        // A new task type invalidates every choice below it, including the saved grid conditions.
        // Clearing the fields through setValue keeps the model and the view consistent.
        model.setValue(F_BAL,null); 
        model.setValue(F_BILL,null);
        model.setValue(F_RULE,null);    
        model.setValue(F_OP_RANGE,null);
        model.setValue(F_TAG_BAL_FS, null);
        model.setValue(F_TAG_BILL_FS, null);
        clearGrid(GRID_BAL_FS, GRID_BILL_FS);
        if (type.equals(TaskConst.TYPE_CLEAR_SPDATA)
        		|| type.equals(TaskConst.TYPE_CHECK_RULE_DISABLE)) {
        	// For the expired-data archive type and the rule-disable check type, the operation
        	// range is fixed to "B".
        	model.setValue(F_OP_RANGE, "B");
        }
	}
	/**
	 * 选择余额表
	 */
	private void balChanged() {
		String balName = this.getModel().getDataEntity().getString(F_BAL_NUMBER);
        reBuildGrid(balName,GRID_BAL_FS);
        IDataModel model = this.getModel();  
        // The bill and rule choices depend on the balance entity, so they are cleared whenever it
        // changes.
        model.setValue(F_BILL,null);
        model.setValue(F_RULE,null);    
	}
	/**
	 * 选择单据表
	 */
	private void billChanged() {
		String billName = this.getModel().getDataEntity().getString(F_BILL_ID);
        reBuildGrid(billName,GRID_BILL_FS);
        IDataModel model = this.getModel();  
        model.setValue(F_RULE,null);   
	}

	private void clearGrid(String... gridNames) {
		for (String gridName: gridNames) {
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl(gridName);
			// With no columns, the user cannot build conditions until an entity is chosen again.
			filterGrid.setFilterColumns(Collections.emptyList());
			this.getView().updateView(gridName);
		}
	}
	private void initGrid(String entityName,String gridName,FilterCondition condition) {
		// Always sets a condition, which may be empty, before the columns, so that a condition
		// left over from the previous entity is replaced.
		condition = condition == null ? new FilterCondition() : condition;
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(gridName);
		filterGrid.SetValue(condition);
		if (StringUtils.isBlank(entityName)) {
			filterGrid.setFilterColumns(Collections.emptyList());
		}else {
			// Filter columns come from the entity's own metadata. Compare-type fields, flex fields
			// and alias-empty properties are left out of the column list.
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
			GetFilterFieldsParameter param = new GetFilterFieldsParameter(entityType);
			param.setNeedFieldCompareType(false);
        	param.setNeedFlexField(false);
        	param.setNeedAliasEmptyFieldProp(false);
			filterGrid.setEntityNumber(entityType.getName());
			filterGrid.setFilterColumns(EntityTypeUtil.createFilterColumns(param));
		}
		this.getView().updateView(gridName);
	}
	private void reBuildGrid(String entityName,String gridName) {
		initGrid(entityName, gridName,null);
	}
	private void parseFs(String entityName,String gridName,String tagCol) {
		if (StringUtils.isBlank(entityName)) {
             // With no entity chosen, the tag is cleared, so a condition from an earlier entity is
             // not published.
             this.getModel().setValue(tagCol, null);
		}else {
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl(gridName);
			FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
			this.getModel().setValue(tagCol,SerializationUtils.toJsonString(condition));
		}
	}
	private FilterCondition unParseFs(String entityName,String gridName,String conditionStr) {
		 // The entity name is checked as well as the JSON, so a stale condition is ignored once
		 // its entity has been cleared.
		 return StringUtils.isAnyBlank(entityName,conditionStr) ? null
		 : SerializationUtils.fromJsonString(conditionStr,FilterCondition.class);
	}
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
		case "showtask":
			showTask();
			break;
		default:
			break;
		}
    }
    private void showTask() {
		Object pk = this.getModel().getDataEntity().getPkValue();
		// A pk that is null or 0L means the record has not been saved, so no child tasks can exist
		// yet.
		if (pk != null && !pk.equals(0L)) {
			ListShowParameter fsp = new ListShowParameter();
			fsp.setBillFormId("bal_check_repair_task");
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			ListFilterParameter param = fsp.getListFilterParameter();
			// Child tasks point back to this record through parenttask.
			param.setFilter(new QFilter("parenttask", "=", pk));
			this.getView().showForm(fsp);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("还未发布子任务。", "BalCheckRepairEdit_0","bos-biz-balance"));
		}
    }
    /**
     * f7选择之前的回调方法
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    	String name = e.getProperty().getName();
        switch (name) {
		case F_BAL:
			beforeBalSelect(e);
			break;
		case F_BILL:
			beforeBillSelect(e);
			break;
		case F_RULE:
			beforeRuleSelect(e);
			break;
		default:
			break;
		}
    }
	/**
     * 设置余额表过滤条件
     */
	private void beforeBalSelect(BeforeF7SelectEvent e) {
		// The balance F7 is blocked until a task type is chosen, because the type decides which
		// rules the later pickers offer.
		String type = this.getModel().getDataEntity().getString(F_TASK_TYPE);
		if (StringUtils.isBlank(type)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择任务类型。", "BalCheckRepairEdit_1","bos-biz-balance"));
			e.setCancel(true);
		}
	}
	 /**
     * 设置规则f7过滤条件
     */
	private void beforeRuleSelect(BeforeF7SelectEvent evt) {
        DynamicObject data = this.getModel().getDataEntity();
        String balName = data.getString(F_BAL_NUMBER);
        String billName = data.getString(F_BILL_ID);
		if (StringUtils.isBlank(balName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择余额表实体。", "BalCheckRepairEdit_2","bos-biz-balance"));
			evt.setCancel(true);
		}else if (StringUtils.isBlank(billName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择单据实体。", "BalCheckRepairEdit_3","bos-biz-balance"));
			evt.setCancel(true);
		}else {
			RuleFilter filter = new RuleFilter(data.getString(F_TASK_TYPE));
			List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
	        // A rule is kept when it belongs to the chosen bill entity and passes the task-type
	        // test. Its id is then allowed in the rule F7.
	        List<String> ruleIds = rules.stream().filter(
	        		rule -> billName.equals(rule.getEntityNumber())
	        		&& filter.test(rule))
	        	.map(rule -> rule.getId())
	        	.collect(Collectors.toList());
	        QFilter fs = new QFilter("id","in",ruleIds);
	        FormUtil.addF7Filter(evt, fs);
		}
	}
    private void beforeBillSelect(BeforeF7SelectEvent evt) {
        DynamicObject data = this.getModel().getDataEntity();
        String balName = data.getString(F_BAL_NUMBER);
        if (StringUtils.isBlank(balName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择余额表实体。", "BalCheckRepairEdit_2","bos-biz-balance"));
			evt.setCancel(true);
		}else {
			List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
	        // The bill F7 is keyed by entity number, so it offers only the bill entities that have
	        // a matching rule on the chosen balance.
	        Set<String> billIds = rules.stream()
	        		.filter(new RuleFilter(data.getString(F_TASK_TYPE)))
	        		.map(UpdateRule::getEntityNumber)
	        		.collect(Collectors.toSet());
	        QFilter fs = new QFilter("id","in",billIds);
	        FormUtil.addF7Filter(evt, fs);
		}
	}
	/**
	 * Selects rules by task type. The rule-disable check type keeps only disabled rules. The two
	 * bill-flow types, check and repair, keep only enabled rules. Every other type, including a
	 * blank one, keeps all rules.
	 */
	private static class RuleFilter implements Predicate<UpdateRule> {
		final String taskType;
		RuleFilter(String taskType) {
			this.taskType = taskType;
		}
		@Override
		public boolean test(UpdateRule rule) {
	        	 if (TaskConst.TYPE_CHECK_RULE_DISABLE.equals(taskType)) { // 检查规则停用，则只取失效规则
	        		 return !rule.isEnable();
	        	 }else if (TaskConst.TYPE_CHECK_BILL_SPDATA.equals(taskType)
	        			 || TaskConst.TYPE_REPAIR_BILL_SPDATA.equals(taskType)){ // 流水推送/反推相关只取开启规则
	        		 return rule.isEnable();
	        	 }else { // 其它不限
	        		 return true;
	        	 }
		}
	}

}
