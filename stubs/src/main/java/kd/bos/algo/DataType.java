// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;

/**
 * The type of a field of a data set.
 */
public abstract class DataType {

    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType TimestampType = new TimestampType();

    protected DataType() {
    }

    public static Object convertValue(DataType type, Object value) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
