// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * An operation run from a form or a list.
 */
public abstract class AbstractOperate implements IEntityOperate {
    public void initialize(Map<String, Object> opMeta) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public String getOperateKey() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public String getEntityId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public IFormView getView() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public ListSelectedRowCollection getListSelectedData() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    protected abstract OperationResult invokeOperation();
}
