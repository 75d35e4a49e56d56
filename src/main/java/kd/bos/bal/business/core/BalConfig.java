/*
 * Holds the balance engine's batch sizes, time limits and switches, read per balance from the
 * bal_config entity and cached per account for about a minute. Each tunable field carries a Conf
 * annotation that names its column and, for int fields, an inclusive allowed range. Reflection
 * over these annotations drives loading, the default dump and the parameter display alike.
 * loadBalConfig checks the static cache, and on a miss or expiry calls load, which picks the
 * balance's own row, else the public row with id 1, and copies each in-range value over the field
 * defaults. A failed read falls back to an all-default instance, so callers still get a usable
 * object.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 从配置表动态获取参数
 **/
public class BalConfig implements Serializable {
    /**
     * 配置实体
     */
    public static final String ENTITY_NAME = "bal_config";

    /**
     * Cache lifetime in milliseconds: 60 * 1000 = 60000, so a cached config is reloaded once it is
     * more than one minute old.
     */
    private static final int EXPIRE_LIMIT = 60 * 1000;

    private static final long serialVersionUID = -7491982632701545897L;

    /**
     * Column values outside the annotated range are ignored by setVal. A stored 8000 here exceeds
     * toVal 5000, so the field keeps its default of 1000.
     */
    @Conf(tag = "nt_delay_ms", fromVal = 0, toVal = 5000)
    private int notifyDelayMs = 1000;

    @Conf(tag = "nt_tx_bs", fromVal = 1, toVal = 2000)
    private int notifyTxBatch = 50;

    @Conf(tag = "nt_top_all_bs", fromVal = 1000, toVal = 5000000)
    private int notifyTopAllBatch = 100000;

    @Conf(tag = "nt_top_part_bs", fromVal = 1000, toVal = 5000000)
    private int notifyTopPartBatch = 100000;

    @Conf(tag = "nt_top_move_bs", fromVal = 1000, toVal = 5000000)
    private int notifyTopMoveBatch = 100000;

    @Conf(tag = "nt_aq_move_bs", fromVal = 10, toVal = 100000)
    private int notifyAqMoveBatch = 1000;

    @Conf(tag = "nt_aq_del_bs", fromVal = 10, toVal = 100000)
    private int notifyAqDelBatch = 5000;

    @Conf(tag = "nt_pubtime_bs", fromVal = 10, toVal = 100000)
    private int notifyPubTimeBatch = 1000;

    @Conf(tag = "nt_bill_bs", fromVal = 0, toVal = 1000)
    private int notifyBillBatch = 100;

    @Conf(tag = "nt_allasync_min", fromVal = 1, toVal = 60)
    private int notifyAllAsyncMin = 10;

    @Conf(tag = "nt_partasync_min", fromVal = 1, toVal = 60)
    private int notifyPartAsyncMin = 10;

    @Conf(tag = "eg_addsp_bs", fromVal = 100, toVal = 20000)
    private int engineAddSpBatch = 10000;

    @Conf(tag = "eg_addbal_bs", fromVal = 100, toVal = 20000)
    private int engineAddBalBatch = 1000;

    /**
     * Boolean switches have no range. Whatever the column holds is copied as-is.
     */
    @Conf(tag = "eg_dist_entryid")
    private boolean engineDistinctEntryId = false;

    @Conf(tag = "eg_ignore_cover")
    private boolean ignoreCover4Zero = false;

    @Conf(tag = "eg_check_spcount")
    private boolean checkSpCount = true;

    @Conf(tag = "eg_force_xdb")
    private boolean forceXDB = false;

    @Conf(tag = "cl_invalid_min", fromVal = 15, toVal = 600)
    private int clearInvalidMin = 60;

    @Conf(tag = "cl_safe_min", fromVal = 1, toVal = 15)
    private int clearSafeMin = 5;

    @Conf(tag = "cl_checktx_bs", fromVal = 100, toVal = 10000)
    private int clearCheckTxBatch = 1000;

    @Conf(tag = "cl_pubtx_bs", fromVal = 100, toVal = 1000)
    private int clearPubTxBatch = 200;

    @Conf(tag = "mv_updateper_bs", fromVal = 20, toVal = 20000)
    private int moveUpdatePerBatch = 10000;

    @Conf(tag = "mv_force_select")
    private boolean forceSelect = false;

    @Conf(tag = "mv_updatereal_bs", fromVal = 20, toVal = 20000)
    private int moveUpdateRealBatch = 10000;

    @Conf(tag = "mv_tpdata_bs", fromVal = 100, toVal = 20000)
    private int moveTpDataBatch = 10000;

