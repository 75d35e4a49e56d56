// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * An operation run from a form or a list: its metadata, the view it runs on and the entity.
 */
public abstract class AbstractOperate implements IEntityOperate {
    private Map<String, Object> opMeta = new HashMap<>();
    private IFormView view;
    private String entityId;
    private boolean cancelRefresh;

    /** Takes the operation's metadata ("key", "type", "parameter"...). */
    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
    }

    public String getOperateKey() {
        return (String) opMeta.get("key");
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The rows selected in a list; on a form, the form's data when it has a primary key. */
    public ListSelectedRowCollection getListSelectedData() {
        if (view instanceof IListView) {
            return ((IListView) view).getSelectedRows();
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = view.getModel().getDataEntity().getPkValue();
        if (pk != null && !"".equals(pk) && !(pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    /** Runs the operation; the host calls it between beforeDoOperation and afterDoOperation. */
    public OperationResult execute() {
        return invokeOperation();
    }

    protected abstract OperationResult invokeOperation();
}
