// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public abstract class NumericType extends DataType {
}