    @Conf(tag = "mv_maxquery_bs", fromVal = 1000, toVal = 2000000)
    private int moveMaxQueryBatch = 500000;

    @Conf(tag = "cr_data_bs", fromVal = 10, toVal = 1000)
    private int repairDataBatch = 200;

    @Conf(tag = "mv_merge_sql")
    private boolean mergeSql = true;

    @Conf(tag = "mv_keycol_bs", fromVal = 1, toVal = 10000)
    private int moveKeycolBatch = 200;

    @Conf(tag = "nt_async_op")
    private boolean notifyAsyncInfo4Op = true;

    @Conf(tag = "nt_updating_op")
    private boolean notifyUpdating4Op = true;

    @Conf(tag = "nt_reupdate_limit", fromVal = 0, toVal = 10)
    private int reUpdateMsgSemaphore = 6;

    @Conf(tag = "nt_tx_limit", fromVal = 0, toVal = 10)
    private int txMsgSemaphore = 6;

    @Conf(tag = "nt_threadmode")
    private boolean singleThreadMode = false;

    @Conf(tag = "ac_auto_repair")
    private boolean autoRepair4Archive = true;

    @Conf(tag = "ac_record_bs", fromVal = 10, toVal = 1000)
    private int recordSplitBatch = 200;

    @Conf(tag = "ac_limit_day", fromVal = 30, toVal = 36500)
    private int archiveLimitDay = 180;

    @Conf(tag = "ac_spdata_sum_bs", fromVal = 10, toVal = 1000)
    private int spDataSplitSumBatch = 200;

    @Conf(tag = "ac_spdata_limit_day", fromVal = 30, toVal = 36500)
    private int spDataSplitLimitDay = 180;

    @Conf(tag = "ac_spdata_query_bs", fromVal = 10000, toVal = 2000000)
    private int spDataSplitQueryBatch = 500000;

    @Conf(tag = "ac_save_zero_spdata")
    private boolean saveZeroSpDataRow = true;

    /**
     * Millisecond timestamp of the last load, read by isExpire and shown by showParams. A freshly
     * constructed instance has 0, so it counts as expired at once.
     */
    private long createTime;

    /**
     * Shared across threads, keyed by account id followed by balance name, so each account and
     * balance pair gets its own instance.
     */
    private static final Map<String, BalConfig> CFG_CACHE = new ConcurrentHashMap<>(32);

    /**
     * Marks a field as loadable from bal_config. Only fields with this annotation are read, dumped
     * or displayed by the reflective loops below.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    @interface Conf {
        /**
         * 配置实体中对应的字段名
         */
        String tag();

        // Inclusive lower bound checked by setVal for int fields only. The default -1 appears only
        // on boolean fields, where no range check is made.
        int fromVal() default -1;

