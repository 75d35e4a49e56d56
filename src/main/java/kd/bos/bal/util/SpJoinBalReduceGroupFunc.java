/*
 * Left-joins flow rows to a balance entity on the keycol string column and appends the entity's
 * chosen columns after each flow row's fields. reduce buffers rows and their distinct keys. Once
 * more than 10,000 rows are held, it runs one query filtered on those keys, widens the buffered
 * rows and emits them, and it flushes the remainder at the end. The result layout is built lazily
 * from entity metadata, with flow fields first and the balance columns after them in the order
 * parseVals uses.
 */
package kd.bos.bal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流水数据与余额表按 keycol 做 left join
 */
class SpJoinBalReduceGroupFunc extends ReduceGroupFunctionWithCollector {

    private static final int INIT_SIZE = 512;
    private static final long serialVersionUID = -6479211224196996634L;
    private RowMeta spRowMeta;
    private RowMeta rowMeta;
    private String balEntity;
    private List<String> balCols;
    private int keyColIdx = -1;
    private int newLen;
    private String balColStr;

    public SpJoinBalReduceGroupFunc(RowMeta spRowMeta,
                                    String balEntity,
                                    Set<String> balCols) {
        super();
        this.balEntity = balEntity;
        // The set is copied into a list once, so buildRowMeta, the select string and parseVals all
        // use the same column order.
        this.balCols = new ArrayList<>(balCols);
        this.spRowMeta = spRowMeta;
        keyColIdx = spRowMeta.getFieldIndex("keycol");
        // Width of every output row: all flow fields plus one slot per balance column.
        newLen = spRowMeta.getFieldCount() + balCols.size();
    }

    private RowMeta buildRowMeta(RowMeta spRowMeta) {
        Field[] spFields = spRowMeta.getFields();
        String[] fieldNames = new String[spFields.length + balCols.size()];
        DataType[] dataTypes = new DataType[fieldNames.length];
        int i = 0;
        for (Field spField : spFields) {
            fieldNames[i] = spField.getName();
            dataTypes[i] = spField.getDataType();
            i++;
        }
        MainEntityType balMeta = MetadataServiceHelper.getDataEntityType(balEntity);
        IDataEntityProperty pro = null;
        for (String balCol : balCols) {
            Object o = balMeta.findProperty(balCol);
            // A reference property holds the referenced entity's key, so the type comes from its
            // primary key property.
            if (o instanceof IComplexProperty) {
                o = ((IComplexProperty)o).getComplexType().getPrimaryKey();
            }
            fieldNames[i] = balCol;
            dataTypes[i] = DataSetDataType.getDataType(((IDataEntityProperty)o).getPropertyType());
            i++;
        }
        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta meta;
        // Built on first use through the metadata service and then cached.
        if (rowMeta == null) {
            meta = buildRowMeta(spRowMeta);
            this.rowMeta = meta;
        } else {
            meta = this.rowMeta;
        }
        return meta;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector ct) {
        List<Object[]> vals = new ArrayList<>(INIT_SIZE);
        Set<String> keycols = new HashSet<>(INIT_SIZE);
        Object[] val = null;
        while (rows.hasNext()) {
            val = RowUtil.toArray(rows.next());
            vals.add(val);
            keycols.add((String)val[keyColIdx]);
            // Flushing at 10,001 rows limits both memory and the size of the in filter, and
            // clearing the buffers starts the next batch fresh.
            if (vals.size() > 10_000) {
                leftJoinData(vals, keycols);
                for (Object[] newVal : vals) {
                    ct.collect(newVal);
                }
                vals.clear();
                keycols.clear();
            }
        }
        if (!vals.isEmpty()) {
            leftJoinData(vals, keycols);
            for (Object[] newVal : vals) {
                ct.collect(newVal);
            }
        }
    }

    private String buildSelectBalCols() {
        if (balColStr == null) {
            // Cached after the first call; keycol is always selected so that result rows can be
            // mapped back by key.
            this.balColStr = String.join(",", balCols) + ",keycol";
            return balColStr;
        }else {
            return balColStr;
        }
    }

    private Object[] parseVals(Row row) {
        Object[] val = new Object[balCols.size()];
        int i = 0;
        for (String col : balCols) {
            val[i++] = row.get(col);
        }
        return val;
    }

    private void leftJoinData(List<Object[]> vals,Set<String> keycols) {
        QFilter fs = new QFilter("keycol", "in", keycols);
        Map<String,Object[]> valMap = new HashMap<>(INIT_SIZE);
        try (DataSet data = QueryServiceHelper.queryDataSet("joinData", balEntity, buildSelectBalCols(), fs.toArray(), null)) {
            for (Row row : data) {
                // When several entity rows share a keycol, the last one read wins.
                valMap.put(row.getString("keycol"), parseVals(row));
            }
        }

        Object[] newVal = null;
        Object[] val = null;
        Object[] appendVal = null;
        int len = vals.size();
        for (int i = 0; i < len; i++) {
            val = vals.get(i);
            // Flow values fill the start of a wider array, and the balance slots stay null when no
            // key matches, which gives the left-join result. The new array replaces the original
            // in the caller's list, which the caller then emits.
            newVal = new Object[newLen];
            System.arraycopy(val, 0, newVal, 0, val.length);
            appendVal = valMap.get(val[keyColIdx]);
            if (appendVal != null) {
                System.arraycopy(appendVal, 0, newVal, val.length, appendVal.length);
            }
            vals.set(i, newVal);
        }
    }

}
