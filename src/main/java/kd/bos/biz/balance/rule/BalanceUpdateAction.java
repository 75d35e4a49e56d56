/*
 * After an operation's transaction ends, this gathers the primary keys of the operated entities
 * and hands them, with the operation key and entity name, to BalManager.doUpdate for an
 * incremental balance update. Before that call, optional operation variables add an alias, a wait
 * type and an operation flag to the same parameter object.
 */
package kd.bos.biz.balance.rule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.business.core.WaitType;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * 结余增量更新规则类
 */
public class BalanceUpdateAction extends AbstractOpBizRuleAction {
    public BalanceUpdateAction() {
        BalLogUtil.info("BalanceUpdateAction create");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs arg) {
        BalLogUtil.info("BalanceUpdateAction start");
        DynamicObject[] datas = arg.getDataEntities();
        // The set drops duplicate primary keys, so each id is passed once.
        Set<Object> ids = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            ids.add( data.getPkValue());
        }
        // The entity type name comes from the first entity only.
        BalUpdateParam param = new BalUpdateParam(arg.getOperationKey(), datas[0].getDataEntityType().getName(),
            ids);
        // This must run before doUpdate, since it fills fields of the param that doUpdate
        // receives.
        setCtxOtherInfo(param);

        BalManager.doUpdate(param);
        BalLogUtil.info("BalanceUpdateAction end");
    }

    /**
     * 从操作参数中读取别名、等待方式和操作标识
     */
    private void setCtxOtherInfo(BalUpdateParam param) {
        OperateOption option = getOption();
        // With no option, alias, wait type and flag keep the param's defaults.
        if (option != null) {
            // 操作别名
            String opAlias = option.getVariableValue("balance_update_op_alias", null);
            param.setOpAlias(opAlias);

            buildWaitType(param,option);

            buildOpFlag(param,option);
        }
    }

    private void buildOpFlag(BalUpdateParam param,OperateOption option) {
        try {
            String opFlag = option.getVariableValue("bal_op_flag", null);
            // A blank flag leaves the param unchanged; a non-numeric one is caught and logged, so
            // the operation still continues.
            if(StringUtils.isBlank(opFlag)){
                return;
            }
            param.setOpFlag(Integer.parseInt(opFlag));
        } catch (Exception e) {
            BalLogUtil.error("buildOpFlag error:",e);
        }
    }

    private void buildWaitType(BalUpdateParam param,OperateOption option) {
        try {
            String timeOutstr = option.getVariableValue("bal_waittype_timeout", null);
            String intervalstr = option.getVariableValue("bal_waittype_interval", null);

            boolean hasTimeOut = StringUtils.isNotBlank(timeOutstr);
            boolean hasInterval = StringUtils.isNotBlank(intervalstr);
            // 都为空时不构建新的waittype，使用默认配置
            if(!hasTimeOut && !hasInterval){
                return;
            }
            // A missing value falls back to its default: timeout "30" with a blank interval gives
            // WaitType(30, DEF_INTERVAL).
            int time_out = hasTimeOut ? Integer.parseInt(timeOutstr) : WaitType.MAX_TIMEOUT;
            int interval = hasInterval ? Integer.parseInt(intervalstr) : WaitType.DEF_INTERVAL;
            param.setWaitType(new WaitType(time_out,interval));
        } catch (Exception e) {
            BalLogUtil.error("buildWaitType error:",e);
        }
    }
}
