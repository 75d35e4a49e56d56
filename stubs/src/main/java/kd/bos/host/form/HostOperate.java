// Stand-in of the platform: only what the balance module calls.
package kd.bos.host.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An operation of a page without a form operation class of its own: refresh and close act on the
 * page; every other operation runs on the server side through OperationServiceHelper, on the
 * form's data or on the list's selected rows. A form's data is unchanged after an operation that
 * stored it; one of type none stores nothing, so its plugins say what changed.
 */
class HostOperate extends FormOperate {

    private final FormHost host;
    private String type;

    HostOperate(FormHost host) {
        this.host = host;
    }

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        type = String.valueOf(opMeta.get("type"));
    }

    @Override
    protected OperationResult invokeOperation() {
        String key = getOperateKey();
        if ("refresh".equals(key)) {
            host.refresh();
            return new OperationResult();
        }
        if ("close".equals(key)) {
            host.close();
            return new OperationResult();
        }
        if (host.getKind() == FormHost.Kind.LIST) {
            return OperationServiceHelper.executeOperate(key, getEntityId(),
                    getListSelectedData().getPrimaryKeyValues(), OperateOption.create());
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, getEntityId(),
                new DynamicObject[] {host.getModel().getDataEntity(true)}, OperateOption.create());
        if (result.isSuccess() && !"none".equals(type)) {
            host.getModel().setDataChanged(false);
        }
        return result;
    }
}
