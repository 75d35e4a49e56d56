/*
 * Handles toolbar clicks on a balance table list: the show-detail button takes the one selected
 * row's primary key and opens a balance snapshot form for it, built from the list's bill form id.
 */
package kd.bos.biz.balance.op;

import java.util.EventObject;

import kd.bos.bal.report.BalanceSnapShow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 *  余额表数量表列表动态表单插件
 */
public class BalanceTplList extends AbstractListPlugin {
    private static final String BT_SHOW_DETAIL = "showdetail"; //快照单据查看

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Only the show-detail key is acted on here; any other item key falls through the switch
        // and does nothing.
        switch (itemKey) {
            case BT_SHOW_DETAIL:
                showDetail(evt);
        }
    }

    //显示余额表快照结果
    private void showDetail(ItemClickEvent evt) {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        Object[] keyValues = rows.getPrimaryKeyValues();
        // Zero rows and several rows both stop here with a tip, so the snapshot form always gets
        // exactly one balance id.
        if (keyValues.length != 1) {
            getView().showTipNotification(ResManager.loadKDString("必须选择一条记录。", "BalanceTplList_0",
                    "bos-biz-balance"));
            return;
        }

        BalanceSnapShow showParam = new BalanceSnapShow(
                ((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
        showParam.setBalanceId(keyValues[0]);
        getView().showForm(showParam.buildShowParam());
    }
}
