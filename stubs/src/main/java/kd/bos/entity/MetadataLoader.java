// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.ItemTyped;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ModifyTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;

/**
 * Reads the metadata files (classpath folder {@code metadata/} and registered folders) into entity
 * types and creates their tables, as the platform does when it deploys an app.
 */
final class MetadataLoader {

    /** The platform's registry of entities: primary key = entity number. */
    static final String ENTITY_OBJECT = "bos_entityobject";

    private static final String FOLDER = "metadata";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private MetadataLoader() {
    }

    static MainEntityType get(String number) {
        if (!loaded) {
            ensureLoaded();
        }
        MainEntityType type = number == null ? null : TYPES.get(number.toLowerCase(Locale.ENGLISH));
        if (type == null) {
            throw new KDBizException("Entity metadata not found: " + number);
        }
        return type;
    }

    static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        List<JSONObject> files = new ArrayList<>();
        files.add(entityObjectMeta());
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = MetadataLoader.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources(FOLDER);
            while (urls.hasMoreElements()) {
                readClasspathFolder(cl, urls.nextElement(), files);
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot read the metadata files", e);
        }
        register(files);
        loaded = true;
    }

    /** Reads every *.json of the folder, registers the entities and creates their tables. */
    static synchronized void registerFolder(Path folder) {
        ensureLoaded();
        List<JSONObject> files = new ArrayList<>();
        try {
            readFolder(folder, files);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata files of " + folder, e);
        }
        register(files);
    }

    private static void readFolder(Path folder, List<JSONObject> files) throws IOException {
        try (Stream<Path> paths = Files.list(folder)) {
            for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                if (path.getFileName().toString().endsWith(".json")) {
                    files.add(JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)));
                }
            }
        }
    }

    private static void readClasspathFolder(ClassLoader cl, URL url, List<JSONObject> files)
            throws IOException, java.net.URISyntaxException {
        if ("file".equals(url.getProtocol())) {
            readFolder(Paths.get(url.toURI()), files);
        } else if ("jar".equals(url.getProtocol())) {
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                if (name.startsWith(FOLDER + "/") && name.endsWith(".json")) {
                    try (InputStream in = cl.getResourceAsStream(name)) {
                        files.add(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
        }
    }

    /** Types first (references between files resolve by number), then the tables. */
    private static void register(List<JSONObject> files) {
        List<MainEntityType> types = new ArrayList<>(files.size());
        for (JSONObject file : files) {
            MainEntityType type = parse(file);
            TYPES.put(type.getName(), type);
            types.add(type);
        }
        try (TXHandle tx = TX.notSupported("deployMetadata")) {
            for (MainEntityType type : types) {
                createTables(type);
            }
            registerEntityObjects(types);
        }
    }

    private static JSONObject entityObjectMeta() {
        JSONObject meta = new JSONObject(true);
        meta.put("number", ENTITY_OBJECT);
        meta.put("name", "实体");
        meta.put("type", "base");
        meta.put("app", "bos");
        meta.put("table", "t_meta_entityobject");
        meta.put("pkType", "text");
        JSONArray fields = new JSONArray();
        for (String key : new String[] {"number", "name", "bizappid"}) {
            JSONObject field = new JSONObject();
            field.put("key", key);
            field.put("type", "text");
            fields.add(field);
        }
        meta.put("fields", fields);
        return meta;
    }

    // ---- types ----

    private static MainEntityType parse(JSONObject json) {
        String number = json.getString("number").toLowerCase(Locale.ENGLISH);
        String kind = json.getString("type") == null ? "base" : json.getString("type");
        MainEntityType type;
        if ("bill".equals(kind)) {
            BillEntityType bill = new BillEntityType(number);
            bill.setBillNo(json.getString("billNo"));
            type = bill;
        } else {
            type = new MainEntityType(number);
        }
        type.setMetadata(json);
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setAppId(json.getString("app") == null ? "bal" : json.getString("app"));
        type.setDBRouteKey(json.getString("dbRoute") == null ? "sys" : json.getString("dbRoute"));
        boolean stored = !("dynamic".equals(kind) || "form".equals(kind) || "list".equals(kind)
                || "report".equals(kind));
        if (stored) {
            type.setAlias(json.getString("table") == null ? "t_" + number : json.getString("table"));
        }
        boolean textPk = "text".equals(json.getString("pkType"));
        type.registerPrimaryKey(simple("id", textPk ? String.class : long.class, "FID"));
        addFields(type, json.getJSONArray("fields"));
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String key = entry.getString("key");
                DynamicObjectType itemType = new DynamicObjectType(key);
                itemType.setParent(type);
                itemType.setDisplayName(new LocaleString(entry.getString("name")));
                if (stored) {
                    itemType.setAlias(entry.getString("table") == null ? "t_" + number + "_" + key
                            : entry.getString("table"));
                }
                itemType.registerPrimaryKey(simple("id", long.class, "FID"));
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("FSEQ");
                itemType.registerProperty(seq);
                addFields(itemType, entry.getJSONArray("fields"));
                EntryProp entryProp = new EntryProp(itemType);
                entryProp.setName(key);
                entryProp.setDisplayName(itemType.getDisplayName());
                type.registerProperty(entryProp);
            }
        }
        return type;
    }

    private static DynamicSimpleProperty simple(String name, Class<?> valueType, String column) {
        DynamicSimpleProperty property = new DynamicSimpleProperty(name, valueType);
        property.setAlias(column);
        return property;
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = newProperty(field);
            String key = field.getString("key");
            property.setName(key);
            property.setDisplayName(new LocaleString(field.getString("name")));
            property.setAlias(field.containsKey("column") ? field.getString("column")
                    : "f" + key.toLowerCase(Locale.ENGLISH));
            if (property instanceof DynamicSimpleProperty && field.get("default") != null) {
                property.setDefaultValue(((DynamicSimpleProperty) property).convert(field.get("default")));
            }
            type.registerProperty(property);
        }
    }

    private static DynamicProperty newProperty(JSONObject field) {
        String kind = field.getString("type") == null ? "text" : field.getString("type");
        switch (kind) {
            case "text":
            case "largetext":
            case "combo":
            case "mulcombo":
                return new DynamicSimpleProperty(null, String.class);
            case "integer":
                return new IntegerProp();
            case "long":
                return new DynamicSimpleProperty(null, long.class);
            case "decimal":
                return new DynamicSimpleProperty(null, BigDecimal.class);
            case "boolean":
                return new DynamicSimpleProperty(null, boolean.class);
            case "date":
            case "datetime":
                return new DateTimeProp();
            case "modifytime":
                return new ModifyTimeProp();
            case "createdate":
                // the time a data entity was created: new ones get the current time
                return new DateTimeProp() {
                    @Override
                    public Object getDefaultValue() {
                        return new Date();
                    }
                };
            case "basedata":
            case "org":
            case "flex":
                BasedataProp ref = "org".equals(kind) ? new OrgProp() : "flex".equals(kind) ? new FlexProp()
                        : new BasedataProp();
                ref.setBaseEntityId(field.getString("ref"));
                return ref;
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + field.getString("key"));
        }
    }

    // ---- tables ----

    private static void createTables(MainEntityType type) {
        if (type.getAlias() == null) {
            return;
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        JSONObject json = type.getMetadata();
        String pkSql = type.getPrimaryKey().getPropertyType() == String.class ? "VARCHAR(100)" : "BIGINT";
        createTable(route, type, pkSql, null, json.getJSONArray("fields"));
        JSONArray indexes = json.getJSONArray("indexes");
        if (indexes != null) {
            for (int i = 0; i < indexes.size(); i++) {
                JSONObject index = indexes.getJSONObject(i);
                List<String> cols = new ArrayList<>();
                for (Object field : index.getJSONArray("fields")) {
                    cols.add(type.getProperty((String) field).getAlias());
                }
                DB.execute(route, "CREATE " + (index.getBooleanValue("unique") ? "UNIQUE " : "") + "INDEX IF NOT EXISTS IDX_"
                        + type.getAlias().toUpperCase(Locale.ENGLISH) + "_" + (i + 1) + " ON " + type.getAlias()
                        + " (" + String.join(",", cols) + ")");
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ItemTyped) {
                DynamicObjectType itemType = ((ItemTyped) property).getItemType();
                JSONArray fields = null;
                for (int i = 0; i < entries.size(); i++) {
                    if (property.getName().equals(entries.getJSONObject(i).getString("key"))) {
                        fields = entries.getJSONObject(i).getJSONArray("fields");
                    }
                }
                createTable(route, itemType, "BIGINT", pkSql, fields);
                DB.execute(route, "CREATE INDEX IF NOT EXISTS IDX_" + itemType.getAlias().toUpperCase(Locale.ENGLISH)
                        + "_P ON " + itemType.getAlias() + " (FPARENTID)");
            }
        }
    }

    private static void createTable(DBRoute route, DynamicObjectType type, String pkSql, String parentPkSql,
            JSONArray fields) {
        String table = type.getAlias();
        List<String> columns = new ArrayList<>();
        if (parentPkSql != null) {
            columns.add("FPARENTID " + parentPkSql);
            columns.add("FSEQ INT DEFAULT 0");
        }
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = type.getProperty(field.getString("key"));
            if (property.isDbProperty()) {
                columns.add(property.getAlias() + " " + columnSql(field));
            }
        }
        if (!DB.exitsTable(route, table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (FID ").append(pkSql)
                    .append(" NOT NULL PRIMARY KEY");
            for (String column : columns) {
                sql.append(", ").append(column);
            }
            DB.execute(route, sql.append(')').toString());
            return;
        }
        // A table made earlier (by another deploy) gets the columns it lacks.
        for (String column : columns) {
            DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column);
        }
    }

    /** The column type, with a default: the field's own, else 0 for numbers and '0' for booleans. */
    private static String columnSql(JSONObject field) {
        String kind = field.getString("type") == null ? "text" : field.getString("type");
        int length = field.getIntValue("length");
        Object value = field.get("default");
        switch (kind) {
            case "largetext":
                return "VARCHAR" + textDefault(value);
            case "integer":
                return "INT DEFAULT " + (value == null ? "0" : new BigDecimal(value.toString()).intValue());
            case "long":
                return "BIGINT DEFAULT " + (value == null ? "0" : new BigDecimal(value.toString()).longValue());
            case "decimal":
                return "DECIMAL(23,10) DEFAULT " + (value == null ? "0" : new BigDecimal(value.toString()).toPlainString());
            case "boolean":
                return "CHAR(1) DEFAULT " + (Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) ? "'1'" : "'0'");
            case "date":
            case "datetime":
            case "modifytime":
            case "createdate":
                return "DATETIME";
            case "basedata":
            case "org":
            case "flex":
                MainEntityType ref = TYPES.get(field.getString("ref"));
                return ref != null && ref.getPrimaryKey().getPropertyType() == String.class ? "VARCHAR(100)" : "BIGINT";
            default:
                return "VARCHAR(" + (length > 0 ? length : 255) + ")" + textDefault(value);
        }
    }

    private static String textDefault(Object value) {
        return value == null ? "" : " DEFAULT '" + value.toString().replace("'", "''") + "'";
    }

    /** One row per entity in the platform's entity registry. */
    private static void registerEntityObjects(List<MainEntityType> types) {
        MainEntityType registry = TYPES.get(ENTITY_OBJECT);
        DBRoute route = DBRoute.of(registry.getDBRouteKey());
        List<Object> ids = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        for (MainEntityType type : types) {
            ids.add(type.getName());
            rows.add(new Object[] {type.getName(), type.getName(), type.getDisplayName().getLocaleValue(),
                type.getAppId()});
        }
        DB.execute(route, new SqlBuilder().append("DELETE FROM " + registry.getAlias() + " WHERE")
                .appendIn("FID", ids.toArray()));
        DB.executeBatch(route, "INSERT INTO " + registry.getAlias() + " (FID, FNUMBER, FNAME, FBIZAPPID)"
                + " VALUES (?, ?, ?, ?)", rows);
    }
}
