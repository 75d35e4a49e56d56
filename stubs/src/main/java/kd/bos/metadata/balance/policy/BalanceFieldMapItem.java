// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

/**
 * How one balance column gets its value: value type "0" from a source field, "4" the default
 * value, "5" not matched, "6" from an expression; quantity columns may carry an available
 * quantity formula.
 */
public class BalanceFieldMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String targetField;
    private String sourceField;
    private String valType;
    private BalanceFormula expr;
    private BalanceFormula occAvbQtyFormula;

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public BalanceFormula getExpr() {
        return expr;
    }

    public void setExpr(BalanceFormula expr) {
        this.expr = expr;
    }

    public BalanceFormula getOccAvbQtyFormula() {
        return occAvbQtyFormula;
    }

    public void setOccAvbQtyFormula(BalanceFormula occAvbQtyFormula) {
        this.occAvbQtyFormula = occAvbQtyFormula;
    }
}