        int toVal() default -1;
    }

    public int getNotifyTopAllBatch() {
        return notifyTopAllBatch;
    }

    public int getNotifyTopMoveBatch() {
        return notifyTopMoveBatch;
    }

    public int getNotifyTopPartBatch() {
        return notifyTopPartBatch;
    }

    public int getNotifyAqDelBatch() {
        return notifyAqDelBatch;
    }

    public int getNotifyAqMoveBatch() {
        return notifyAqMoveBatch;
    }

    public int getNotifyPubTimeBatch() {
        return notifyPubTimeBatch;
    }

    /**
     * Builds a tag-to-value map from a fresh instance, so it reports the built-in defaults rather
     * than any loaded values.
     */
    public static Map<String, Object> getDevConf() {
        BalConfig balConf = new BalConfig();
        Field[] cols = BalConfig.class.getDeclaredFields();
        Map<String, Object> vals = new HashMap<>(cols.length);
        for (Field col : cols) {
            Conf annotation = col.getAnnotation(Conf.class);
            if (annotation != null) {
                vals.put(annotation.tag(), getDevConf(col, balConf));
            }
        }
        return vals;
    }

    /**
     * A field that cannot be read is logged and mapped to null, so one bad field does not stop the
     * whole dump.
     */
    private static Object getDevConf(Field col, BalConfig balConf) {
        try {
            return col.get(balConf);
        } catch (Throwable e) {
            BalLogUtil.error("", e);
            return null;
        }
    }

    public int getMoveKeycolBatch() {
        return moveKeycolBatch;
    }

    /**
     * Strictly greater than the limit: an instance exactly 60000 ms old is still treated as fresh.
     */
    public boolean isExpire() {
        return System.currentTimeMillis() - createTime > EXPIRE_LIMIT;
    }

    public boolean isNotifyAsyncInfo4Op() {
        return notifyAsyncInfo4Op;
    }

    public boolean isNotifyUpdating4Op() {
        return notifyUpdating4Op;
    }

    /**
     * Returns the cached config for the current account and balance, reloading it when it is
     * absent or older than EXPIRE_LIMIT.
     */
    public static BalConfig loadBalConfig(String balName) {
        BalConfig cfg = null;
        try {
            String cacheKey = CacheKeyUtil.getAcctId() + balName;
            cfg = CFG_CACHE.get(cacheKey);
            if (cfg == null || cfg.isExpire()) {
                // Stamping the stale cached instance first lets concurrent callers that read the
                // same entry see it as fresh and return it, instead of also reloading while this
                // thread queries the table.
                if (cfg != null) {
                    cfg.createTime = System.currentTimeMillis();
                }
                cfg = load(balName);
                cfg.createTime = System.currentTimeMillis();
                // Replacing the map entry rather than mutating the old instance means callers
                // already holding the old object keep consistent values.
                CFG_CACHE.put(cacheKey, cfg);
            }
            return cfg;
        } catch (Throwable e) {
            try {
                // The default instance is cached so the call still returns something usable. Its
                // createTime stays 0, so the next call sees it expired and retries the load.
                cfg = new BalConfig();
                CFG_CACHE.put(CacheKeyUtil.getAcctId() + balName, cfg);
                BalLogUtil.saveError("BalConfig", balName, "loadBalConfig", e);
            } catch (Throwable t) {
                BalLogUtil.error("BalConfig.loadBalConfig error", t);
            }
            return cfg;
        }
    }

    /**
     * Collects the entity's field keys that have a non-blank alias and adds "id". The result
     * becomes the query's select list, so only these columns are fetched.
     */
    private static Set<String> getAllTags() {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(ENTITY_NAME);
        Map<String, IDataEntityProperty> allFields = type.getAllFields();
        Set<String> cols = new HashSet<>(allFields.size() + 1);
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue().getAlias())) {
                cols.add(entry.getKey());
            }
        }
        // "id" is added explicitly because getMergedConf tells the public row from the private row
        // by it.
        cols.add("id");
        return cols;
    }

    /**
     * Returns the row whose bal equals balName if one exists, otherwise the public row with id 1,
     * or null when neither is found. The chosen row is used whole, and fields are not combined
     * across the two rows.
     */
    private static DynamicObject getMergedConf(String balName) {
        QFilter fs = new QFilter("id", "=", 1);
        // With a blank balance name, only the public row is queried.
        if (StringUtils.isNotBlank(balName)) {
            fs.or("bal", "=", balName);
        }
        Set<String> cols = getAllTags();

        DynamicObject privateConf = null, publicConf = null;
        // The query runs with transactions not supported, outside any caller's transaction.
        try (TXHandle tx = TX.notSupported("getMergedConf")) {
            DynamicObjectCollection confs = QueryServiceHelper.query(ENTITY_NAME,
                    String.join(",", cols), fs.toArray(), null, 2);
            for (DynamicObject conf : confs) {
                if (conf.getLong("id") == 1L) {
                    publicConf = conf;
                } else if (conf.getString("bal").equals(balName)) {
                    privateConf = conf;
                }
            }
        }
        return (privateConf == null ? publicConf : privateConf);
    }

    private BalConfig() {
    }

    private static BalConfig load(String balName) {
        BalConfig cfg = new BalConfig();
        DynamicObject conf = getMergedConf(balName);
        // No row at all leaves every field at its declared default.
        if (conf == null) {
            return cfg;
        }
        cfg.setVal(conf);
        return cfg;
    }

    /**
     * Copies one annotated column into its field. An int is applied only when fromVal <= value <=
     * toVal, so with range 1..60 a stored 0 is skipped and the default stays.
     */
    private void setVal(DynamicObject info, Field col, Conf annotation) {
        try {
            if (col.getType() == int.class) {
                int val = info.getInt(annotation.tag());
                if (val >= annotation.fromVal() && val <= annotation.toVal()) {
                    col.setInt(this, val);
                }
            } else if (col.getType() == boolean.class) {
                col.setBoolean(this, info.getBoolean(annotation.tag()));
            }
        } catch (Throwable e) {
            try {
                BalLogUtil.saveError("BalConfig", annotation.tag(), "setVal", e);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Walks every declared field and loads those carrying Conf. Fields without the annotation,
     * such as createTime, are untouched.
     */
    private void setVal(DynamicObject info) {
        Field[] cols = BalConfig.class.getDeclaredFields();
        for (Field col : cols) {
            Conf annotation = col.getAnnotation(Conf.class);
            if (annotation != null) {
                setVal(info, col, annotation);
            }
        }
    }

    public int getEngineAddSpBatch() {
        return engineAddSpBatch;
    }

    public int getEngineAddBalBatch() {
        return engineAddBalBatch;
    }

    public int getNotifyDelayMs() {
        return notifyDelayMs;
    }

    public int getNotifyPartAsyncMin() {
        return notifyPartAsyncMin;
    }

    public int getNotifyAllAsyncMin() {
        return notifyAllAsyncMin;
    }

    public int getNotifyBillBatch() {
        return notifyBillBatch;
    }

    public int getNotifyTxBatch() {
        return notifyTxBatch;
    }

    public int getClearInvalidMin() {
        return clearInvalidMin;
    }

    public int getClearSafeMin() {
        return clearSafeMin;
    }

    public int getClearCheckTxBatch() {
        return clearCheckTxBatch;
    }

    public int getClearPubTxBatch() {
        return clearPubTxBatch;
    }

    public int getMoveUpdatePerBatch() {
        return moveUpdatePerBatch;
    }

    public int getMoveUpdateRealBatch() {
        return moveUpdateRealBatch;
    }

    public int getMoveTpDataBatch() {
        return moveTpDataBatch;
    }

    public int getRepairDataBatch() {
        return repairDataBatch;
    }

    public boolean isEngineDistinctEntryId() {
        return engineDistinctEntryId;
    }

    public int getMoveMaxQueryBatch() {
        return moveMaxQueryBatch;
    }

    public boolean isCheckSpCount() {
        return checkSpCount;
    }

    public boolean isMergeSql() {
        return mergeSql;
    }

    public boolean isForceXDB() {
        return forceXDB;
    }

    public int getSpDataSplitSumBatch() {
        return spDataSplitSumBatch;
    }

    public int getSpDataSplitQueryBatch() {
        return spDataSplitQueryBatch;
    }

    public int getSpDataSplitLimitDay() {
        return spDataSplitLimitDay;
    }

    /**
     * @return 打印参数
     */
    public JSONObject showParams() {
        // Builds a display object with node id, transport mode, the annotated parameters of this
        // instance and its load time.
        JSONObject allParams = new JSONObject(3);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(ENTITY_NAME);
        Field[] cols = BalConfig.class.getDeclaredFields();
        JSONObject params = new JSONObject(cols.length);
        for (Field col : cols) {
            Conf annotation = col.getAnnotation(Conf.class);
            if (annotation != null) {
                // Keys read like "label(tag)", using the entity's display name. Values are the
                // current field values of this instance.
                params.put(buildKey(type, annotation), buildVal(col));
            }
        }

        allParams.put("nodeId", Instance.getInstanceId());
        allParams.put("useMQ", isServiceByMQ());
        allParams.put("params", params);
        // createTime 0, an instance never stamped by loadBalConfig, formats as the epoch in the
        // local time zone.
        allParams.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime)));
        return allParams;
    }

    /**
     * Reflection errors show as the string "error" instead of failing the whole display.
     */
    private Object buildVal(Field col) {
        try {
            return col.get(this);
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Falls back to the bare tag when the property is missing or has no display name, because any
     * exception here is caught.
     */
    private String buildKey(MainEntityType type, Conf annotation) {
        String name = annotation.tag();
        try {
            return type.findProperty(name).getDisplayName().getLocaleValue() + "(" + name + ")";
        } catch (Exception e) {
            return name;
        }
    }

    public boolean isIgnoreCover4Zero() {
        return ignoreCover4Zero;
    }

    public int getTxMsgSemaphore() {
        return txMsgSemaphore;
    }

    public int getReUpdateMsgSemaphore() {
        return reUpdateMsgSemaphore;
    }

    public boolean isSingleThreadMode() {
        return singleThreadMode;
    }

    /**
     * The system property bal.service.type defaults to "mq", so MQ mode is on unless the property
     * is set to something else. The comparison ignores case.
     */
    public static boolean isServiceByMQ() {
        return "mq".equalsIgnoreCase(System.getProperty("bal.service.type", "mq"));
    }

    public boolean isUseCache4Keycol() {
        return false;
    }

    public int getRecordSplitBatch() {
        return recordSplitBatch;
    }

    public int getArchiveLimitDay() {
        return archiveLimitDay;
    }

    public boolean isAutoRepair4Archive() {
        return autoRepair4Archive;
    }

    public boolean isSaveZeroSpDataRow() {
        return saveZeroSpDataRow;
    }

    public boolean isForceSelectForUpdate() {
        return forceSelect;
    }
}
