// Stand-in of the platform: only what the balance module calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Queries over entities, with hints for how the query is built.
 */
public interface ORM {

    static ORM create() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    ORMHint hint();

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);
}
