// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
}
