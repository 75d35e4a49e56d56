// Stand-in of the platform: only what the balance module calls.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Turns the data set a report's data plugin returned into the rows of the report's grid: one data
 * entity per row with a property per field (field names as the data set has them).
 */
final class ReportRows {

    private ReportRows() {
    }

    static List<DynamicObject> toRows(String formId, DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType(formId + "_rows");
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field field : fields) {
            type.registerProperty(new DynamicSimpleProperty(field.getName(), null));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Row row : dataSet) {
            DynamicObject item = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                item.set(fields[i].getName(), row.get(i));
            }
            rows.add(item);
        }
        return rows;
    }
}
