/*
 * Entry points for special data split tasks, each delegating to SpDataSplitTaskHandle or
 * SpDataSplitUtil; building a task runs on another executor, while consuming one runs on the
 * caller's thread.
 */
package kd.bos.bal.business.archive;

import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 特殊数据拆分
 */
public class BalSpDataSplitManager {

    public static final String SUB_SPDATA_SPLIT_TASK = "bal_spdata_split_task";

    public static final String SPDATA_SPLIT_TASK = "bal_spdata_split";

    public static long getArchiveLimitId(String balName, String billName) {
        return SpDataSplitUtil.getArchiveLimitId(balName, billName);
    }

    public static void buildTask(DynamicObject task) {
        BalPoolUtil
            .executeByOtherExecutor(() -> new SpDataSplitTaskHandle().buildTask(task));
    }

    public static void consumerTask(TaskMsg msg) {
        new SpDataSplitTaskHandle().consumerTask(msg);
    }
}
