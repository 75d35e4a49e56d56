/*
 * Legacy static balance-update entry points that forward to BalManager. Only doReUpdate is gated,
 * through the app-cache switch checked by checkApiOpened. doUpdate and loadUpdateRule forward
 * without any check, and doReCalKey does nothing.
 */
package kd.bos.biz.balance.engine;

import java.util.List;
import java.util.Set;

import kd.bos.bal.business.core.BalManager;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkPublic;

/**
 * 旧版余额更新入口，具体逻辑委托给 BalManager。
 */
@SdkPublic
@Deprecated
public class BalanceUpdateManager {

    public static void doReCalKey(String balanceTb) {
        // 空实现
    }

    public static void doReUpdate(Set<Object> billIds, UpdateRule rule) {
        // The check must run before delegating, so a disabled switch stops the recalculation
        // before BalManager is reached.
        checkApiOpened();
        BalManager.doReUpdate(billIds, rule);
    }

    /**
     * 旧接口开关未开启时禁止调用
     */
    private static void checkApiOpened(){
        String flag = AppCache.get("bal").get("bal.oldapistatus", String.class);
        // Only the exact string "1" enables the old API. A missing (null) value or any other value
        // raises KDBizException with the localized message.
        if(!"1".equals(flag)){
            //BalanceUpdateManager.doReUpdate接口已被禁用，请使用余额模型应用中的巡检重算功能。
            String errorMsg = ResManager.loadKDString("BalanceUpdateManager.doReUpdate接口已被禁用，请使用余额模型应用中的巡检重算功能。", "BalanceUpdateManager_0", "bos-biz-balance");
            throw new KDBizException(errorMsg);
        }


    }


    /**
     * 单据触发更新，委托给 BalManager。
     */
    @Deprecated
    public static void doUpdate(UpdateCtx ctx) {
        BalManager.doUpdate(ctx);
    }


    public static List<UpdateRule> loadUpdateRule(String balTb) {
        return BalManager.loadUpdateRule(balTb);
    }


}
