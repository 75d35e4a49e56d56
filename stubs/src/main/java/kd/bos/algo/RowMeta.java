// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fields of a row, in order. Field names are matched without regard to case.
 */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes;

    public RowMeta(Field[] fields) {
        this.fields = fields;
        this.indexes = new HashMap<>(fields.length * 2);
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName().toLowerCase(Locale.ENGLISH), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer index = indexes.get(name.toLowerCase(Locale.ENGLISH));
        if (index != null) {
            return index;
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("Field " + name + " not found.");
        }
        return -1;
    }
}
