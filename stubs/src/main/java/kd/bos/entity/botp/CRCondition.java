// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

/**
 * A condition as the condition editor returns it: the structured filter, an optional free-form
 * expression and the readable description.
 */
public class CRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;
    private String expression;
    private String exprDesc;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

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
