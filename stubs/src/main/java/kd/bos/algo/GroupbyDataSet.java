// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet min(String field);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector func);

    DataSet finish();
}
