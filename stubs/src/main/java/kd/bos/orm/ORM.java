// Stand-in of the platform: only what the balance module calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Queries over entities, with hints for how the query is built.
 */
public interface ORM {

    static ORM create() {
        return new ORM() {
            private final ORMHint hint = new ORMHint();

            @Override
            public ORMHint hint() {
                return hint;
            }

            @Override
            public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                    String orderBys) {
                return OrmStore.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, hint);
            }
        };
    }

    ORMHint hint();

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);
}
