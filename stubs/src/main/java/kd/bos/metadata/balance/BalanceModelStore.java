// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Deployed balance models. A balance model is an entity metadata file with a "balance" section:
 * <pre>
 * "balance": {"type": "realtime|period", "updatePolicy": "A|B|C", "snapshotTable": "...",
 *             "snapshotPolicy": "A|B", "sysStatus": "0", "custStatus": "0",
 *             "fields": {"material": "DIM", "qty": "OCC", ...}, "mainOccCol": "qty",
 *             "plugins": ["class", ...]}
 * </pre>
 * Deploying one (after its entity is registered, which creates its table) creates its snapshot
 * table, the unique key of its records and its row in the platform's registry
 * t_bal_balanceinfo (with its app in t_meta_bizapp), and moves its version. Stand-in internal.
 */
public final class BalanceModelStore {

    static final String INFO_TABLE = "t_bal_balanceinfo";
    static final String APP_TABLE = "t_meta_bizapp";
    private static final DBRoute ROUTE = DBRoute.meta;

    private static final String[][] INFO_COLUMNS = {
        {"FNUMBER", "VARCHAR(100)"}, {"FNAME", "VARCHAR(255)"}, {"FTABLENAME", "VARCHAR(100)"},
        {"FBALANCETYPE", "VARCHAR(20)"}, {"FBIZAPPID", "VARCHAR(100)"}, {"FSYSSTATUS", "VARCHAR(10)"},
        {"FISTEMPLATE", "VARCHAR(10)"}, {"FCUSTSTATUS", "VARCHAR(10)"}, {"FUPDATEPOLICY", "VARCHAR(10)"},
        {"FSNAPSHOTTABLE", "VARCHAR(100)"}, {"FSNAPSHOTPOLICY", "VARCHAR(10)"}, {"FFIELDSXML", "CLOB"},
        {"FPLUGINCLASS", "CLOB"}, {"FMAINOCCCOL", "VARCHAR(100)"}
    };

    private static final String[][] APP_COLUMNS = {{"FNUMBER", "VARCHAR(100)"}, {"FDBROUTE", "VARCHAR(50)"}};

    /** The fixed columns of a snapshot table; quantity, assigned and period columns follow. */
    private static final String SNAPSHOT_COLUMNS = "FID BIGINT NOT NULL PRIMARY KEY, "
            + "FBILLNO VARCHAR(200) DEFAULT ' ', FENTRYSEQ INT DEFAULT 0, FKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ', "
            + "FBILLNAME VARCHAR(100) DEFAULT ' ', FUPDATETIME BIGINT DEFAULT 0, FUPDATETYPE INT DEFAULT 0, "
            + "FUPDATERULEID VARCHAR(36) DEFAULT ' ', FSTATUS CHAR(1) DEFAULT 'A', FBILLID BIGINT DEFAULT 0, "
            + "FENTRYID BIGINT DEFAULT 0, FISNEW CHAR(1) DEFAULT '0', FREADTYPE CHAR(1) DEFAULT '0', "
            + "FMOVETYPE CHAR(1) DEFAULT '0', FCOVERFLAG CHAR(1) DEFAULT '0', FSYNC CHAR(1) DEFAULT '0', "
            + "FCREATETIME TIMESTAMP NULL, FMOVETIME TIMESTAMP NULL";

    private static volatile boolean tablesReady;

    private BalanceModelStore() {
    }

