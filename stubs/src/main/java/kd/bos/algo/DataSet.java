// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.util.Iterator;

/**
 * A set of rows with a common {@link RowMeta}. It is read once, either by iterating it or by
 * hasNext/next, and closed afterwards. Operations give new data sets; expression strings name
 * fields or compute values from them.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet distinct();

    DataSet select(String[] exprs);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String field);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet filter(FilterFunction func);

    DataSet map(MapFunction func);

    DataSet orderBy(String[] exprs);

    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String[] fields);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector func);

    JoinDataSet fullJoin(DataSet right);

    @Override
    void close();
}
