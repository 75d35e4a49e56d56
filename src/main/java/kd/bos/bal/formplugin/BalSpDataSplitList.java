/*
 * Opens, from the split-task list, the subtask list of one selected task, filtered by parenttask
 * like the edit form's button.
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
 * List plugin.
 */
public class BalSpDataSplitList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);

        String key = e.getItemKey();
        switch (key) {
            case "showtask":
                showTask();
                break;
            default:
        }
    }

    private void showTask() {
        ListSelectedRowCollection rows = this.getSelectedRows();
        // The filter takes a single parent key, so zero or several selected rows are rejected with
        // a tip.
        if (rows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。",
                    "BalSpDataSplitList_0", "bos-biz-balance"));
            return;
        }
        Object pk = rows.get(0).getPrimaryKeyValue();

        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("bal_spdata_split_task");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListFilterParameter param = fsp.getListFilterParameter();
        param.setFilter(new QFilter("parenttask", "=", pk));

        this.getView().showForm(fsp);
    }
}
