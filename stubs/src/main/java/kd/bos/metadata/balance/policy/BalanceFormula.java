// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

/**
 * A formula of an update rule: the expression and its readable description.
 */
public class BalanceFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
