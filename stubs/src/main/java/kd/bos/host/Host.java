// Stand-in of the platform: only what the balance module calls.
package kd.bos.host;

import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.metadata.deploy.MetadataDeployer;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The stand-in host: starts the platform in this process and calls the module's classes the way
 * the platform does, from what the apps' configuration (app/&lt;appId&gt;.json) registers.
 * <p>
 * A caller starts it with {@link #start()}, may deploy more metadata with {@link #deploy(Path)},
 * runs operations through OperationServiceHelper.executeOperate, schedules with
 * {@link #runTask(String, Map)}, web APIs with {@link #callApi(String, Map)}, and waits for the
 * message queues and thread pools with {@link #awaitIdle(long)}.
 */
public final class Host {
    private static boolean started;

    private Host() {
    }

    /**
     * Starts the stand-in once: opens the database (the module's SQL scripts run), deploys the
     * module's metadata (its entities' tables) and the platform's registries, then runs the
     * upgrade services the configuration lists. Later calls do nothing.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        DB.exitsTable(DBRoute.meta, "T_BAL_UPDATING");
        EntityMetadataCache.loadAll();
        MetadataDeployer.prepareRegistry();
        runUpgrades();
        started = true;
    }

    /**
     * Deploys a folder of metadata as an app is deployed (see MetadataDeployer.deployFolder: its
     * entities with their tables, its balance models, its update rules in rules/), then runs the
     * upgrade services again so that they upgrade the new balance models' tables.
     */
    public static void deploy(Path metadataFolder) {
        start();
        MetadataDeployer.deployFolder(metadataFolder);
        runUpgrades();
    }

    /**
     * Runs each upgrade service the configuration lists ("upgrades": class, dbKey, sqlFile), in
     * order, before and after its script as the deploy does; a failed upgrade is thrown with its
     * error text. Run by start; run again after deploying balance models to upgrade their tables.
     */
    private static void runUpgrades() {
        for (JSONObject item : AppConfig.entries("upgrades")) {
            String className = item.getString("class");
            String dbKey = item.getString("dbKey") == null ? "sys" : item.getString("dbKey");
            String sqlFile = item.getString("sqlFile");
            IUpgradeService service = (IUpgradeService) AppConfig.newInstance(className);
            check(className, service.beforeExecuteSqlWithResult("1.0", "1", dbKey, sqlFile));
            check(className, service.afterExecuteSqlWithResult("1.0", "1", dbKey, sqlFile));
        }
    }

    private static void check(String className, UpgradeResult result) {
        if (result != null && !result.isSuccess()) {
            throw new IllegalStateException("upgrade " + className + " failed: " + result.getErrorInfo());
        }
    }

    /**
     * Runs the schedule's task once in the calling thread as the scheduler does when it falls due
     * (a new task object and task id; the schedule's parameters overlaid by the given ones, which
     * may be null). The task's exception is thrown on.
     */
    public static void runTask(String scheduleId, Map<String, Object> params) {
        start();
        Scheduler.run(scheduleId, params);
    }

    /**
     * Calls the web API the configuration registers under the number ("webApis": number, class)
     * with the request parameters, in the calling thread and request context; an exception of the
     * API comes back as a failed result, as the web layer answers it.
     */
    public static ApiResult callApi(String number, Map<String, Object> params) {
        start();
        JSONObject api = AppConfig.entry("webApis", "number", number);
        if (api == null) {
            throw new IllegalArgumentException("no app registers the web API " + number);
        }
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) AppConfig.newInstance(api.getString("class"));
        try {
            return plugin.doCustomService(params);
        } catch (RuntimeException e) {
            return ApiResult.ex(e);
        }
    }

    /**
     * Waits until every published message has been consumed and every task handed to a thread
     * pool has finished, including the work these start; false when the time ran out first.
     */
    public static boolean awaitIdle(long timeoutMillis) {
        try {
            return Activity.awaitIdle(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
