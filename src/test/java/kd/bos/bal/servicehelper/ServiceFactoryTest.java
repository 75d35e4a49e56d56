package kd.bos.bal.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bal.mservice.BalUpdateService;
import kd.bos.instance.Instance;

class ServiceFactoryTest {

    @Test
    void balUpdateServiceAnswersThisNode() {
        Object service = ServiceFactory.getService("BalUpdateService");
        assertTrue(service instanceof BalUpdateService);
        assertSame(service, ServiceFactory.getService(BalUpdateService.class));
        assertEquals("服务节点" + Instance.getInstanceId() + "，运行成功", ((BalUpdateService) service).mockTest(""));
    }

    @Test
    void unknownServiceIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().startsWith("NoSuchService"));
    }

    @Test
    void invokeBalServiceThrowsWhileTypeIsUnset() {
        System.clearProperty("bal.service.type");
        assertThrows(RuntimeException.class, () -> BalServiceHelper.invokeBalService("bos", "mockTest", ""));
    }
}
