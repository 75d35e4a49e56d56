/*
 * Web API that returns the multilingual deploy files of a balance update rule, limited to the
 * requested languages. After an admin check it reads the rule id and tlangs from the request and
 * asks RuleMetaDao for the rule's deploy files. Of those it keeps only locale files whose language
 * is in tlangs. The response carries id, a millisecond timestamp as ver, and a files map from file
 * name to content; any failure returns a fail result with the error message.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 获取更新规则多语言文件列表插件
 */
public class BalMetaLFilePlugin implements IBillWebApiPlugin {
    private static final Log log = LogFactory.getLog(BalMetaLFilePlugin.class);

    private Set<String> tlangs;
    
    @Override
    public ApiResult doCustomService(Map<String, Object> params){
        if(!PermUtil.isSuperOrAdminUser()){
            return ApiResult.fail(ResManager.loadKDString("请求失败，当前用户非管理员，暂无权限。", "BAL-E-0002",
                    "bos-biz-balance"), "no permission");     
        }

        String id = params.get("id").toString();
        tlangs = new HashSet<>((List<String>) params.get("tlangs"));

        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("ver", String.valueOf(System.currentTimeMillis()));
        try {
            //根据规则id,获取更新规则的多语言文件列表
            List<DeployFile> dfs = RuleMetaDao.getUpdateRuleDeployFile(id);
            Map<String, Object> files = new HashMap<>(16);
            String localeId = null;
            for (DeployFile file : dfs) {
                String[] name = file.getFileName().split("\\.");
                // Names are split on dots: the main file R1.bur gives two parts and is skipped,
                // while R1.en_US.burx gives three, with the language in the second part.
                if(name.length!=2){//去除主文件
                    localeId = name[1];
                    if(tlangs.contains(localeId)){
                        files.put(file.getFileName(), file.getFileContent());
                    }
                }
            }
            map.put("files", files);
        } catch (Throwable e) {
            log.error("获取多语言文件失败：" + e.getMessage());
            return ApiResult.fail(ResManager.loadKDString("获取多语言文件失败：{0}。", "BalMetaLFilePlugin_0",
                    "bos-biz-balance", e.getMessage()));
        }

        return ApiResult.success(map);
    }
}
