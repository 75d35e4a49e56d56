// Stand-in of the platform: only what the balance module calls.
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.ItemTyped;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * One SELECT over an entity: property paths (references, entries, {@code parenttask.bal.id})
 * become joined columns, filters become conditions with bound values.
 */
final class EntitySql {

    /** A resolved path: its SQL column and the property whose value it holds. */
    static final class Column {
        final String sql;
        final DynamicProperty property;

        Column(String sql, DynamicProperty property) {
            this.sql = sql;
            this.property = property;
        }
    }

    /** A select item: the column and the name it is given. */
    static final class Item {
        final Column column;
        final String alias;

        Item(Column column, String alias) {
            this.column = column;
            this.alias = alias;
        }
    }

    private final MainEntityType root;
    private final ORMHint hint;
    private final Map<String, String> joined = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    EntitySql(MainEntityType root, ORMHint hint) {
        if (root.getAlias() == null) {
            throw new IllegalArgumentException("Entity " + root.getName() + " has no table");
        }
        this.root = root;
        this.hint = hint == null ? new ORMHint() : hint;
    }

    /** The column of a property path. */
    Column column(String path) {
        DynamicObjectType type = root;
        String alias = "T0";
        String[] parts = path.trim().split("\\.");
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            DynamicProperty property = type.getProperty(parts[i]);
            if (property == null) {
                throw new IllegalArgumentException("Entity " + root.getName() + " has no property " + path);
            }
            String here = prefix.isEmpty() ? property.getName() : prefix + "." + property.getName();
            boolean last = i == parts.length - 1;
            if (property instanceof ItemTyped && !last) {
                DynamicObjectType itemType = ((ItemTyped) property).getItemType();
                alias = join(here, itemType.getAlias(), "FPARENTID", alias + ".FID");
                type = itemType;
            } else if (property instanceof BasedataProp && !last) {
                DynamicObjectType refType = (DynamicObjectType) ((BasedataProp) property).getComplexType();
                String refColumn = alias + "." + property.getAlias();
                if (i == parts.length - 2 && refType.getPrimaryKey().getName().equalsIgnoreCase(parts[i + 1])) {
                    return new Column(refColumn, (DynamicProperty) refType.getPrimaryKey());
                }
                alias = join(here, refType.getAlias(), "FID", refColumn);
                type = refType;
            } else if (last && property.isDbProperty() && !(property instanceof ItemTyped)) {
                return new Column(alias + "." + property.getAlias(), property);
            } else {
                throw new IllegalArgumentException("Property path " + path + " of " + root.getName()
                        + " has no column");
            }
            prefix = here;
        }
        throw new IllegalArgumentException("Property path " + path + " of " + root.getName() + " has no column");
    }

    private String join(String path, String table, String column, String onColumn) {
        String alias = joined.get(path);
        if (alias == null) {
            alias = "T" + (joined.size() + 1);
            joined.put(path, alias);
            String kind = hint.getJoinHint(path) == ORMHint.JoinHint.INNER ? " INNER JOIN " : " LEFT JOIN ";
            joins.append(kind).append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(column).append(" = ").append(onColumn);
        }
        return alias;
    }

    /** The select items of a list such as {@code id, bal.id, entry.qty as qty}. */
    List<Item> items(String selectFields) {
        List<Item> items = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length == 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0];
            if (words.length > 3 || words.length == 3 && !"as".equalsIgnoreCase(words[1])) {
                throw new IllegalArgumentException("Unsupported select item: " + field);
            }
            items.add(new Item(column(words[0]), alias));
        }
        return items;
    }

    /** The WHERE condition of the filters (all must hold), or null. */
    String where(QFilter[] filters) {
        if (filters == null) {
            return null;
        }
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                conditions.add("(" + filter(filter) + ")");
            }
        }
        return conditions.isEmpty() ? null : String.join(" AND ", conditions);
    }

    private String filter(QFilter filter) {
        String sql = condition(filter);
        for (QFilter.Nest nest : filter.getNests()) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + filter(nest.getFilter()) + ")";
        }
        return sql;
    }

    private String condition(QFilter filter) {
        String cp = filter.getCP().trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        Column column = column(filter.getProperty());
        Object value = filter.getValue();
        if (filter.isExpressValue()) {
            return column.sql + " " + cp + " " + value;
        }
        switch (cp) {
            case "is null":
                return column.sql + " IS NULL";
            case "is not null":
                return column.sql + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> values = toList(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder in = new StringBuilder(column.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    in.append(i == 0 ? "?" : ", ?");
                    params.add(dbValue(column.property, values.get(i)));
                }
                return in.append(')').toString();
            case "=":
            case "!=":
            case "<>":
            case "<":
            case "<=":
            case ">":
            case ">=":
                if (value == null) {
                    return "=".equals(cp) ? column.sql + " IS NULL"
                            : "<".equals(cp) || ">".equals(cp) || "<=".equals(cp) || ">=".equals(cp) ? "1 = 0"
                                    : column.sql + " IS NOT NULL";
                }
                params.add(dbValue(column.property, value));
                return column.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            case "like":
            case "not like":
                params.add(dbValue(column.property, value));
                return column.sql + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "ftlike":
                params.add("%" + value + "%");
                return column.sql + " LIKE ?";
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + filter.getCP());
        }
    }

    private static List<Object> toList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    /** The value as the column holds it: keys of references, '1'/'0', timestamps, texts. */
    static Object dbValue(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        Class<?> type = property == null ? null : property.getPropertyType();
        if (value == null) {
            // Numbers and booleans are never empty, as in a new data entity.
            return type == long.class || type == int.class ? (Object) 0 : type == boolean.class ? "0"
                    : type == BigDecimal.class ? BigDecimal.ZERO : null;
        }
        if (property instanceof BasedataProp) {
            DynamicObjectType refType = (DynamicObjectType) ((BasedataProp) property).getComplexType();
            type = refType.getPrimaryKey().getPropertyType();
        }
        if (type == String.class && value instanceof Number) {
            return value.toString();
        }
        return value;
    }

    /** SELECT items FROM the entity with its joins, WHERE, ORDER BY and the first top rows (top &lt;= 0: all). */
    SqlBuilder select(List<Item> items, boolean distinct, QFilter[] filters, String orderBys, int top) {
        StringBuilder cols = new StringBuilder();
        for (Item item : items) {
            cols.append(cols.length() == 0 ? "" : ", ").append(item.column.sql).append(" AS \"")
                    .append(item.alias).append('"');
        }
        return select(cols.toString(), distinct, filters, orderBys, top);
    }

    SqlBuilder select(String cols, boolean distinct, QFilter[] filters, String orderBys, int top) {
        // Conditions and order first: they add the joins they need.
        String where = where(filters);
        String order = orderBy(orderBys);
        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "").append(cols)
                .append(" FROM ").append(root.getAlias()).append(" T0").append(joins);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        return new SqlBuilder().append(sql.toString(), params.toArray());
    }

    private String orderBy(String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return null;
        }
        List<String> orders = new ArrayList<>();
        for (String order : orderBys.split(",")) {
            String[] words = order.trim().split("\\s+");
            String direction = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : " ASC";
            orders.add(column(words[0]).sql + direction);
        }
        return String.join(", ", orders);
    }
}
