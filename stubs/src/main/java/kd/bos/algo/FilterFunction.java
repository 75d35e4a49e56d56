// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
