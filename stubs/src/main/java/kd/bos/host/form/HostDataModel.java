// Stand-in of the platform: only what the balance module calls.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data model of an open form: one data entity of the form's entity with its entries. A value
 * set outside init mode marks the data changed and fires propertyChanged on the page's plugins when
 * it differs from the old one.
 */
class HostDataModel implements IDataModel {

    private final FormHost host;
    private final MainEntityType type;
    private DynamicObject data;
    private final boolean created;
    private int initDepth;
    private boolean dataChanged;
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    HostDataModel(FormHost host, MainEntityType type, DynamicObject data, boolean created) {
        this.host = host;
        this.type = type;
        this.data = data;
        this.created = created;
    }

    boolean isNew() {
        return created;
    }

    void reload(DynamicObject loaded) {
        this.data = loaded;
    }

    void clearChanges() {
        dataChanged = false;
        changedKeys.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored in this stub, so the whole entity always comes back with its
        // entries. The platform's model loads entry rows held back for lazy loading when the flag
        // is true.
        return data;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : rows(entry).get(row).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : rows(entry).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty prop = type.findProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + key);
        }
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : rows(entry).get(rowIndex);
        Object old = target.get(key);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
                && !FormHost.isBlankPk(value)) {
            // a reference set by its primary key shows the referenced record
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
        }
        target.set(key, value);
        if (same(old, target.get(key)) || initDepth > 0) {
            return;
        }
        markChanged(key);
        PropertyChangedArgs e = new PropertyChangedArgs(this, prop,
                new ChangeData[] {new ChangeData(entry == null ? -1 : rowIndex)});
        host.fire(p -> p.propertyChanged(e));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int rowIndex) {
        BasedataProp prop = (BasedataProp) type.findProperty(key);
        DynamicObject found = number == null ? null : QueryServiceHelper.queryOne(prop.getBaseEntityId(), "id",
                new QFilter[] {new QFilter("number", "=", number)});
        setValue(key, found == null ? null : found.get("id"), rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(Math.max(row, 0), size - 1);
    }

    void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        markChanged(entryKey);
        return indexes;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        markChanged(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            markChanged(entryKey);
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changedKeys.clear();
        }
    }

    /** The captions of the fields and entries changed since the data was last unchanged. */
    @Override
    public String getChangeDesc() {
        List<String> names = new ArrayList<>();
        for (String key : changedKeys) {
            IDataEntityProperty prop = type.findProperty(key);
            String name = prop == null || prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue();
            names.add(name == null || name.isEmpty() ? key : name);
        }
        return String.join(", ", names);
    }

    private void markChanged(String key) {
        if (initDepth > 0) {
            return;
        }
        dataChanged = true;
        changedKeys.add(key);
    }

    private DynamicObjectCollection rows(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** The entry holding the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperty(key) != null) {
                return prop.getName();
            }
        }
        return null;
    }
}
