// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;

/**
 * An expression over the fields of a row: field names, literals ({@code 0}, {@code 0L},
 * {@code 0.0}, {@code 'x'}, {@code null}, {@code true}, {@code false}),
 * {@code to_date('...','pattern')}, unary minus, {@code + - * /} (integer division on integers)
 * and parentheses. A select item is an expression followed by an optional alias; an order item
 * is an expression followed by an optional ASC or DESC.
 */
abstract class Expr {

    /** The type of the values this expression gives. */
    abstract DataType type();

    abstract Object eval(Object[] row);

    /** A parsed select item: the expression and the name of its column. */
    static final class Item {
        final Expr expr;
        final String name;
        final boolean desc;

        Item(Expr expr, String name, boolean desc) {
            this.expr = expr;
            this.name = name;
            this.desc = desc;
        }
    }

    /** Parses {@code expr [alias]}; without an alias the column is named by the text. */
    static Item parseSelect(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        String name;
        Token t = p.peek();
        if (t.kind == Kind.IDENT) {
            p.next();
            name = t.text;
        } else {
            name = e instanceof Ref ? ((Ref) e).name : text.trim();
        }
        p.end();
        return new Item(e, name, false);
    }

    /** Parses an expression given alone, for example the value of an added field. */
    static Expr parse(String text, RowMeta meta) {
        if (text == null) {
            return new Lit(null, DataType.StringType);
        }
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        p.end();
        return e;
    }

    /** Parses {@code expr [ASC|DESC]}. */
    static Item parseOrder(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        boolean desc = false;
        Token t = p.peek();
        if (t.kind == Kind.IDENT && ("asc".equalsIgnoreCase(t.text) || "desc".equalsIgnoreCase(t.text))) {
            p.next();
            desc = "desc".equalsIgnoreCase(t.text);
        }
        p.end();
        return new Item(e, null, desc);
    }

    private static final class Ref extends Expr {
        final String name;
        final int index;
        final DataType type;

        Ref(String name, RowMeta meta) {
            this.name = name;
            this.index = meta.getFieldIndex(name);
            this.type = meta.getField(index).getDataType();
        }

        @Override
        DataType type() {
            return type;
        }

        @Override
        Object eval(Object[] row) {
            return row[index];
        }
    }

    private static final class Lit extends Expr {
        final Object value;
        final DataType type;

        Lit(Object value, DataType type) {
            this.value = value;
            this.type = type;
        }

        @Override
        DataType type() {
            return type;
        }

        @Override
        Object eval(Object[] row) {
            return value;
        }
    }

    private static final class Neg extends Expr {
        final Expr operand;

        Neg(Expr operand) {
            this.operand = operand;
        }

        @Override
        DataType type() {
            return operand.type();
        }

        @Override
        Object eval(Object[] row) {
            Object v = operand.eval(row);
            if (v == null) {
                return null;
            }
            if (v instanceof Integer) {
                return -(Integer) v;
            }
            if (Values.isIntegral(v)) {
                return -Values.toLong(v);
            }
            return Values.toBigDecimal(v).negate();
        }
    }

    private static final class Arith extends Expr {
        final char op;
        final Expr left;
        final Expr right;

        Arith(char op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        DataType type() {
            DataType l = left.type();
            DataType r = right.type();
            if (l instanceof IntegerType && r instanceof IntegerType) {
                return DataType.IntegerType;
            }
            if (isIntegral(l) && isIntegral(r)) {
                return DataType.LongType;
            }
            return DataType.BigDecimalType;
        }

        private static boolean isIntegral(DataType t) {
            return t instanceof IntegerType || t instanceof LongType;
        }

        @Override
        Object eval(Object[] row) {
            Object a = left.eval(row);
            Object b = right.eval(row);
            if (a == null || b == null) {
                return null;
            }
            if (Values.isIntegral(a) && Values.isIntegral(b)) {
                long x = Values.toLong(a);
                long y = Values.toLong(b);
                long r;
                switch (op) {
                    case '+': r = x + y; break;
                    case '-': r = x - y; break;
                    case '*': r = x * y; break;
                    default: r = x / y;
                }
                return a instanceof Integer && b instanceof Integer ? (Object) (int) r : (Object) r;
            }
            BigDecimal x = Values.toBigDecimal(a);
            BigDecimal y = Values.toBigDecimal(b);
            switch (op) {
                case '+': return x.add(y);
                case '-': return x.subtract(y);
                case '*': return x.multiply(y);
                default: return x.divide(y, MathContext.DECIMAL128);
            }
        }
    }

