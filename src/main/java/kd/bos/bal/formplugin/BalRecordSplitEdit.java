/*
 * Edits a record-split task whose balance filter is edited in a filter grid and saved as JSON in a
 * tag field. On bind, the stored JSON is parsed and shown in a grid whose columns come from the
 * selected balance entity. Before the publishtask operation, the grid's current condition is
 * serialized back into the tag field. Changing the balance or the task type rebuilds the grid with
 * an empty condition, and a showtask button opens the sub-task list filtered by this record's key.
 */
package kd.bos.bal.formplugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bal.common.FormUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalRecordSplitEdit extends AbstractBasePlugIn {
	private static final String F_BAL_ID = "bal.id";
	private static final String GRID_BAL_FS = "balfsitem";
	private static final String F_TAG_BAL_FS = "balfsinfo_tag";
	private static final String F_BAL = "bal";
	private static final String F_TASK_TYPE = "tasktype";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Registers the toolbar so that itemClick receives the showtask button.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		final String key = FormUtil.getOpKey(e);

		switch (key) {
		case "publishtask":
			this.beforePublishTask(e);
			break;
		default:
			break;
		}
	}

	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		final DynamicObject data = this.getModel().getDataEntity();
		final String balName = data.getString(F_BAL_ID);

		// Without a balance or stored JSON, the grid starts with an empty condition.
		final FilterCondition balCondition = this.unParseFs(balName, GRID_BAL_FS, data.getString(F_TAG_BAL_FS));
		this.initGrid(balName, GRID_BAL_FS, balCondition);

		// Loading the grid is not a user edit, so the dirty flag is cleared.
		this.getModel().setDataChanged(false);
	}

	private void beforePublishTask(final BeforeDoOperationEventArgs e) {
		final DynamicObject data = this.getModel().getDataEntity();
		final String balName = data.getString(F_BAL_ID);

		// Copies the grid state into the tag field before the publish operation proceeds.
		this.parseFs(balName, GRID_BAL_FS, F_TAG_BAL_FS);
		// The field write made by parseFs is not counted as a change to the record.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		switch (name) {
		case F_BAL:
			this.balChanged();
			break;
		case F_TASK_TYPE:
			taskTypeChanged();
			break;
		default:
			break;
		}
	}

	private void taskTypeChanged() {
		final String taskType = this.getModel().getDataEntity().getString(F_TASK_TYPE);
		// Any task type other than 1 gives a grid with no columns, while type 1 uses the balance
		// entity's fields; both discard the current condition.
		if (!"1".equals(taskType)) {
			this.initGrid(null, GRID_BAL_FS, null);
		} else {
			final String balName = this.getModel().getDataEntity().getString(F_BAL_ID);
			this.initGrid(balName, GRID_BAL_FS, null);
		}
	}

	private void balChanged() {
		final String balName = this.getModel().getDataEntity().getString(F_BAL_ID);
		this.reBuildGrid(balName, GRID_BAL_FS);
	}

	private void initGrid(final String entityName, final String gridName, FilterCondition condition) {
		// A null condition becomes an empty one, so the grid always receives a value.
		condition = ((condition == null) ? new FilterCondition() : condition);
		final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(gridName);
		filterGrid.SetValue(condition);
		if (StringUtils.isBlank(entityName)) {
			// With no entity, the grid offers no columns to filter on.
			filterGrid.setFilterColumns(Collections.emptyList());
		} else {
			final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
			final GetFilterFieldsParameter param = new GetFilterFieldsParameter(entityType);
			// Compare-type, flex and alias-empty fields are left out of the filter columns.
			param.setNeedFieldCompareType(false);
			param.setNeedFlexField(false);
			param.setNeedAliasEmptyFieldProp(false);
			filterGrid.setEntityNumber(entityType.getName());
			filterGrid.setFilterColumns(EntityTypeUtil.createFilterColumns(param));
		}
		this.getView().updateView(gridName);
	}

	private void reBuildGrid(final String entityName, final String gridName) {
		this.initGrid(entityName, gridName, null);
	}

	private void parseFs(final String entityName, final String gridName, final String tagCol) {
		// With no balance, the tag is cleared so that no earlier filter is kept.
		if (StringUtils.isBlank(entityName)) {
			this.getModel().setValue(tagCol, null);
		} else {
			final FilterGrid filterGrid = (FilterGrid) this.getView().getControl(gridName);
			final FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
			this.getModel().setValue(tagCol, SerializationUtils.toJsonString(condition));
		}
	}

	private FilterCondition unParseFs(final String entityName, final String gridName, final String conditionStr) {
		// Null is returned when either the entity name or the JSON is blank.
		return StringUtils.isAnyBlank(entityName, conditionStr) ? null
				: SerializationUtils.fromJsonString(conditionStr, FilterCondition.class);
	}

	@Override
	public void itemClick(final ItemClickEvent e) {
		super.itemClick(e);
		final String key = e.getItemKey();
		switch (key) {
		case "showtask":
			showTask();
			break;
		default:
			break;
		}
	}

	private void showTask() {
		final Object pk = this.getModel().getDataEntity().getPkValue();
		// A null or 0L key is treated as having no published sub-tasks, so only a tip is shown.
		if (pk == null || pk.equals(0L)) {
			super.getView().showTipNotification(
					ResManager.loadKDString("还未发布子任务。", "BalRecordSplitEdit_0", "bos-biz-balance"));
			return;
		}

		final ListShowParameter fsp = new ListShowParameter();
		// Opens the sub-task list in a new main tab, filtered to rows whose parenttask equals this
		// record's key.
		fsp.setBillFormId("bal_record_split_task");
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		final ListFilterParameter param = fsp.getListFilterParameter();
		param.setFilter(new QFilter("parenttask", "=", pk));
		this.getView().showForm(fsp);
	}
}
