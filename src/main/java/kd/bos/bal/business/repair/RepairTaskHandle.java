package kd.bos.bal.business.repair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.core.BalSparseTaskHandle;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RepairTaskHandle extends BalSparseTaskHandle {

    protected RepairTaskHandle() {
        super("bal_check_repair", "bal_check_repair_task", "1");
    }

    @Override
    protected void handleTaskMsg(TaskMsg msg, DynamicObject taskInfo) {
        // The point key is set first, so it is recorded even when the parent was terminated.
        setPointKey(taskInfo, getTaskKey(taskInfo));
        String opresult = taskInfo.getString("parenttask.opresult");
        // When the parent task's opresult is "D", the subtask is marked "E" with a localized
        // message saying the parent was terminated manually and nothing more can be done, and no
        // checker runs.
        if ("D".equals(opresult)) {
            //终止
            taskInfo.set("status", "E");
            String showMsg = ResManager.loadKDString("父任务已手工终止，不能再执行操作。",
                    "RepairTaskHandle_0", "bos-biz-balance");
            taskInfo.set("errormsg_tag", showMsg);
            return;
        }
        String taskType = taskInfo.getString("parenttask.tasktype");
        // Check types pass their findings to updateTaskInfo; repair types set status "F" once
        // repair() returns. Unknown types leave the status unchanged.
        switch (taskType) {
            case "A":
                checkBalKeyCol(taskInfo, msg);
                break;
            case "B":
                checkBillSpData(taskInfo, msg);
                break;
            case "D":
                checkBillIsDel(taskInfo, msg);
                break;
            case "J":
                checkRuleDisable(taskInfo, msg);
                break;
            case "C":
                checkSpDataSumBal(taskInfo, msg);
                break;
            case "E":
                clearSpData(taskInfo);
                break;

            case "F":
                repairBalKeyCol(taskInfo, msg);
                break;
            case "G":
                repairBillSpData(taskInfo, msg);
                break;
            case "I":
                repairBillIsDel(taskInfo, msg);
                break;
            case "H":
                repairSpDataSumBal(taskInfo, msg);
                break;
            default:
                break;
        }
    }

    /**
     * Only disabled rules receive J subtasks (see addCheckRuleDisable), so this checker only sees
     * data for disabled rules.
     */
    private void checkRuleDisable(DynamicObject taskInfo, TaskMsg msg) {
        RepairRuleDisable checker = new RepairRuleDisable(taskInfo);
        checker.setTaskMode(msg.getMode());
		checker.check();
        updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * If repair() throws, the status is not set to "F".
	 */
	private void repairSpDataSumBal(DynamicObject taskInfo, TaskMsg msg) {
		RepairSpDataSumBal checker = new RepairSpDataSumBal(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}    

	private void repairBillIsDel(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillIsDel checker = new RepairBillIsDel(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}

	private void repairBillSpData(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillSpData checker = new RepairBillSpData(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}

	private void repairBalKeyCol(DynamicObject taskInfo, TaskMsg msg) {
		RepairKeyCol checker = new RepairKeyCol(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}

    /**
     * Deletes snapshot rows with fstatus "B" in the half-open range [fromid, toid), resuming from
     * lastsuccessid. For example fromid 100, toid 200 and lastsuccessid 150 delete ids 150 to 199.
     * A lastsuccessid of 0 deletes 100 to 199.
     */
    private void clearSpData(DynamicObject taskInfo) {

		long fromId = taskInfo.getLong("fromid");
		long toId = taskInfo.getLong("toid");

		//继承上次修复的id
		long lastSuccessId = taskInfo.getLong("lastsuccessid");
		fromId = Math.max(fromId, lastSuccessId);

		String paramStr = String.format("fromId=%s,toId=%s", fromId, toId);
		taskInfo.set("param_tag", paramStr);

		// When a previous run already reached toid, nothing is deleted and the task is simply
		// finished.
		if (toId > fromId) {
			DBRoute db = DBRoute.of(taskInfo.getString("sparseseq.dbkey"));
			String entitytb = taskInfo.getString("sparseseq.actualtb");
			SqlBuilder sql = new SqlBuilder();
			sql.append("DELETE FROM").append(entitytb).append("WHERE");
			sql.append("fid>=?", fromId);
			sql.append("AND").append("fid<?", toId);
			sql.append("AND").append("fstatus=?", "B");
			try (TXHandle tx = TX.requiresNew("clearSpData")) {
				DB.execute(db, sql);
			}
			// This is only recorded after the delete returns, so a failed delete is retried from
			// the same point.
			taskInfo.set("lastsuccessid", toId);
		}

		taskInfo.set("status", "F");
	}

    private void checkSpDataSumBal(DynamicObject taskInfo, TaskMsg msg) {
		RepairSpDataSumBal checker = new RepairSpDataSumBal(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
    }

    private void checkBillIsDel(DynamicObject taskInfo, TaskMsg msg) {
        RepairBillIsDel checker = new RepairBillIsDel(taskInfo);
        checker.setTaskMode(msg.getMode());

		checker.check();

		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	private void checkBillSpData(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillSpData checker = new RepairBillSpData(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	private void checkBalKeyCol(DynamicObject taskInfo, TaskMsg msg) {
		RepairKeyCol checker = new RepairKeyCol(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * A non-empty result gives "C" and an empty one gives "D". In mode "C", a subtask already at
	 * "E" keeps "E" whatever the result; in any other mode "E" is replaced.
	 */
	private void updateTaskInfo(TaskMsg msg, DynamicObject taskInfo, Collection<Object> result) {
		String status = taskInfo.getString("status");
		if (!result.isEmpty()) {
			/**
			 * 如果是修复模式，取上次的状态 如果是检测模式，置为 'C' 异常
			 */
			status = isRepairError(msg, status) ? status : "C";
		} else {
			status = isRepairError(msg, status) ? status : "D";
		}
		taskInfo.set("status", status);
	}

    private boolean isRepairError(TaskMsg msg, String status) {
        return "C".equals(msg.getMode()) && "E".equals(status);
    }

    @Override
    protected String getLockKey4Consumer(TaskMsg msg, DynamicObject taskInfo) {
        return "bal_" + getTaskKey(taskInfo);
    }

    /**
     * The point key is only recorded when the parent's oprange is "A".
     */
    private void setPointKey(DynamicObject taskInfo, String key) {
        String opRange = taskInfo.getString("parenttask.oprange");
        if ("A".equals(opRange)) {//按业务对象
            taskInfo.set("pointkey", key);
        }
    }

    /**
     * Combines a type prefix, the sparse sequence id and the range start, adding the rule id for
     * B/G/J and the bill id for D/I. For example type B, sequence 12, fromid 5000 and rule r1 give
     * "B_12_5000_r1". The prefixes for J and E are "E_" and "F_", not their own type letters.
     * Unknown types throw.
     */
    private String getTaskKey(DynamicObject taskInfo) {
        String taskType = taskInfo.getString("parenttask.tasktype");
        String seqInfo = taskInfo.getString("sparseseq.id") + "_" + taskInfo.getLong("fromid");
        String billId = taskInfo.getString("bill.id");
        String ruleId = taskInfo.getString("rule.id");

        switch (taskType) {
            case "A": // A余额主键字段拼接值检验
            case "F": // F余额主键字段拼接值修复
                return "A_" + seqInfo;
            case "B": // B检验单据生成的明细数据
            case "G": // G修复单据生成的明细数据
                return "B_" + seqInfo + "_" + ruleId;
            case "D": // D检验单据是否删除
            case "I": // I修复单据是否删除
                return "D_" + seqInfo + "_" + billId;
            case "C": // C检验明细数据汇总与余额
            case "H": // H修复明细数据汇总与余额
                return "C_" + seqInfo;
            case "J": // J检测已禁用更新规则的明细数据
                return "E_" + seqInfo + "_" + ruleId;
            case "E": // E清空明细
                return "F_" + seqInfo;
            default:
                throw new KDBizException("taskType: " + taskType + " not support");
        }
    }

    /**
     * Task types not listed here create no subtasks.
     */
    @Override
    protected void addTask(DynamicObject parentTask) {
        String taskType = parentTask.getString("tasktype");
        switch (taskType) {
            case "A": // A余额主键字段拼接值检验
                addCheckBalKeyCol(parentTask);
                break;
            case "B": // B检验单据生成的明细数据
                addCheckBillCreateSpData(parentTask);
                break;
            case "D": // D检验单据是否删除
                addCheckBillIsDel(parentTask);
                break;
            case "J": // J检测已禁用更新规则的明细数据
                addCheckRuleDisable(parentTask);
                break;
            case "C": // C检验明细数据汇总与余额
                addCheckSpDataSumBal(parentTask);
                break;
            case "E": // E清空明细
                addClearSpData(parentTask);
                break;
            case "F": // F余额主键字段拼接值修复
                addRepairBalKeyCol(parentTask);
                break;
            case "G": // G修复单据生成的明细数据
                addRepairBillCreateSpData(parentTask);
                break;
            case "I": // I修复单据是否删除
                addRepairBillIsDelOrRollback(parentTask);
                break;
            case "H": // H修复明细数据汇总与余额
                addRepairSpDataSumBal(parentTask);
                break;
            default:
                break;
        }
    }

	/**
	 * Each repair type builds exactly the same subtasks as its check counterpart.
	 */
	private void addRepairSpDataSumBal(DynamicObject parentTask) {
		addCheckSpDataSumBal(parentTask);
	}

	private void addRepairBillIsDelOrRollback(DynamicObject parentTask) {
		addCheckBillIsDel(parentTask);
	}

	private void addRepairBillCreateSpData(DynamicObject parentTask) {
		addCheckBillCreateSpData(parentTask);
	}

	private void addRepairBalKeyCol(DynamicObject parentTask) {
		addCheckBalKeyCol(parentTask);
	}

	private void addCheckBalKeyCol(DynamicObject parentTask) {
		buildTasksByBal(parentTask);
	}

	private void addCheckBillCreateSpData(DynamicObject parentTask) {
		List<UpdateRule> rules = parseRuleFromParentTask(parentTask);
		for (UpdateRule rule : rules) {
			// Disabled rules are skipped here and handled only by the J type.
			if (rule.isEnable()) {
				buildTasksByBill(parentTask, rule);
			}
		}
	}

	/**
	 * The snapshot table is split on fbillid. A given rule id wins over a given bill. Without
	 * either, one pass runs for each distinct bill entity among the balance's rules; the Set
	 * removes duplicates when several rules share a bill.
	 */
	private void addCheckBillIsDel(DynamicObject parentTask) {
		String balName = parentTask.getString("bal.id");
		String billName = parentTask.getString("bill.id");
		String ruleId = parentTask.getString("updaterule.id");
		BalanceTB bal = BalanceTB.getBalanceTB(balName);

		if (StringUtils.isNotBlank(ruleId)) {
			buildTaskBySpTb(parentTask, bal, ruleId, billName, "fbillid");
		} else if (StringUtils.isNotBlank(billName)) {
			buildTaskBySpTb(parentTask, bal, null, billName, "fbillid");
		} else {
			// 认为和单据数据有关，不是和规则有关，必须和单据关联起来
			List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
			Set<String> billNames = rules.stream().map(UpdateRule::getEntityNumber).collect(Collectors.toSet());
			for (String bill : billNames) {
				buildTaskBySpTb(parentTask, bal, null, bill, "fbillid");
			}
		}
	}

	private void addCheckSpDataSumBal(DynamicObject parentTask) {
		buildTasksByBal(parentTask);
	}

	private void addClearSpData(DynamicObject parentTask) {
		String balName = parentTask.getString("bal.id");
		BalanceTB bal = BalanceTB.getBalanceTB(balName);
		// The split uses fid with no rule or bill, which matches the fid range delete in
		// clearSpData.
		buildTaskBySpTb(parentTask, bal, null, null, "fid");
	}

    private void addCheckRuleDisable(DynamicObject parentTask) {
        List<UpdateRule> rules = parseRuleFromParentTask(parentTask);
        for (UpdateRule rule : rules) {
            if (!rule.isEnable()) {
                buildTaskBySpTb(parentTask, rule.getBalanceTB(), rule.getId(), rule.getEntityNumber(), "fbillid");
            }
        }
    }

    /**
     * Builds one sequence parameter per physical table that getXdbs returns for the entity's alias
     * and route. A null rule leaves the rule and bill empty, as for balance-level tasks.
     */
    private void buildTaskByEntity(String entityName, DynamicObject parentTask, UpdateRule rule) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table : tbs) {
            params.add(new SparseSeqParam(entityName, table));
        }
        String ruleId = null;
        String billName = null;
        if (rule != null) {
            ruleId = rule.getId();
            billName = rule.getEntityNumber();
        }
        buildTaskBySeqParam(parentTask, params, ruleId, billName);
    }

    /**
     * For oprange values other than "A", and task types other than J and E, the window narrows to
     * both idfrom/idto and the id set. For example idfrom 0, idto 0 and idset "30,10,20" give from
     * 10 and to 30, then 31 exclusive. idto 25 gives 26 instead.
     */
    private void setLimitIdInfo(List<SparseSeqParam> params, String entityName, DynamicObject parentTask) {
        String taskType = parentTask.getString("tasktype");
        String opRange = parentTask.getString("oprange");
        long fromId = 0;
        long toId = 0;
        if (!"A".equals(opRange) && !"J".equals(taskType) && !"E".equals(taskType)) {
            fromId = parentTask.getLong("idfrom");
            toId = parentTask.getLong("idto");
            long[] idRange = getIdRangeFromIdSet(parentTask.getString("idset_tag"));
            fromId = Math.max(fromId, idRange[0]);
            if (toId == 0) {
                toId = idRange[1];
            } else if (idRange[1] != 0) {
                toId = Math.min(toId, idRange[1]);
            }
            // Turns the inclusive upper id into an exclusive bound; Long.MAX_VALUE is skipped so
            // the increment cannot overflow.
            if (toId > 0 && toId < Long.MAX_VALUE) {
                toId++;
            }
        }
        String balName = parentTask.getString("bal.id");
        //单据数据，需要开始位置是关账点
        if ("B".equals(taskType) || "G".equals(taskType)
                || "J".equals(taskType) || "D".equals(taskType)
                || "I".equals(taskType)) {
            // The closing-point limit id raises the start for these bill-related types, even when
            // oprange is "A".
            long limitId = BalInnerUtil.getSpDataLimitId4Check(balName, entityName);
            fromId = Math.max(fromId, limitId);
        }
        BalLogUtil.info("RepairTaskHandle.setLimitIdInfo : fromId = " + fromId + ", to " + toId);
        for (SparseSeqParam param : params) {
            // A zero bound means no limit, so it is not applied.
            if (fromId > 0) {
                param.setMinLimit(fromId);
            }
            if (toId > 0) {
                param.setMaxLimit(toId);
            }
        }
    }

    /**
     * Returns the smallest and largest parsed ids, with maxSize limiting parsing to 1000 entries.
     * Blank input gives {0, 0}, which the caller reads as no limit.
     */
    private long[] getIdRangeFromIdSet(String idStr) {
        long idFrom = 0;
        long idTo = 0;
        if (StringUtils.isNotBlank(idStr)) {
            String[] ids = idStr.split(",");
            int maxSize = Math.min(ids.length, 1000);
            List<Long> idSet = new ArrayList<>(maxSize);
            BalUtil.tryParseLong(ids, idSet, maxSize);
            for (Long id : idSet) {
                // Zero marks "unset", so the first parsed id seeds both bounds.
                idFrom = idFrom == 0 ? id : Math.min(idFrom, id);
                idTo = idTo == 0 ? id : Math.max(idTo, id);
            }
        }
        return new long[]{idFrom, idTo};
    }

    private void buildTaskBySeqParam(DynamicObject parentTask, List<SparseSeqParam> params,
                                     String ruleId, String billName) {

        // Limits must be set before the RepairTask objects are built, because each one keeps its
        // parameter.
        setLimitIdInfo(params, billName, parentTask);
        List<Callable<String>> tasks = new ArrayList<>(params.size());
        for (SparseSeqParam param : params) {
            // All these tasks are constructed on this thread, so they share one subtask-number
            // counter.
            tasks.add(new RepairTask(parentTask, param, ruleId, billName));
        }
        buildTask(tasks);
    }

    private void buildTasksByBill(DynamicObject parentTask, UpdateRule rule) {
        buildTaskByEntity(rule.getEntityNumber(), parentTask, rule);
    }

    private void buildTasksByBal(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        buildTaskByEntity(balName, parentTask, null);
    }

    /**
     * Splits every shard of the balance's snapshot table on the given column.
     */
    private void buildTaskBySpTb(DynamicObject parentTask, BalanceTB bal, String ruleId, String billName, String sparseCol) {
        DBRoute dbRoute = bal.getDbRoute();
        String entityTb = bal.getSnapshotTb();
        String[] tbs = BalTaskUtil.getXdbs(entityTb, dbRoute);
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table : tbs) {
            params.add(new SparseSeqParam(dbRoute, entityTb, table, sparseCol));
        }
        buildTaskBySeqParam(parentTask, params, ruleId, billName);
    }

    /**
     * Precedence is an explicit rule id, then every rule linking the balance and the bill, then
     * every rule of the balance.
     */
    private List<UpdateRule> parseRuleFromParentTask(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        String billName = parentTask.getString("bill.id");
        String ruleId = parentTask.getString("updaterule.id");
        if (StringUtils.isNotBlank(ruleId)) {
            List<UpdateRule> rules = new ArrayList<>(1);
            rules.add(UpdateRuleCache.getUpdateRuleFromCache(ruleId));
            return rules;
        } else if (StringUtils.isNotBlank(billName)) {
            return UpdateRuleCache.getUpdateRule(balName, billName);
        }
        return UpdateRuleCache.getUpdateRuleByBal(balName);
    }
}
