// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

public abstract class MapFunction {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
