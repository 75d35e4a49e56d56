// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * The data set type of a property's Java type.
 */
public final class DataSetDataType {

    private DataSetDataType() {
    }

    public static DataType getDataType(Class<?> type) {
        if (type == Long.class || type == long.class || type == BigInteger.class) {
            return DataType.LongType;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class
                || type == Byte.class || type == byte.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class || type == Double.class || type == double.class || type == Float.class
                || type == float.class) {
            return DataType.BigDecimalType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }
}
