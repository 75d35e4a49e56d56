// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;

public abstract class Algo {

    /** The key names the work in the platform's logs; here every key gives an in-memory maker. */
    public static Algo create(String algoKey) {
        return new Algo() {
            @Override
            public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
                return new MemDataSet(rowMeta, new ArrayList<>(rows));
            }
        };
    }

    /** A data set of the given rows (one array a row, in field order); the arrays are kept as given. */
    public abstract DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta);
}
