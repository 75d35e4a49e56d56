/*
 * Checks balance rows against sums of stored sparse data for the balance table named by the task,
 * and repairs the rows that differ. checkData collects the key strings returned by
 * checkSpDataSumBal rather than ids, so repair4Check repairs by key while repairData repairs by
 * balance id. For period balances the constructor validates the archive split period, and handleFs
 * limits rows to an end period of 999999.
 */
package kd.bos.bal.business.repair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 按存储数据汇总校验并修复余额
 */
class RepairSpDataSumBal extends RepairBase {
        private final BalanceTB bal;
        /**
         * Archive split period of the balance table; it is checked and reported only when the
         * table is a period balance.
         */
        private final int splitPeriod;

        public RepairSpDataSumBal(DynamicObject taskInfo) {
            super(taskInfo);
            bal = BalanceTB.getBalanceTB(this.seqEntityName);
            splitPeriod = BalPerRecordSplitManager.getSplitPeriod(bal);
            checkSplitPeriod();
        }

        private void checkSplitPeriod() {
            if (bal.isPerBal() && splitPeriod > 0) {
                boolean hasYearCol = !bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT).isEmpty();
                // splitPeriod % 100 must be 1 for tables with yearly in or out columns: 202301
                // passes and 202306 fails.
                if (hasYearCol && splitPeriod % 100 != 1) {
                    String msg = ResManager.loadKDString("带年收发字段的余额表，只能按年第一期设置归档期间。", "BAL-E-0003",
                            "bos-biz-balance");
                    throw new KDBizException(msg);
                }
            }
        }

        @Override
        public void checkData(TreeSet<Object> balIds) {
            List<String> keyCols = RepairTaskUtil.checkSpDataSumBal(bal, new ArrayList<>(balIds));
            resultId.addAll(keyCols);
        }

        @Override
        protected void repair4Check(List<?> keyCols) {
            // The cast relies on the list holding the strings that checkData put into resultId.
            RepairTaskUtil.repairSpDataSumBalByKey(bal, (List<String>) keyCols);
        }

        @Override
        protected void repairData(TreeSet<Object> balIds) {
            RepairTaskUtil.repairSpDataSumBal(bal, balIds);
        }

        @Override
        protected void handleFs() {
            if ("D".equals(opRange)) {
                appendFs(parseBalFs());
            } else if (point != null) {
                // With a saved point, rows are filtered by the table's modify-time column when it
                // has one; otherwise fromId rises to the point's id.
                String modifyTimeCol = bal.getModifyTimeCol();
                if (modifyTimeCol != null) {
                    // 如果余额表无修改时间则不做该限制
                    appendFs(new QFilter(modifyTimeCol, ">=", new Date(point.getTimePoint())));
                } else {
                    this.fromId = Math.max(this.point.getIdPoint(), fromId);
                }
            }
            if ("B".equals(taskMode)) {
                fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
            }
            if (bal.isPerBal()) {
                // Added after the other filters for every period balance, whatever the range or
                // mode.
                appendFs(new QFilter(bal.getEndPeriodCol(), "=", 999999));
            }
        }

        @Override
        protected String getTaskType4Point() {
            return "C";
        }

        @Override
        protected String buildParamMsg() {
            String msg = super.buildParamMsg();
            if (bal.isPerBal()) {
                msg += ", splitPeriod = " + splitPeriod;
            }
            return msg;
        }
    }
