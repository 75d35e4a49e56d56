/*
 * Opens a balance snapshot form for the bills chosen in the current view. initialize parses a JSON
 * parameter string into params. invokeOperation later reads two keys from it: balancetb for the
 * balance table, and entrys for the entry grid on a bill form. From a list it collects the primary
 * keys of the selected bills. From a bill form it takes the current bill's key plus the keys of
 * any selected entry rows, then shows the built form.
 */
package kd.bos.biz.balance.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bal.report.BalanceSnapShow;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * 余额表快照查询操作插件。
 */
public class SnapQuery extends FormOperate {
    /**
     * Filled once in initialize from the operation metadata; empty when no parameter string is
     * set, so lookups then return null.
     */
    private Map<String, String> params;

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        Map<String, Object> paramObj = (Map) opMeta.get("parameter");
        String paramValue = (String) paramObj.get("parameter");
        if (StringUtils.isBlank(paramValue)) {
            params = new HashMap<>();
        } else {
            params = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

    }

    protected OperationResult invokeOperation() {
        IFormView view = getView();

        BalanceSnapShow show = new BalanceSnapShow(params.get("balancetb"));

        String entityName = getEntityId();
        show.setBillName(entityName);
        final List<Object> ids = new ArrayList(100);
        show.setBillIds(ids);
        if (view instanceof ListView) {
            ListSelectedRowCollection datas = getListSelectedData();
            // The list path needs between 1 and 100 selected rows; an empty selection and a
            // selection of 101 rows both throw.
            if (datas.isEmpty() || datas.size() > 100) {
                throw new KDBizException(ResManager.loadKDString("最大选择100单。",
                        "SnapQuery_0", "bos-biz-balance"));
            }
            for (ListSelectedRow data : datas) {
                ids.add(data.getPrimaryKeyValue());
            }
        } else if (view instanceof FormView) {
            Object billId = getView().getModel().getDataEntity().getPkValue();
            ids.add(billId);

            if (StringUtils.isNotBlank(params.get("entrys"))) {
                //当前选择分录行
                EntryGrid entryGrid = (EntryGrid) view.getControl(params.get("entrys"));
                int[] idxs = entryGrid.getSelectRows();
                // With no entry rows selected, no entry ids are set and only the bill id is passed
                // on.
                if (idxs != null && idxs.length > 0) {
                    List<Object> entryIds = new ArrayList(idxs.length);
                    DynamicObjectCollection entrys = getView().getModel()
                            .getDataEntity(true)
                            .getDynamicObjectCollection(params.get("entrys"));
                    for (int idx : idxs) {
                        // Grid selection indexes are used as positions in the entry collection
                        // with the same key, e.g. selected rows 0 and 2 give the keys of the first
                        // and third entries.
                        entryIds.add(entrys.get(idx).getPkValue());
                    }
                    show.setEntryIds(entryIds);
                }
            }
        }
        getView().showForm(show.buildShowParam());
        return new OperationResult();
    }
}
