// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

/**
 * The type of a field of a data set.
 */
public abstract class DataType {

    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType StringType = new StringType();
    public static final DataType BooleanType = new BooleanType();

    protected DataType() {
    }

    /** Converts a value to the Java type of the given data type; null stays null. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type instanceof IntegerType) {
            return Values.toInteger(value);
        }
        if (type instanceof LongType) {
            return Values.toLong(value);
        }
        if (type instanceof BigDecimalType) {
            return Values.toBigDecimal(value);
        }
        if (type instanceof TimestampType) {
            Date d = Values.toDate(value);
            return d == null || d instanceof Timestamp ? d : new Timestamp(d.getTime());
        }
        if (type instanceof StringType) {
            return Values.toStr(value);
        }
        if (type instanceof BooleanType) {
            return Values.toBoolean(value);
        }
        return value;
    }
}
