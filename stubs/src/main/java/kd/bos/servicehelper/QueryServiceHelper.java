// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries over entities by property paths: flat rows named by the selected items.
 */
public final class QueryServiceHelper {

    /**
     * Each query form hands its entity, selected fields, filters, order and row limit straight to
     * OrmStore, passing -1 where the caller gives no limit and 1 for queryOne, which then takes
     * the first row of the result.
     */
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return OrmStore.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, null);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return OrmStore.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBys) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmStore.exists(entityName, filters);
    }
}
