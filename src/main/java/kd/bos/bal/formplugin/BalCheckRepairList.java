/*
 * List plugin with a showtask toolbar item. The item opens, in a new main tab, the child task list
 * filtered to the one selected parent record.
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

/**
 * 余额表检查及极性修复测试服务的列表插件类。
 */
public class BalCheckRepairList extends AbstractListPlugin {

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
		ListSelectedRowCollection rows = this.getSelectedRows();
		// Exactly one selected row is required; with zero or several rows, a tip is shown and
		// nothing opens.
		if (rows.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "BalCheckRepairList_0","bos-biz-balance"));
			return;
		}
		Object pk = rows.get(0).getPrimaryKeyValue();
		ListShowParameter fsp = new ListShowParameter();
		fsp.setBillFormId("bal_check_repair_task");
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter param = fsp.getListFilterParameter();
		// Shows only the child tasks whose parenttask equals the selected record's primary key.
		param.setFilter(new QFilter("parenttask", "=", pk));
		this.getView().showForm(fsp);
    }
    
}
