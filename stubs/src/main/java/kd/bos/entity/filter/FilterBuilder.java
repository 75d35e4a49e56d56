// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition over an entity's fields into a query filter. Rows are joined by their
 * logic, AND before OR, brackets first; values are converted to the field's type.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /**
     * An empty condition gives no filter (null).
     */
    public void buildFilter() {
        qFilter = null;
        if (filterCondition == null || filterCondition.getFilterRow() == null
                || filterCondition.getFilterRow().isEmpty()) {
            return;
        }
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            addBrackets(tokens, row.getLeftBracket(), "(");
            tokens.add(row);
            addBrackets(tokens, row.getRightBracket(), ")");
            if (i < rows.size() - 1) {
                tokens.add("or".equalsIgnoreCase(row.getLogic()) ? "or" : "and");
            }
        }
        Node tree = new TreeParser(tokens).parse();
        qFilter = toFilter(tree);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static void addBrackets(List<Object> tokens, String brackets, String bracket) {
        if (brackets == null) {
            return;
        }
        for (char c : brackets.toCharArray()) {
            if (c == bracket.charAt(0)) {
                tokens.add(bracket);
            }
        }
    }

    private QFilter toFilter(Node node) {
        if (node.row != null) {
            return toLeaf(node.row);
        }
        if ("and".equals(node.op)) {
            // A leaf goes first, so no OR chain gets an AND appended to it; with OR groups only,
            // they hang under an always-true condition on the primary key.
            Node base = null;
            for (Node child : node.children) {
                if (!"or".equals(child.op)) {
                    base = child;
                    break;
                }
            }
            QFilter result = base == null
                    ? new QFilter(entityType.getPrimaryKey().getName(), "is not null", null)
                    : toFilter(base);
            for (Node child : node.children) {
                if (child != base) {
                    result.and(toFilter(child));
                }
            }
            return result;
        }
        // OR: at most one member may be a group; it goes first, the single rows are OR-ed to it.
        Node base = node.children.get(0);
        for (Node child : node.children) {
            if (child.row == null) {
                if (base.row == null && base != child) {
                    throw new KDBizException("filter of " + entityType.getName()
                            + ": two bracketed groups joined by OR are not supported");
                }
                base = child;
            }
        }
        QFilter result = toFilter(base);
        for (Node child : node.children) {
            if (child != base) {
                SimpleFilterRow row = child.row;
                result.or(row.getFieldName(), compareType(row), value(row));
            }
        }
        return result;
    }

    private QFilter toLeaf(SimpleFilterRow row) {
        return new QFilter(row.getFieldName(), compareType(row), value(row));
    }

    private static String compareType(SimpleFilterRow row) {
        String cp = row.getCompareType();
        if (cp == null || cp.trim().isEmpty()) {
            throw new KDBizException("filter row on " + row.getFieldName() + " has no compare type");
        }
        return cp.trim().toLowerCase(Locale.ENGLISH);
    }

    private Object value(SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null || field.trim().isEmpty()) {
            throw new KDBizException("filter row without field");
        }
        String first = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        IDataEntityProperty prop = entityType.findProperty(first);
        if (prop == null) {
            throw new KDBizException("entity " + entityType.getName() + " has no field " + field);
        }
        String cp = compareType(row);
        if (cp.startsWith("is ")) {
            return null;
        }
        List<String> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
        // A dotted path reaches into a reference; its value stays text.
        Class<?> type = field.contains(".") ? String.class : prop.getPropertyType();
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> list = new ArrayList<>(values.size());
            for (String v : values) {
                list.add(convert(v, type));
            }
            return list;
        }
        if (values.isEmpty()) {
            throw new KDBizException("filter row on " + field + " has no value");
        }
        return convert(values.get(0), type);
    }

    private static Object convert(String value, Class<?> type) {
        if (value == null || type == null) {
            return value;
        }
        try {
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(value.trim());
            }
            if (type == Long.class || type == long.class) {
                return Long.valueOf(value.trim());
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(value.trim());
            }
            if (type == Boolean.class || type == boolean.class) {
                return Boolean.valueOf(value.trim()) || "1".equals(value.trim());
            }
            if (Date.class.isAssignableFrom(type)) {
                String pattern = value.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                return new SimpleDateFormat(pattern).parse(value.trim());
            }
        } catch (NumberFormatException | ParseException e) {
            throw new KDBizException("filter value " + value + " does not fit type " + type.getSimpleName());
        }
        return value;
    }

    /** A leaf (row) or an AND / OR group. */
    private static final class Node {
        private final SimpleFilterRow row;
        private final String op;
        private final List<Node> children = new ArrayList<>();

        Node(SimpleFilterRow row, String op) {
            this.row = row;
            this.op = op;
        }
    }

    /** expr := and ('or' and)* ; and := term ('and' term)* ; term := '(' expr ')' | row */
    private static final class TreeParser {
        private final List<Object> tokens;
        private int pos;

        TreeParser(List<Object> tokens) {
            this.tokens = tokens;
        }

        Node parse() {
            Node node = expr();
            if (pos != tokens.size()) {
                throw new KDBizException("filter brackets do not match");
            }
            return node;
        }

        private Node expr() {
            return group("or", this::andExpr);
        }

        private Node andExpr() {
            return group("and", this::term);
        }

        private Node group(String op, java.util.function.Supplier<Node> next) {
            Node first = next.get();
            if (!op.equals(peek())) {
                return first;
            }
            Node node = new Node(null, op);
            node.children.add(first);
            while (op.equals(peek())) {
                pos++;
                node.children.add(next.get());
            }
            return node;
        }

        private Node term() {
            Object token = pos < tokens.size() ? tokens.get(pos) : null;
            if ("(".equals(token)) {
                pos++;
                Node inner = expr();
                if (!")".equals(peek())) {
                    throw new KDBizException("filter brackets do not match");
                }
                pos++;
                return inner;
            }
            if (token instanceof SimpleFilterRow) {
                pos++;
                return new Node((SimpleFilterRow) token, null);
            }
            throw new KDBizException("filter brackets do not match");
        }

        private Object peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }
    }
}
