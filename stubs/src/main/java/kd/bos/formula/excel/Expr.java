// Stand-in of the platform: only what the balance module calls.
package kd.bos.formula.excel;

import java.io.Serializable;

/**
 * A parsed formula expression.
 */
public abstract class Expr implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The value of the expression: a BigDecimal, String, Boolean or Date.
     */
    public abstract Object evaluate();
}
