/*
 * Web API that writes translated entries back into a balance update rule and saves it.
 * doCustomService checks admin rights and resolves the target languages and the locale data.
 * updateLocaleRuleMeta then loads the rule, wraps each entry in its own single-entry map, restores
 * the translations through a LangWriter and saves the rule. The serializer and tlangs fields are
 * set during a request and read by restoreLang. convertTo creates the serializer before it calls
 * restoreLang, which needs that serializer's binder.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.service.metadata.util.GzipUtils;

/**
 * 更新余额表更新规则多语言版插件
 */
public class BalMetaLWriterPlugin implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BalMetaLWriterPlugin.class);
    /**
     * Created in convertTo from the metadata's model type; restoreLang reads its binder, so it is
     * null until convertTo runs.
     */
    private MetadataSerializer serializer;
    private List<String> tlangs;
    /**
     * Source language passed with every target language to setNullLoaceValue.
     */
    private String slang = "zh_CN";

    //对元数据进行序列化
    private AbstractMetadata convertTo(AbstractMetadata meta, List<Map<String, Map<String, Object>>> localeItemMap) {
        String modelType = meta.getModelType();
        serializer = new MetadataSerializer(modelType);
        // 还原多语言词条
        restoreLang(meta, localeItemMap);
        return meta;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> localeDataMap) {
        if(!PermUtil.isSuperOrAdminUser()){
            return ApiResult.fail(ResManager.loadKDString("请求失败，当前用户非管理员，暂无权限。", "BAL-E-0002",
                    "bos-biz-balance"), "no permission");     
        }
        
        try {
            String id = String.valueOf(localeDataMap.get("id"));
            tlangs = (List<String>) localeDataMap.get("tlangs");
            // When the request has no tlangs, en_US is the only target language.
            if(tlangs == null || tlangs.isEmpty()) {
                tlangs = new ArrayList<>();
                tlangs.add("en_US");
            }
            // 1.加密请求，解密
            Boolean isEncrypt = Boolean.valueOf(String.valueOf(localeDataMap.get("isEncrypt")));
            Map<String, Map<String, Object>> list = null;
            if(isEncrypt){
                // On this path localeData is a compressed string that GzipUtils turns back into
                // JSON text, parsed into the same map shape the plain path receives.
                list = SerializationUtils.fromJsonString(GzipUtils.uncompress(localeDataMap.get("localeData").toString(), "utf-8"), Map.class);
            }else{
                list = (Map<String, Map<String, Object>>) localeDataMap.get("localeData");
            }
                // 4.更新多语言词条
            updateLocaleRuleMeta(id, list);
        } catch (Throwable e) {
            log.error("更新多语言词条失败：" + e.getMessage());
            return ApiResult.fail(ResManager.loadKDString("更新多语言词条失败：{0}。", "BalMetaLWriterPlugin_0",
                    "bos-biz-balance", e.getMessage()));
        }
        return ApiResult.success(ResManager.loadKDString("更新多语言词条成功。", "BalMetaLWriterPlugin_1",
                "bos-biz-balance"));
    }

    // 回写多语言词条
    private void restoreLang(AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
        LangWriter writer = new LangWriter(serializer.getBinder(), metadata, localeItems);
        // 还原本地化翻译
        writer.setLoaceValue(tlangs);

        // 翻译剩余的中文,（去除其他都是中文翻译的）
        for (String tlang : tlangs) {
            writer.setNullLoaceValue(tlang, slang);
        }
    }

    //找出更新规则元数据，根据本地化翻译字段更新更新规则元数据本地化翻译字段, 并更新保存
    private void updateLocaleRuleMeta(String id, Map<String, Map<String, Object>> itemdatas) {
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        //read metadata
        BalanceUpdateRuleMetadata meta = reader.loadMeta(id, false);
        List<Map<String, Map<String, Object>>> items = new ArrayList<>();
        // 构造多语正文数据数据
        buildLocaleItem(itemdatas, items);
        // 生成多语言文件
        convertTo(meta, items);
        // update,更新到目标库
        BalanceUpdateRuleWriter.save(meta);
    }

    //构建本地化翻译数据
    private void buildLocaleItem(Map<String, Map<String, Object>> itemdatas,
                                 List<Map<String, Map<String, Object>>> items) {
        // Each key of the incoming data becomes its own one-entry map, e.g. keys a and b give a
        // list of two maps, the shape passed on to LangWriter.
        for (Map.Entry<String, Map<String, Object>> item : itemdatas.entrySet()) {
            Map<String, Map<String, Object>> map = new HashMap<>();
            map.put(item.getKey(), item.getValue());
            items.add(map);
        }
    }
}
