/*
 * Web API that maps each balance update rule design of an app to its number. It resolves the app
 * id from appNumber, selects FID and FNUMBER for that app from the rule design table, and returns
 * them as an id-to-number map.
 */
package kd.bos.biz.balance.openapi.metal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 获取余额表更新规则id和number对应插件
 */
public class QueryBalRuleIdPlugin implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(!PermUtil.isSuperOrAdminUser()){
            return ApiResult.fail(ResManager.loadKDString("请求失败，当前用户非管理员，暂无权限。", "BAL-E-0002",
                    "bos-biz-balance"), "no permission");     
        }
        
        try{
            // A missing appNumber becomes the string null rather than failing here.
            String appNum = String.valueOf(params.get("appNumber"));
            String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
            String sql = "SELECT FID,FNUMBER FROM t_bal_updateruledesign WHERE fbizappid = ?";

            Map<String,String> ids = new HashMap<>(128);
            try (DataSet idData = DB.queryDataSet("kd.bos.biz.balance.openapi.metal.QueryBalRuleIdPlugin.doCustomService",
                    DBRoute.meta, sql, appId)) {
                for (Row row : idData) {
                    ids.put(row.getString("FID"), row.getString("FNUMBER"));
                }
            }
            return ApiResult.success(ids);
        }catch(Throwable e){
            // Any error, including one from the app lookup or the query, is returned through
            // ApiResult.ex instead of being thrown.
            return ApiResult.ex(e);
        }
    }
}
