// Stand-in of the platform: only what the balance module calls.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.ItemTyped;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's ORM: queries, loads, saves and deletes data entities in the tables their
 * metadata describes (header FID; entry rows with FID, FPARENTID, FSEQ).
 */
public final class OrmStore {

    /** How many levels of references a load fills in (deeper ones hold only their key). */
    private static final int REF_DEPTH = 3;
    private static final int IN_BATCH = 1000;

    private OrmStore() {
    }

    // ---- queries ----

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, ORMHint hint) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        EntitySql sql = new EntitySql(type, hint);
        return DB.queryDataSet(algoKey, route(type), sql.select(sql.items(selectFields), false, filters, orderBys, top));
    }

    /** Flat rows named by the select items (references give their keys). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        EntitySql sql = new EntitySql(type, null);
        List<EntitySql.Item> items = sql.items(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        List<DynamicSimpleProperty> properties = new ArrayList<>(items.size());
        for (EntitySql.Item item : items) {
            DynamicSimpleProperty property = new DynamicSimpleProperty(item.alias, valueType(item.column.property));
            rowType.registerProperty(property);
            properties.add(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        try (DataSet data = DB.queryDataSet("OrmStore.query", route(type),
                sql.select(items, false, filters, orderBys, top))) {
            for (Row row : data) {
                DynamicObject item = new DynamicObject(rowType);
                for (int i = 0; i < properties.size(); i++) {
                    item.set(properties.get(i).getName(), row.get(i));
                }
                rows.add(item);
            }
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        EntitySql sql = new EntitySql(type, null);
        try (DataSet data = DB.queryDataSet("OrmStore.exists", route(type), sql.select("T0.FID", false, filters, null, 1))) {
            return data.hasNext();
        }
    }

    private static Class<?> valueType(DynamicProperty property) {
        if (property instanceof BasedataProp) {
            DynamicObjectType refType = (DynamicObjectType) ((BasedataProp) property).getComplexType();
            return refType.getPrimaryKey().getPropertyType();
        }
        return property.getPropertyType();
    }

    // ---- loads ----

    /** The whole data entities (references loaded, entries filled) matching the filters. */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters) {
        EntitySql sql = new EntitySql(type, null);
        List<Object> ids = new ArrayList<>();
        try (DataSet data = DB.queryDataSet("OrmStore.loadIds", route(type), sql.select("T0.FID", true, filters, null, -1))) {
            for (Row row : data) {
                ids.add(row.get(0));
            }
        }
        return loadByIds(type, ids);
    }

    /** The whole data entities with the primary keys, in the order of the keys; missing ones left out. */
    public static List<DynamicObject> loadByIds(MainEntityType type, Collection<?> ids) {
        Map<Object, DynamicObject> loaded = loadRows(type, ids, REF_DEPTH, new HashMap<>());
        List<DynamicObject> result = new ArrayList<>(loaded.size());
        for (Object id : ids) {
            DynamicObject item = loaded.get(key(type, id));
            if (item != null && !result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private static String key(DynamicObjectType type, Object id) {
        return type.getName() + "#" + id;
    }

    private static Map<Object, DynamicObject> loadRows(MainEntityType type, Collection<?> ids, int depth,
            Map<Object, DynamicObject> cache) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        List<DynamicProperty> columns = dbProperties(type);
        List<DynamicObject> rows = new ArrayList<>();
        for (List<Object> batch : batches(ids)) {
            SqlBuilder sql = new SqlBuilder().append("SELECT " + columnList(columns) + " FROM " + type.getAlias()
                    + " WHERE").appendIn("FID", batch.toArray());
            try (DataSet data = DB.queryDataSet("OrmStore.load", route(type), sql)) {
                for (Row row : data) {
                    DynamicObject item = new DynamicObject(type);
                    fill(item, columns, row, 0);
                    cache.put(key(type, item.getPkValue()), item);
                    result.put(key(type, item.getPkValue()), item);
                    rows.add(item);
                }
            }
        }
        loadReferences(type, rows, depth, cache);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ItemTyped && !rows.isEmpty()) {
                loadEntries(type, (DynamicProperty) property, rows, depth, cache);
            }
        }
        return result;
    }

    private static void loadEntries(MainEntityType type, DynamicProperty entry, List<DynamicObject> parents,
            int depth, Map<Object, DynamicObject> cache) {
        DynamicObjectType itemType = ((ItemTyped) entry).getItemType();
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject parent : parents) {
            byId.put(parent.getPkValue(), parent);
        }
        List<DynamicProperty> columns = dbProperties(itemType);
        List<DynamicObject> rows = new ArrayList<>();
        for (List<Object> batch : batches(byId.keySet())) {
            SqlBuilder sql = new SqlBuilder().append("SELECT FPARENTID, " + columnList(columns) + " FROM "
                    + itemType.getAlias() + " WHERE").appendIn("FPARENTID", batch.toArray())
                    .append("ORDER BY FPARENTID, FSEQ");
            try (DataSet data = DB.queryDataSet("OrmStore.loadEntry", route(type), sql)) {
                for (Row row : data) {
                    DynamicObject parent = byId.get(((DynamicSimpleProperty) type.getPrimaryKey()).convert(row.get(0)));
                    DynamicObjectCollection collection = parent.getDynamicObjectCollection(entry.getName());
                    DynamicObject item = new DynamicObject(itemType);
                    fill(item, columns, row, 1);
                    collection.add(item);
                    rows.add(item);
                }
            }
        }
        loadReferences(itemType, rows, depth, cache);
    }

    /** Each reference becomes the referenced data entity (only its key below the depth limit). */
    private static void loadReferences(DynamicObjectType type, List<DynamicObject> rows, int depth,
            Map<Object, DynamicObject> cache) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof BasedataProp) || !((DynamicProperty) property).isDbProperty()) {
                continue;
            }
            MainEntityType refType = (MainEntityType) ((BasedataProp) property).getComplexType();
            Set<Object> missing = new LinkedHashSet<>();
            for (DynamicObject row : rows) {
                DynamicObject ref = row.getDynamicObject(property.getName());
                if (ref != null && !cache.containsKey(key(refType, ref.getPkValue()))) {
                    missing.add(ref.getPkValue());
                }
            }
            if (!missing.isEmpty() && depth > 0 && refType.getAlias() != null) {
                loadRows(refType, missing, depth - 1, cache);
            }
            for (DynamicObject row : rows) {
                DynamicObject ref = row.getDynamicObject(property.getName());
                if (ref != null) {
                    DynamicObject full = cache.get(key(refType, ref.getPkValue()));
                    if (full != null) {
                        row.set(property.getName(), full);
                    }
                }
            }
        }
    }

    private static List<DynamicProperty> dbProperties(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (p.isDbProperty() && !(p instanceof ItemTyped)) {
                columns.add(p);
            }
        }
        return columns;
    }

    private static String columnList(List<DynamicProperty> columns) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty column : columns) {
            sb.append(sb.length() == 0 ? "" : ", ").append(column.getAlias());
        }
        return sb.toString();
    }

    private static void fill(DynamicObject item, List<DynamicProperty> columns, Row row, int offset) {
        for (int i = 0; i < columns.size(); i++) {
            item.set(columns.get(i).getName(), row.get(i + offset));
        }
    }

    private static List<List<Object>> batches(Collection<?> ids) {
        List<List<Object>> batches = new ArrayList<>();
        List<Object> batch = new ArrayList<>();
        for (Object id : new LinkedHashSet<>(ids)) {
            if (id == null) {
                continue;
            }
            batch.add(id);
            if (batch.size() >= IN_BATCH) {
                batches.add(batch);
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    // ---- saves ----

    /**
     * Inserts the data entities whose key is not stored yet (new keys from the id generator) and
     * updates the others; entry rows are replaced by the current ones.
     */
    public static void save(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                Map<MainEntityType, List<DynamicObject>> byType = new LinkedHashMap<>();
                for (DynamicObject item : dataEntities) {
                    byType.computeIfAbsent(mainType(item), t -> new ArrayList<>()).add(item);
                }
                for (Map.Entry<MainEntityType, List<DynamicObject>> entry : byType.entrySet()) {
                    save(entry.getKey(), entry.getValue());
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static MainEntityType mainType(DynamicObject item) {
        DynamicObjectType type = item.getDataEntityType();
        if (!(type instanceof MainEntityType) || type.getAlias() == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " cannot be saved");
        }
        return (MainEntityType) type;
    }

    private static void save(MainEntityType type, List<DynamicObject> items) {
        Set<Object> stored = new HashSet<>();
        List<Object> keys = new ArrayList<>();
        for (DynamicObject item : items) {
            if (!isEmptyKey(item.getPkValue())) {
                keys.add(item.getPkValue());
            }
        }
        for (List<Object> batch : batches(keys)) {
            SqlBuilder sql = new SqlBuilder().append("SELECT FID FROM " + type.getAlias() + " WHERE")
                    .appendIn("FID", batch.toArray());
            try (DataSet data = DB.queryDataSet("OrmStore.save", route(type), sql)) {
                for (Row row : data) {
                    stored.add(((DynamicSimpleProperty) type.getPrimaryKey()).convert(row.get(0)));
                }
            }
        }
        IModifyTimeProperty modifyTime = type.getModifyTimeProperty();
        Date now = new Date();
        List<DynamicProperty> columns = dbProperties(type);
        columns.remove(type.getPrimaryKey());
        List<Object[]> inserts = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        for (DynamicObject item : items) {
            if (modifyTime != null) {
                item.set(modifyTime.getName(), now);
            }
            boolean update = stored.contains(item.getPkValue());
            if (!update) {
                if (isEmptyKey(item.getPkValue())) {
                    item.set(type.getPrimaryKey().getName(), DB.genGlobalLongId());
                }
            }
            Object[] values = new Object[columns.size() + 1];
            for (int i = 0; i < columns.size(); i++) {
                DynamicProperty column = columns.get(i);
                values[update ? i : i + 1] = EntitySql.dbValue(column, item.get(column.getName()));
            }
            values[update ? columns.size() : 0] = item.getPkValue();
            (update ? updates : inserts).add(values);
        }
        DBRoute route = route(type);
        if (!inserts.isEmpty()) {
            StringBuilder names = new StringBuilder("FID");
            StringBuilder marks = new StringBuilder("?");
            for (DynamicProperty column : columns) {
                names.append(", ").append(column.getAlias());
                marks.append(", ?");
            }
            DB.executeBatch(route, "INSERT INTO " + type.getAlias() + " (" + names + ") VALUES (" + marks + ")",
                    inserts);
        }
        if (!updates.isEmpty() && !columns.isEmpty()) {
            StringBuilder sets = new StringBuilder();
            for (DynamicProperty column : columns) {
                sets.append(sets.length() == 0 ? "" : ", ").append(column.getAlias()).append(" = ?");
            }
            DB.executeBatch(route, "UPDATE " + type.getAlias() + " SET " + sets + " WHERE FID = ?", updates);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ItemTyped) {
                saveEntries(type, (DynamicProperty) property, items, stored);
            }
        }
    }

    private static void saveEntries(MainEntityType type, DynamicProperty entry, List<DynamicObject> parents,
            Set<Object> stored) {
        DynamicObjectType itemType = ((ItemTyped) entry).getItemType();
        DBRoute route = route(type);
        List<Object> updated = new ArrayList<>();
        for (DynamicObject parent : parents) {
            if (stored.contains(parent.getPkValue())) {
                updated.add(parent.getPkValue());
            }
        }
        for (List<Object> batch : batches(updated)) {
            DB.execute(route, new SqlBuilder().append("DELETE FROM " + itemType.getAlias() + " WHERE")
                    .appendIn("FPARENTID", batch.toArray()));
        }
        List<DynamicProperty> columns = dbProperties(itemType);
        columns.remove(itemType.getPrimaryKey());
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject parent : parents) {
            DynamicObjectCollection collection = parent.getDynamicObjectCollection(entry.getName());
            for (int r = 0; r < collection.size(); r++) {
                DynamicObject item = collection.get(r);
                if (isEmptyKey(item.getPkValue())) {
                    item.set(itemType.getPrimaryKey().getName(), DB.genGlobalLongId());
                }
                if (item.getInt("seq") <= 0) {
                    item.set("seq", r + 1);
                }
                Object[] values = new Object[columns.size() + 2];
                values[0] = item.getPkValue();
                values[1] = parent.getPkValue();
                for (int i = 0; i < columns.size(); i++) {
                    values[i + 2] = EntitySql.dbValue(columns.get(i), item.get(columns.get(i).getName()));
                }
                rows.add(values);
            }
        }
        if (!rows.isEmpty()) {
            StringBuilder names = new StringBuilder("FID, FPARENTID");
            StringBuilder marks = new StringBuilder("?, ?");
            for (DynamicProperty column : columns) {
                names.append(", ").append(column.getAlias());
                marks.append(", ?");
            }
            DB.executeBatch(route, "INSERT INTO " + itemType.getAlias() + " (" + names + ") VALUES (" + marks + ")",
                    rows);
        }
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L
                || pk instanceof String && ((String) pk).trim().isEmpty();
    }

    // ---- deletes ----

    public static void delete(MainEntityType type, QFilter[] filters) {
        EntitySql sql = new EntitySql(type, null);
        List<Object> ids = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try (DataSet data = DB.queryDataSet("OrmStore.deleteIds", route(type),
                    sql.select("T0.FID", true, filters, null, -1))) {
                for (Row row : data) {
                    ids.add(row.get(0));
                }
            }
            deleteByIds(type, ids);
        }
    }

    /** Deletes the data entities with the keys and their entry rows. */
    public static void deleteByIds(MainEntityType type, Collection<?> ids) {
        DBRoute route = route(type);
        try (TXHandle tx = TX.required()) {
            try {
                for (List<Object> batch : batches(ids)) {
                    for (IDataEntityProperty property : type.getProperties()) {
                        if (property instanceof ItemTyped) {
                            DB.execute(route, new SqlBuilder().append("DELETE FROM "
                                    + ((ItemTyped) property).getItemType().getAlias() + " WHERE")
                                    .appendIn("FPARENTID", batch.toArray()));
                        }
                    }
                    DB.execute(route, new SqlBuilder().append("DELETE FROM " + type.getAlias() + " WHERE")
                            .appendIn("FID", batch.toArray()));
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static DBRoute route(MainEntityType type) {
        return DBRoute.of(type.getDBRouteKey());
    }
}
