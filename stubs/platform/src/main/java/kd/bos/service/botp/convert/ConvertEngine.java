// Stand-in for the platform: pushes source bills to a target entity and records the bill links.
package kd.bos.service.botp.convert;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.stub.Metadata;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/**
 * One target bill per source bill. The field map is the system parameter "source->target" of app
 * "botp", else the push rule that the modules ship (target field to source field; "entrys": "entry" makes one target row per source row, and
 * "entrys.x": "entry.y" fills a row field from the source row, "entrys.x": "y" from the source
 * header); a value in single quotes, "entrys.x": "'v'", is the constant v. The rule "onePerRow": "entry"
 * makes one target bill per row of the source's entry instead, holding that row alone. Without a map, the fields of the same name are copied. The link from source
 * to target is recorded when the target is saved, under the id it is saved with.
 */
public class ConvertEngine {
    private static final String ONE_PER_ROW = "onePerRow";

    public ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        Map<String, String> map = fieldMap(source, target);
        ConvertOperationResult result = new ConvertOperationResult();
        for (Object row : args.getSelectedRows()) {
            Object pk = primaryKey(row);
            DynamicObject src = Store.get().loadById(source, pk);
            if (src == null) {
                result.getBillReports().add(new SourceBillReport(pk, false, "source bill " + pk + " not found"));
                continue;
            }
            String perRow = map == null ? null : map.get(ONE_PER_ROW);
            for (DynamicObject only : perRow == null ? Collections.<DynamicObject>singletonList(null) : src.getDynamicObjectCollection(perRow)) {
                DynamicObject dest = new DynamicObject(Store.get().type(target));
                if (map == null) {
                    copySameNamed(src, dest);
                } else {
                    copyMapped(src, dest, map, only);
                }
                dest.set("id", Store.get().nextId());
                Store.get().linkOnSave(dest, source, src.getPkValue());
                result.getTargets().add(dest);
            }
            result.getBillReports().add(new SourceBillReport(pk, true, ""));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> fieldMap(String source, String target) {
        Object v = Params.of("botp", 0L).get(source + "->" + target);
        v = v == null ? Metadata.pushRule(source, target) : v;
        if (!(v instanceof Map)) {
            return null;
        }
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ((Map<String, Object>) v).forEach((k, x) -> map.put(k, String.valueOf(x)));
        return map;
    }

    private static Object primaryKey(Object row) {
        if (row instanceof Number || row instanceof String) {
            return row;
        }
        try {
            Method m = row.getClass().getMethod("getPrimaryKeyValue");
            return m.invoke(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("selected row without primary key: " + row, e);
        }
    }

    private static void copySameNamed(DynamicObject src, DynamicObject dest) {
        DynamicObjectType type = dest.getDataEntityType();
        boolean known = !type.getProperties().isEmpty();
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            String key = e.getKey();
            if ("id".equalsIgnoreCase(key) || (known && type.getProperty(key) == null)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(key);
                for (DynamicObject srcRow : (DynamicObjectCollection) v) {
                    DynamicObject row = rows.addNew();
                    srcRow.getValues().forEach((k, x) -> {
                        if (!"id".equalsIgnoreCase(k)) {
                            row.set(k, x);
                        }
                    });
                }
            } else {
                dest.set(key, v);
            }
        }
    }

    /** Fills the mapped fields; with a row given (one target per row), the entry holding it gets that row alone. */
    private static void copyMapped(DynamicObject src, DynamicObject dest, Map<String, String> map, DynamicObject only) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey().indexOf('.') < 0 && !ONE_PER_ROW.equalsIgnoreCase(e.getKey())) {
                Object v = value(src, e.getValue());
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = dest.getDynamicObjectCollection(e.getKey());
                    for (DynamicObject srcRow : (DynamicObjectCollection) v) {
                        if (only != null && ((DynamicObjectCollection) v).contains(only) && srcRow != only) {
                            continue;
                        }
                        fillRow(src, srcRow, rows.addNew(), e.getKey(), e.getValue(), map);
                    }
                } else {
                    dest.set(e.getKey(), v);
                }
            }
        }
    }

    /** The source field's value, or the constant that a value in single quotes gives. */
    private static Object value(DynamicObject src, String from) {
        return from.length() > 1 && from.startsWith("'") && from.endsWith("'") ? from.substring(1, from.length() - 1) : src.get(from);
    }

    private static void fillRow(DynamicObject src, DynamicObject srcRow, DynamicObject row, String entry, String srcEntry, Map<String, String> map) {
        String prefix = entry + ".";
        String srcPrefix = srcEntry + ".";
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey().toLowerCase().startsWith(prefix.toLowerCase())) {
                String from = e.getValue();
                Object v = from.toLowerCase().startsWith(srcPrefix.toLowerCase()) ? srcRow.get(from.substring(srcPrefix.length())) : value(src, from);
                row.set(e.getKey().substring(prefix.length()), v);
            }
        }
    }
}
