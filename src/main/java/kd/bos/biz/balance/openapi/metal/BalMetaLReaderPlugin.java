/*
 * Web API that reads a balance update rule's metadata and returns its localized entries. readMeta
 * loads the rule and flattens isv, the original version and every locale item into one map.
 * doCustomService then moves isv and version out to the top level, so localeData holds only the
 * locale entries. Non-admin users get a fail result, and any exception while reading becomes a
 * fail result carrying its message.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;

/**
 * 获取余额表更新规则多语言版插件
 */
public class BalMetaLReaderPlugin implements IBillWebApiPlugin {
    private static final Log log = LogFactory.getLog(BalMetaLReaderPlugin.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params){
        if(!PermUtil.isSuperOrAdminUser()){
            return ApiResult.fail(ResManager.loadKDString("请求失败，当前用户非管理员，暂无权限。", "BAL-E-0002",
                    "bos-biz-balance"), "no permission");     
        }
        
        Map<String, Object> result = new HashMap<>();
        try {
            String id = params.get("id").toString();
            Map<String, Object> localeItems = readMeta(id);

            result.put("id", id);
            result.put("ver", String.valueOf(System.currentTimeMillis()));
            // remove both returns the value and drops it from localeItems, so these two keys are
            // not repeated inside localeData.
            result.put("isv", localeItems.remove("isv"));
            result.put("version", localeItems.remove("version"));
            result.put("localeData", localeItems);
        } catch (Throwable e) {
            log.error("获取多语言词条失败：" + e.getMessage());
            return ApiResult.fail(ResManager.loadKDString("获取多语言词条失败：{0}。", "BalMetaLReaderPlugin_0",
                    "bos-biz-balance", e.getMessage()));
        }

        return ApiResult.success(result);
    }

    //读取余额表更新规则元数据本地化翻译元数据并转为map
    private Map<String, Object> readMeta(String id) {
        // 读元数据
        Map<String, Object> result = new HashMap<>();
        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleReader().loadMeta(id, false);
        // 取isv字段
        result.put("isv", meta.getIsv());
        // 取原版本号
        long version = meta.getRuleElement().getOriVersion();
        result.put("version", String.valueOf(version));

        // 取多语言字段
        List<Map<String, ILocaleValue<?>>> list = meta.getLocaleItems();
        if (list != null) {
            for (Map<String, ILocaleValue<?>> localeItemsMap : list) {
                // Entries from all locale maps go into one map, so a key seen in a later map
                // overwrites an earlier one; a value that is not a LocaleString throws at the cast
                // and is reported by the caller as a failure.
                for (Map.Entry<String, ILocaleValue<?>> entry : localeItemsMap.entrySet()) {
                    ILocaleValue<?> localeitem = entry.getValue();
                    result.put(entry.getKey(), (LocaleString) localeitem);
                }
            }
        }
        return result;
    }
}