    private enum Kind { NUM, STR, IDENT, OP, END }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static final class Parser {
        private final String src;
        private final RowMeta meta;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    int s = i;
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) {
                        i++;
                    }
                    tokens.add(new Token(Kind.NUM, src.substring(s, i)));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("unclosed string");
                        }
                        char d = src.charAt(i++);
                        if (d == '\'') {
                            if (i < n && src.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    tokens.add(new Token(Kind.STR, sb.toString()));
                } else if (Character.isJavaIdentifierStart(c)) {
                    int s = i;
                    while (i < n && (Character.isJavaIdentifierPart(src.charAt(i)) || src.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(new Token(Kind.IDENT, src.substring(s, i)));
                } else if ("+-*/(),".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                } else {
                    throw error("unexpected '" + c + "'");
                }
            }
            tokens.add(new Token(Kind.END, ""));
        }

        Token peek() {
            return tokens.get(pos);
        }

        Token next() {
            return tokens.get(pos++);
        }

        void end() {
            if (peek().kind != Kind.END) {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        private boolean isOp(String op) {
            Token t = peek();
            return t.kind == Kind.OP && t.text.equals(op);
        }

        private void expect(String op) {
            if (!isOp(op)) {
                throw error("expected '" + op + "'");
            }
            pos++;
        }

        Expr expr() {
            Expr e = term();
            while (isOp("+") || isOp("-")) {
                char op = next().text.charAt(0);
                e = new Arith(op, e, term());
            }
            return e;
        }

        private Expr term() {
            Expr e = unary();
            while (isOp("*") || isOp("/")) {
                char op = next().text.charAt(0);
                e = new Arith(op, e, unary());
            }
            return e;
        }

        private Expr unary() {
            if (isOp("-")) {
                pos++;
                return new Neg(unary());
            }
            return primary();
        }

        private Expr primary() {
            Token t = next();
            switch (t.kind) {
                case NUM:
                    return number(t.text);
                case STR:
                    return new Lit(t.text, DataType.StringType);
                case IDENT:
                    return word(t.text);
                case OP:
                    if ("(".equals(t.text)) {
                        Expr e = expr();
                        expect(")");
                        return e;
                    }
                    break;
                default:
                    break;
            }
            throw error("unexpected '" + t.text + "'");
        }

        private Expr number(String text) {
            char last = text.charAt(text.length() - 1);
            if (last == 'L' || last == 'l') {
                return new Lit(Long.valueOf(text.substring(0, text.length() - 1)), DataType.LongType);
            }
            if (text.indexOf('.') >= 0) {
                return new Lit(new BigDecimal(text), DataType.BigDecimalType);
            }
            long v = Long.parseLong(text);
            if (v <= Integer.MAX_VALUE) {
                return new Lit((int) v, DataType.IntegerType);
            }
            return new Lit(v, DataType.LongType);
        }

        private Expr word(String text) {
            String lower = text.toLowerCase(Locale.ENGLISH);
            switch (lower) {
                case "null":
                    return new Lit(null, DataType.StringType);
                case "true":
                    return new Lit(Boolean.TRUE, DataType.BooleanType);
                case "false":
                    return new Lit(Boolean.FALSE, DataType.BooleanType);
                case "to_date":
                    if (isOp("(")) {
                        return toDate();
                    }
                    break;
                default:
                    break;
            }
            return new Ref(text, meta);
        }

        private Expr toDate() {
            expect("(");
            Token value = next();
            expect(",");
            Token pattern = next();
            expect(")");
            if (value.kind != Kind.STR || pattern.kind != Kind.STR) {
                throw error("to_date takes two strings");
            }
            try {
                long time = new SimpleDateFormat(pattern.text).parse(value.text).getTime();
                return new Lit(new Timestamp(time), DataType.TimestampType);
            } catch (ParseException e) {
                throw error("bad date '" + value.text + "'");
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Expression '" + src + "': " + msg + ".");
        }
    }
}
