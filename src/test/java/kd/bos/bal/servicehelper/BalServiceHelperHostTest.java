package kd.bos.bal.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.instance.Instance;

/**
 * BalUpdateService.mockTest answers through the rpc_2 service type (the rpc type runs in the
 * async chain and the occurred-database mock test), and passes the check on to the next node by RPC.
 */
class BalServiceHelperHostTest {

    @Test
    void mockTestAnswersThroughTheRpc2ServiceType() {
        Host.start();
        // The property is set for this test alone and cleared in finally, so other tests see it
        // unset.
        System.setProperty("bal.service.type", "rpc_2");
        try {
            String node = "服务节点" + Instance.getInstanceId() + "，运行成功";
            // The node text appears twice, once for this node and once for the next one reached by
            // RPC.
            assertEquals("检测结束：" + node + "，" + node + "。",
                BalServiceHelper.invokeBalService("bal", "mockTest", "bal"));
        } finally {
            System.clearProperty("bal.service.type");
        }
    }

    @Test
    void anUnsetServiceTypeAndAnUnknownServiceAreRefused() {
        // An empty service type is refused.
        assertThrows(RuntimeException.class, () -> BalServiceHelper.invokeBalService("bal", "mockTest", ""));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        // The error message starts with the unknown service name.
        assertEquals(0, e.getMessage().indexOf("NoSuchService"));
    }
}