    /**
     * Deploys the balance model of an entity metadata file whose entity is already registered.
     */
    public static void deploy(JSONObject file) {
        JSONObject section = file.getJSONObject("balance");
        if (section == null) {
            throw new IllegalArgumentException("not a balance model: " + file.getString("number"));
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(file.getString("number"));
        String number = type.getName();
        String table = type.getAlias();
        String balanceType = section.getString("type");
        if (!"realtime".equals(balanceType) && !"period".equals(balanceType)) {
            throw new IllegalArgumentException("balance model " + number + ": type must be realtime or period");
        }
        String updatePolicy = valueOr(section.getString("updatePolicy"), "A");
        if (!"A".equals(updatePolicy) && !"B".equals(updatePolicy) && !"C".equals(updatePolicy)) {
            throw new IllegalArgumentException("balance model " + number + ": update policy must be A, B or C");
        }
        Map<String, String> roles = readRoles(number, type, section.getJSONObject("fields"));
        if ("period".equals(balanceType)
                && (!roles.containsValue(BizDataType.PER.name()) || !roles.containsValue(BizDataType.ENDPER.name()))) {
            throw new IllegalArgumentException("balance model " + number + ": a period model needs PER and ENDPER");
        }
        JSONArray plugins = section.getJSONArray("plugins");
        String snapshotTable = valueOr(section.getString("snapshotTable"), table + "_sp");

        DBRoute route = DBRoute.of(type.getDBRouteKey());
        createSnapshotTable(route, type, table, snapshotTable, roles, "period".equals(balanceType));
        createKeyIndex(route, type, table, roles, "period".equals(balanceType));

        ensureTables();
        String appId = type.getAppId();
        DB.update(ROUTE, new SqlBuilder().append("DELETE FROM " + INFO_TABLE + " WHERE FID = ?", number));
        DB.update(ROUTE, new SqlBuilder().append("INSERT INTO " + INFO_TABLE + " (FID, FNUMBER, FNAME, FTABLENAME, "
                + "FBALANCETYPE, FBIZAPPID, FSYSSTATUS, FISTEMPLATE, FCUSTSTATUS, FUPDATEPOLICY, FSNAPSHOTTABLE, "
                + "FSNAPSHOTPOLICY, FFIELDSXML, FPLUGINCLASS, FMAINOCCCOL) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                number, number, type.getDisplayName().getLocaleValue(), table, balanceType, appId,
                valueOr(section.getString("sysStatus"), "0"), "0", valueOr(section.getString("custStatus"), "0"),
                updatePolicy, snapshotTable, valueOr(section.getString("snapshotPolicy"), "A"),
                JSON.toJSONString(roles), plugins == null ? "" : plugins.toJSONString(), section.getString("mainOccCol")));
        registerApp(appId, type.getDBRouteKey());
        BalanceRuleCacheUtils.updateBalVersion(number);
    }

    /**
     * The registry id of a deployed balance model, or null.
     */
    public static String findId(String number) {
        ensureTables();
        SqlParameter[] params = {new SqlParameter(":FNUMBER", Types.VARCHAR, number)};
        return DB.query(ROUTE, "SELECT FID FROM " + INFO_TABLE + " WHERE FNUMBER = ?", params,
                (ResultSet rs) -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * The runtime metadata of a deployed balance model from its registry row, or null.
     */
    public static EntityMetadata read(String id) {
        ensureTables();
        SqlParameter[] params = {new SqlParameter(":FID", Types.VARCHAR, id)};
        RuntimeBalanceInfoMeta info = DB.query(ROUTE, "SELECT FBALANCETYPE, FUPDATEPOLICY, FTABLENAME, FSNAPSHOTTABLE, "
                + "FSNAPSHOTPOLICY, FSYSSTATUS, FCUSTSTATUS, FFIELDSXML, FPLUGINCLASS, FMAINOCCCOL FROM " + INFO_TABLE
                + " WHERE FID = ?", params, (ResultSet rs) -> {
                    if (!rs.next()) {
                        return null;
                    }
                    RuntimeBalanceInfoMeta meta = new RuntimeBalanceInfoMeta();
                    meta.setBalanceType(rs.getString("FBALANCETYPE"));
                    meta.setUpdatePolicy(rs.getString("FUPDATEPOLICY"));
                    meta.setTableName(rs.getString("FTABLENAME"));
                    meta.setSnapshotTable(rs.getString("FSNAPSHOTTABLE"));
                    meta.setSnapshotPolicy(rs.getString("FSNAPSHOTPOLICY"));
                    meta.setSysStatus(rs.getString("FSYSSTATUS"));
                    meta.setCustStatus(rs.getString("FCUSTSTATUS"));
                    meta.setFieldsXML(rs.getString("FFIELDSXML"));
                    meta.setPluginClass(rs.getString("FPLUGINCLASS"));
                    meta.setMainOccCol(rs.getString("FMAINOCCCOL"));
                    return meta;
                });
        if (info == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        BalanceEntity entity = new BalanceEntity();
        entity.info = info;
        metadata.setRootEntity(entity);
        return metadata;
    }

    private static Map<String, String> readRoles(String number, MainEntityType type, JSONObject fields) {
        if (fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException("balance model " + number + ": no field roles");
        }
        Map<String, IDataEntityProperty> all = type.getAllFields();
        Map<String, String> roles = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (!all.containsKey(entry.getKey())) {
                throw new IllegalArgumentException("balance model " + number + " has no field " + entry.getKey());
            }
            roles.put(entry.getKey(), BizDataType.getType(String.valueOf(entry.getValue())).name());
        }
        // the module takes keycol out of a model's column sets by role; no rule copies a bill value
        // into it
        if (all.containsKey("keycol")) {
            roles.putIfAbsent("keycol", BizDataType.AUX.name());
        }
        return roles;
    }

    private static void createSnapshotTable(DBRoute route, MainEntityType type, String table, String snapshotTable,
            Map<String, String> roles, boolean period) {
        Map<String, IDataEntityProperty> fields = type.getAllFields();
        Set<String> copied = new HashSet<>();
        StringBuilder qtyCols = new StringBuilder();
        for (Map.Entry<String, String> role : roles.entrySet()) {
            String name = role.getValue();
            String column = fields.get(role.getKey()).getAlias().toUpperCase(Locale.ENGLISH);
            if (BizDataType.OCC.name().equals(name) || BizDataType.IN.name().equals(name)
                    || BizDataType.INIT.name().equals(name) || BizDataType.OUT.name().equals(name)) {
                qtyCols.append(", ").append(column).append("_SP DECIMAL(23,10) DEFAULT 0");
            } else if (BizDataType.COVER.name().equals(name) || (period && BizDataType.PER.name().equals(name))) {
                copied.add(column);
            }
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(snapshotTable).append(" (")
                .append(SNAPSHOT_COLUMNS).append(qtyCols);
        // Assigned and period columns keep the balance table's own column types.
        for (String def : MetaFactory.getMeta(route).queryColumns(route, table)) {
            String column = def.substring(0, def.indexOf(' ')).toUpperCase(Locale.ENGLISH);
            if (copied.remove(column)) {
                sql.append(", ").append(def.replace(" NOT NULL", ""));
            }
        }
        if (!copied.isEmpty()) {
            throw new IllegalArgumentException("balance table " + table + " lacks columns " + copied);
        }
        sql.append(')');
        DB.execute(route, sql.toString());
        String sp = snapshotTable.toUpperCase(Locale.ENGLISH);
        DB.execute(route, "CREATE INDEX IF NOT EXISTS IDX_" + sp + "_KC ON " + sp + " (FKEYCOL)");
        DB.execute(route, "CREATE INDEX IF NOT EXISTS IDX_" + sp + "_BID ON " + sp + " (FBILLID)");
    }

    /** A realtime model has one record per key, a period model one per key and period. */
    private static void createKeyIndex(DBRoute route, MainEntityType type, String table, Map<String, String> roles,
            boolean period) {
        String cols = "FKEYCOL";
        if (period) {
            for (Map.Entry<String, String> role : roles.entrySet()) {
                if (BizDataType.PER.name().equals(role.getValue())) {
                    cols += ", " + type.getAllFields().get(role.getKey()).getAlias();
                }
            }
        }
        String tb = table.toUpperCase(Locale.ENGLISH);
        DB.execute(route, "CREATE UNIQUE INDEX IF NOT EXISTS IDX_" + tb + "_KEY ON " + tb + " (" + cols + ")");
    }

    private static void registerApp(String appId, String dbRoute) {
        SqlParameter[] params = {new SqlParameter(":FID", Types.VARCHAR, appId)};
        boolean exists = DB.query(ROUTE, "SELECT 1 FROM " + APP_TABLE + " WHERE FID = ?", params,
                (ResultSet rs) -> rs.next());
        if (!exists) {
            DB.update(ROUTE, new SqlBuilder().append("INSERT INTO " + APP_TABLE
                    + " (FID, FNUMBER, FDBROUTE) VALUES (?,?,?)", appId, appId, dbRoute));
        }
    }

    /**
     * Creates the platform's registry tables of balance models, apps and update rules, or adds the
     * columns missing from ones made from entity metadata. Run when the platform starts.
     */
    public static void ensureRegistry() {
        ensureTables();
        BalanceRuleStore.ensureTables();
    }

    private static void ensureTables() {
        if (tablesReady) {
            return;
        }
        synchronized (BalanceModelStore.class) {
            if (tablesReady) {
                return;
            }
            BalanceRuleStore.createTable(INFO_TABLE, INFO_COLUMNS);
            BalanceRuleStore.createTable(APP_TABLE, APP_COLUMNS);
            tablesReady = true;
        }
    }

    private static String valueOr(String value, String other) {
        return value == null || value.trim().isEmpty() ? other : value;
    }
}
