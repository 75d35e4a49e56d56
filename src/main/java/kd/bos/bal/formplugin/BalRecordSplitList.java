/*
 * List-side version of the showtask button: it opens the sub-task list for the one selected
 * record.
 */
package kd.bos.bal.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BalRecordSplitList extends AbstractListPlugin {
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
		final ListSelectedRowCollection rows = this.getSelectedRows();
		// Exactly one selected row is required; zero or several rows show a tip and open nothing.
		if (rows.size() != 1) {
			super.getView().showTipNotification(
					ResManager.loadKDString("请选择一条记录。", "BalRecordSplitList_0", "bos-biz-balance"));
			return;
		}

		final Object pk = rows.get(0).getPrimaryKeyValue();
		final ListShowParameter fsp = new ListShowParameter();
		fsp.setBillFormId("bal_record_split_task");
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		final ListFilterParameter param = fsp.getListFilterParameter();
		// Sub-tasks are matched by parenttask equal to the selected row's primary key and shown in
		// a new main tab.
		param.setFilter(new QFilter("parenttask", "=", pk));

		this.getView().showForm(fsp);
	}
}
