// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * A business-rule action bound to an operation; it runs at the operation's events like an
 * operation plugin, with the options the rule is configured with.
 */
public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
    private OperateOption option;

    /**
     * The options of the running operation.
     */
    public OperateOption getOption() {
        return option;
    }

    /**
     * Sets the options the rule is configured with; called by the host before the events.
     */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
