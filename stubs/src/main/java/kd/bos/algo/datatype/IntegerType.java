// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo.datatype;

public class IntegerType extends NumericType {
}
