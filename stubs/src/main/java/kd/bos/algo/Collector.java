// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
