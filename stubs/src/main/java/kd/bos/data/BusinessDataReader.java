// Stand-in of the platform: only what the balance module calls.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads data entities. The stand-in keeps no cache: "from cache" reads the database.
 */
public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The data entities of an entity matching the filters (all for none), by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject item : OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), filters)) {
            result.put(item.getPkValue(), item);
        }
        return result;
    }

    /** The object of a plain class stored by the ORM (see OrmUtils) with the primary key, or null. */
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        List<ISimpleProperty> properties = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (ISimpleProperty property : type.getProperties().getSimpleProperties(true)) {
            properties.add(property);
            columns.add(property.getAlias());
        }
        SqlBuilder sql = new SqlBuilder().append("SELECT " + String.join(", ", columns) + " FROM " + type.getAlias()
                + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", pk);
        try (DataSet data = DB.queryDataSet("BusinessDataReader.read", DBRoute.meta, sql)) {
            if (!data.hasNext()) {
                return null;
            }
            Row row = data.next();
            Object item = type.createInstance();
            for (int i = 0; i < properties.size(); i++) {
                properties.get(i).setValue(item, row.get(i));
            }
            return item;
        }
    }
}
