/*
 * After the operation's transaction, calls the mockTest RPC service of the application stored on
 * the first selected record. The returned string, or an error message carrying the trace id, is
 * shown as the operation result.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.trace.util.TraceIdUtil;

/**
 * <pre>
 *  Mock
 *  调用应用的RPC服务mockTest
 * </pre>
 */
public class BalOccurredDBMockTestOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> cols = e.getFieldKeys();
        // Loads the app field, which afterExecuteOperationTransaction reads from the first entity
        // only; other selected entities are ignored.
        cols.add("app");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length <= 0) {
            return;
        }
        String msg = null;
        try {
            String appId = datas[0].getString("app");
            // The app id is both the target and the single argument. A non-String reply fails the
            // cast and lands in the catch below.
            msg = (String) BalServiceHelper.invokeBalServiceByRpc(appId, "mockTest", appId);
        } catch (Exception ex) {
            String traceId = TraceIdUtil.getCurrentTraceIdString();
            msg = ResManager.loadKDString("服务调用有异常，查看TraceId = {0}。",
                    "BalOccurredDBMockTestOp_0", "bos-biz-balance", traceId);
            BalLogUtil.error("BalOccurredDBMockTestOp error ", ex);
        }
        // A null service reply leaves the result message unset.
        if (msg != null) {
            this.getOperationResult().setMessage(msg);
        }
    }
}
