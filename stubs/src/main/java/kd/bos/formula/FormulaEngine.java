// Stand-in of the platform: only what the balance module calls.
package kd.bos.formula;

import kd.bos.formula.excel.Expr;

/**
 * Parses and evaluates the formula expressions of update rules. A formula is written the way a
 * spreadsheet cell is: numbers, "texts", TRUE/FALSE, + - * / ^, & (join texts), comparisons
 * (= <> < > <= >=), parentheses and the functions IF, AND, OR, NOT, ROUND, ABS, MAX, MIN,
 * CONCATENATE, TODAY and NOW; a leading '=' is allowed.
 */
public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        return new FormulaParser(formula).parse();
    }

    public static Object execExcelFormula(Expr expr) {
        return expr.evaluate();
    }
}
