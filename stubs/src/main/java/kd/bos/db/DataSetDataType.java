// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import kd.bos.algo.DataType;

public final class DataSetDataType {

    private DataSetDataType() {
    }

    public static DataType getDataType(Class<?> type) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
