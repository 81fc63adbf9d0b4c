// Stand-in for the platform: flat query rows named by the selected field text or its alias.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.get().load(entityName, filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        List<String[]> columns = new ArrayList<>();
        for (String field : Store.fields(selectFields)) {
            String[] words = field.split("\\s+");
            columns.add(new String[]{words[0], words[words.length - 1]});
        }
        for (DynamicObject record : Store.get().load(entityName, null, null)) {
            String entry = entryOf(record, columns);
            if (entry == null) {
                if (QFilter.testAll(filters, record)) {
                    rows.add(flat(rowType, record, columns, null, null));
                }
                continue;
            }
            DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObjectCollection single = new DynamicObjectCollection(entryRows.getDynamicObjectType(), record);
                single.add(entryRow);
                record.getValues().put(entry, single);
                if (QFilter.testAll(filters, record)) {
                    rows.add(flat(rowType, record, columns, entry, entryRow));
                }
            }
            record.getValues().put(entry, entryRows);
        }
        Store.sort(rows, orderBys);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(row);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String entryOf(DynamicObject record, List<String[]> columns) {
        for (String[] c : columns) {
            int dot = c[0].indexOf('.');
            if (dot > 0 && record.get(c[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return c[0].substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flat(DynamicObjectType rowType, DynamicObject record, List<String[]> columns, String entry, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] c : columns) {
            String path = c[0];
            Object v;
            if (entry != null && path.regionMatches(true, 0, entry + ".", 0, entry.length() + 1)) {
                v = entryRow.get(path.substring(entry.length() + 1));
            } else {
                v = record.get(path);
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            row.set(c[1], v);
        }
        return row;
    }
}
