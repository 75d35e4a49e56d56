// Stand-in of the platform: only what the balance module calls.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.formula.excel.Expr;

/**
 * Recursive descent parser of spreadsheet-like formulas; the nodes evaluate themselves.
 * Precedence, lowest first: comparison, &amp;, + -, * /, ^, unary minus.
 */
class FormulaParser {

    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("IF", "AND", "OR", "NOT",
            "ROUND", "ABS", "MAX", "MIN", "CONCATENATE", "TODAY", "NOW"));

    private final String text;
    private int pos;

    FormulaParser(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("empty formula");
        }
        String trimmed = formula.trim();
        this.text = trimmed.startsWith("=") ? trimmed.substring(1) : trimmed;
    }

    Expr parse() {
        Expr expr = comparison();
        skipSpaces();
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        return expr;
    }

    private Expr comparison() {
        Expr left = concat();
        while (true) {
            String op = peekOperator("<=", ">=", "<>", "=", "<", ">");
            if (op == null) {
                return left;
            }
            pos += op.length();
            left = new Binary(op, left, concat());
        }
    }

    private Expr concat() {
        Expr left = additive();
        while (peekOperator("&") != null) {
            pos++;
            left = new Binary("&", left, additive());
        }
        return left;
    }

    private Expr additive() {
        Expr left = multiplicative();
        while (true) {
            String op = peekOperator("+", "-");
            if (op == null) {
                return left;
            }
            pos++;
            left = new Binary(op, left, multiplicative());
        }
    }

    private Expr multiplicative() {
        Expr left = power();
        while (true) {
            String op = peekOperator("*", "/");
            if (op == null) {
                return left;
            }
            pos++;
            left = new Binary(op, left, power());
        }
    }

    private Expr power() {
        Expr left = unary();
        while (peekOperator("^") != null) {
            pos++;
            left = new Binary("^", left, unary());
        }
        return left;
    }

    private Expr unary() {
        String op = peekOperator("-", "+");
        if (op != null) {
            pos++;
            Expr operand = unary();
            return "-".equals(op) ? new Binary("-", new Constant(BigDecimal.ZERO), operand) : operand;
        }
        return primary();
    }

    private Expr primary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Expr inner = comparison();
            expect(')');
            return inner;
        }
        if (c == '"') {
            return new Constant(readString());
        }
        if (Character.isDigit(c) || c == '.') {
            return new Constant(readNumber());
        }
        if (Character.isLetter(c) || c == '_') {
            String name = readName();
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                String function = name.toUpperCase(Locale.ENGLISH);
                if (!FUNCTIONS.contains(function)) {
                    throw error("unknown function " + name);
                }
                return new Call(function, readArgs());
            }
            if ("TRUE".equalsIgnoreCase(name)) {
                return new Constant(Boolean.TRUE);
            }
            if ("FALSE".equalsIgnoreCase(name)) {
                return new Constant(Boolean.FALSE);
            }
            // A bare name has no value: a rule formula carries no variables.
            throw error("unknown name " + name);
        }
        throw error("unexpected '" + c + "'");
    }

    private List<Expr> readArgs() {
        List<Expr> args = new ArrayList<>();
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == ')') {
            pos++;
            return args;
        }
        while (true) {
            args.add(comparison());
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == ',') {
                pos++;
                continue;
            }
            expect(')');
            return args;
        }
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                // Two quotes inside a text stand for one.
                if (pos < text.length() && text.charAt(pos) == '"') {
                    sb.append('"');
                    pos++;
                    continue;
                }
                return sb.toString();
            }
            sb.append(c);
        }
        throw error("unclosed text");
    }

    private BigDecimal readNumber() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        try {
            return new BigDecimal(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error("bad number " + text.substring(start, pos));
        }
    }

    private String readName() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                || text.charAt(pos) == '.')) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private String peekOperator(String... ops) {
        skipSpaces();
        for (String op : ops) {
            if (text.startsWith(op, pos)) {
                return op;
            }
        }
        return null;
    }

    private void expect(char c) {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("formula " + text + ": " + msg + " at " + pos);
    }

    static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: " + value);
            }
        }
        throw new IllegalArgumentException("not a number: " + value);
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        if (value instanceof String) {
            if ("TRUE".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("FALSE".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        throw new IllegalArgumentException("not a logical value: " + value);
    }

    static String toText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        return String.valueOf(value);
    }

    private static final class Constant extends Expr {

        private static final long serialVersionUID = 1L;

        private final Object value;

        Constant(Object value) {
            this.value = value;
        }

        @Override
        public Object evaluate() {
            return value;
        }
    }

    private static final class Binary extends Expr {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final Expr left;
        private final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object evaluate() {
            Object l = left.evaluate();
            Object r = right.evaluate();
            switch (op) {
                case "&":
                    return toText(l) + toText(r);
                case "+":
                    return toNumber(l).add(toNumber(r));
                case "-":
                    return toNumber(l).subtract(toNumber(r));
                case "*":
                    return toNumber(l).multiply(toNumber(r));
                case "/":
                    BigDecimal divisor = toNumber(r);
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("division by zero");
                    }
                    return toNumber(l).divide(divisor, MathContext.DECIMAL64);
                case "^":
                    return BigDecimal.valueOf(Math.pow(toNumber(l).doubleValue(), toNumber(r).doubleValue()));
                default:
                    return compare(l, r);
            }
        }

        private Boolean compare(Object l, Object r) {
            int c;
            if (l instanceof String || r instanceof String) {
                c = toText(l).compareToIgnoreCase(toText(r));
            } else if (l instanceof Date && r instanceof Date) {
                c = ((Date) l).compareTo((Date) r);
            } else {
                c = toNumber(l).compareTo(toNumber(r));
            }
            switch (op) {
                case "=":
                    return c == 0;
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case ">":
                    return c > 0;
                case "<=":
                    return c <= 0;
                default:
                    return c >= 0;
            }
        }
    }

    private static final class Call extends Expr {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public Object evaluate() {
            switch (name) {
                case "IF":
                    checkArgs(2, 3);
                    if (toBoolean(args.get(0).evaluate())) {
                        return args.get(1).evaluate();
                    }
                    return args.size() > 2 ? args.get(2).evaluate() : Boolean.FALSE;
                case "AND":
                    checkArgs(1, Integer.MAX_VALUE);
                    for (Expr arg : args) {
                        if (!toBoolean(arg.evaluate())) {
                            return Boolean.FALSE;
                        }
                    }
                    return Boolean.TRUE;
                case "OR":
                    checkArgs(1, Integer.MAX_VALUE);
                    for (Expr arg : args) {
                        if (toBoolean(arg.evaluate())) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                case "NOT":
                    checkArgs(1, 1);
                    return !toBoolean(args.get(0).evaluate());
                case "ROUND":
                    checkArgs(1, 2);
                    int digits = args.size() > 1 ? toNumber(args.get(1).evaluate()).intValue() : 0;
                    return toNumber(args.get(0).evaluate()).setScale(digits, RoundingMode.HALF_UP);
                case "ABS":
                    checkArgs(1, 1);
                    return toNumber(args.get(0).evaluate()).abs();
                case "MAX":
                case "MIN":
                    checkArgs(1, Integer.MAX_VALUE);
                    BigDecimal result = null;
                    for (Expr arg : args) {
                        BigDecimal v = toNumber(arg.evaluate());
                        result = result == null ? v : "MAX".equals(name) ? result.max(v) : result.min(v);
                    }
                    return result;
                case "CONCATENATE":
                    StringBuilder sb = new StringBuilder();
                    for (Expr arg : args) {
                        sb.append(toText(arg.evaluate()));
                    }
                    return sb.toString();
                case "TODAY":
                    checkArgs(0, 0);
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                case "NOW":
                    checkArgs(0, 0);
                    return new Date();
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }

        private void checkArgs(int min, int max) {
            if (args.size() < min || args.size() > max) {
                throw new IllegalArgumentException("wrong number of arguments for " + name);
            }
        }
    }
}
