package kd.bos.bal.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.host.Host;
import kd.bos.instance.Instance;

/**
 * BalUpdateService.mockTest answers through both service types, and passes the check on to the
 * next node by RPC.
 */
class BalServiceHelperHostTest {

    @ParameterizedTest
    @ValueSource(strings = {"rpc", "rpc_2"})
    void mockTestAnswersThroughEachServiceType(String type) {
        Host.start();
        System.setProperty("bal.service.type", type);
        try {
            String node = "服务节点" + Instance.getInstanceId() + "，运行成功";
            assertEquals("检测结束：" + node + "，" + node + "。",
                BalServiceHelper.invokeBalService("bal", "mockTest", "bal"));
        } finally {
            System.clearProperty("bal.service.type");
        }
    }
}
