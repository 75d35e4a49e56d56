// Stand-in of the platform: only what the balance module calls.
package kd.bos.formula;

import kd.bos.formula.excel.Expr;

/**
 * Parses and evaluates the formula expressions of update rules.
 */
public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static Object execExcelFormula(Expr expr) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
