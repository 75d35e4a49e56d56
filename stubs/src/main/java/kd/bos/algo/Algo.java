// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.util.Collection;

public abstract class Algo {

    public static Algo create(String algoKey) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public abstract DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta);
}
