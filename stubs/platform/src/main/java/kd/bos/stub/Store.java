// Stand-in for the platform: the one in-memory store of entity records by number and id.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * The platform keeps records in its database, but here every record lives in this process's
 * memory. reset() replaces the whole store, so nothing carries over from one scenario to the next.
 */
public final class Store {
    private static final int MAX_DEPTH = 4;
    private static Store instance = new Store();

    private final Map<String, MainEntityType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, Map<Long, DynamicObject>> records = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * The platform's ID generator hands out large long ids, but here they are counted upward from
     * 1,000,000 in memory. seenId keeps the counter above any id already used, so saving a record
     * that has id 1,000,005 makes the next new id 1,000,006.
     */
    private final AtomicLong ids = new AtomicLong(1_000_000L);
    /** Pushed target bills not saved yet, with their source entity and id: the link is recorded when one is saved. */
    private final Map<DynamicObject, Object[]> pendingLinks = new java.util.IdentityHashMap<>();

    public static Store get() {
        return instance;
    }

    /** Starts an empty store (a new scenario or test). */
    public static void reset() {
        instance = new Store();
    }

    /** The entity's type; a new one gets the metadata that the modules ship. */
    public synchronized MainEntityType type(String entity) {
        MainEntityType type = types.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            types.put(entity, type);
            Metadata.apply(type);
        }
        return type;
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public void seenId(long id) {
        ids.accumulateAndGet(id, Math::max);
    }

    public synchronized Map<Long, DynamicObject> records(String entity) {
        return records.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(records.keySet());
    }

    public synchronized boolean has(String entity, Object id) {
        Long key = toId(id);
        return key != null && records.containsKey(entity) && records.get(entity).containsKey(key);
    }

    /** Copies of the records of an entity that pass every filter, in the order asked. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : records(entity).values()) {
            DynamicObject copy = copyOut(stored, 0);
            copy.getDataEntityState().setFromDatabase(true);
            if (QFilter.testAll(filters, copy)) {
                out.add(copy);
            }
        }
        sort(out, orderBy);
        return out;
    }

    public synchronized DynamicObject loadById(String entity, Object id) {
        Long key = toId(id);
        DynamicObject stored = key == null ? null : records(entity).get(key);
        DynamicObject copy = stored == null ? null : copyOut(stored, 0);
        if (copy != null) {
            copy.getDataEntityState().setFromDatabase(true);
        }
        return copy;
    }

    /** Stores the objects (merging into a stored record the properties that were set) and gives ids. */
    public synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            String entity = object.getDataEntityType().getName();
            Long id = toId(object.getPkValue());
            if (id == null || id == 0L) {
                id = nextId();
                object.set("id", id);
            } else {
                seenId(id);
            }
            assignRowIds(object);
            object.getDataEntityState().setFromDatabase(true);
            DynamicObject normal = copyIn(object);
            Map<Long, DynamicObject> table = records(entity);
            DynamicObject old = table.get(id);
            if (old == null) {
                table.put(id, normal);
            } else {
                old.getValues().putAll(normal.getValues());
            }
            Object[] source = pendingLinks.remove(object);
            if (source != null) {
                Links.add((String) source[0], source[1], entity, id);
            }
        }
    }

    /** Records the link from the source bill when the pushed target is saved. */
    public synchronized void linkOnSave(DynamicObject target, String sourceEntity, Object sourceId) {
        pendingLinks.put(target, new Object[] {sourceEntity, sourceId});
    }

    public synchronized int delete(String entity, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            Long id = toId(pk);
            if (id != null && records(entity).remove(id) != null) {
                n++;
            }
        }
        return n;
    }

    /** A copy of all records, to put back when a transaction fails. */
    public synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Map<Long, DynamicObject>> e : records.entrySet()) {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            e.getValue().forEach((k, v) -> table.put(k, copyOwned(v, 0, false)));
            copy.put(e.getKey(), table);
        }
        return copy;
    }

    /** A copy of a stored record, in the stored form. */
    public synchronized DynamicObject copyStored(DynamicObject stored) {
        return copyOwned(stored, 0, false);
    }

    /** The entity types known (declared, seeded or stored). */
    public synchronized List<MainEntityType> types() {
        return new ArrayList<>(types.values());
    }

    public synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        records = snapshot;
    }

    private void assignRowIds(DynamicObject object) {
        for (Object v : object.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Long rowId = toId(row.getPkValue());
                    if (rowId == null || rowId == 0L) {
                        row.set("id", nextId());
                    } else {
                        seenId(rowId);
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    /** The stored form: references to stored records become a thin reference (type and id). */
    private DynamicObject copyIn(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicObject normal = new DynamicObject(type);
        for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            DynamicProperty prop = type.getProperty(key);
            if (!(v instanceof DynamicObject) && prop instanceof BasedataProp && v != null && !(v instanceof DynamicObjectCollection)) {
                v = Values.toDecimal(v) == null || Values.toDecimal(v).signum() == 0 ? null : thinRef(((BasedataProp) prop).getBaseEntityId(), v);
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refType = ref.getDataEntityType().getName();
                v = refType != null && has(refType, ref.getPkValue()) ? thinRef(refType, ref.getPkValue()) : copyIn(ref);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), normal);
                for (DynamicObject row : rows) {
                    copy.add(copyIn(row));
                }
                v = copy;
            }
            learn(type, key, v);
            normal.getValues().put(key, v);
        }
        return normal;
    }

    private DynamicObject thinRef(String entity, Object id) {
        DynamicObject ref = new DynamicObject(type(entity));
        ref.set("id", toId(id));
        return ref;
    }

    /** A loaded copy: references to stored records are resolved to copies of those records. */
    private DynamicObject copyOut(DynamicObject stored, int depth) {
        return copyOwned(stored, depth, true);
    }

    private DynamicObject copyOwned(DynamicObject source, int depth, boolean resolve) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = resolve ? resolveRef((DynamicObject) v, depth + 1) : copyOwned((DynamicObject) v, depth, false);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copyOwned(row, depth, resolve));
                }
                v = rowsCopy;
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }

    private DynamicObject resolveRef(DynamicObject ref, int depth) {
        String entity = ref.getDataEntityType().getName();
        Long id = toId(ref.getPkValue());
        if (entity != null && id != null && records.containsKey(entity) && records.get(entity).containsKey(id)) {
            if (depth > MAX_DEPTH) {
                return thinRef(entity, id);
            }
            return copyOwned(records.get(entity).get(id), depth, true);
        }
        return copyOwned(ref, depth, depth <= MAX_DEPTH);
    }

    /** Adds the property kind that a stored value shows, unless the property is declared. */
    public void learn(DynamicObjectType type, String key, Object v) {
        if (type.getProperty(key) != null || v == null) {
            return;
        }
        if (v instanceof DynamicObject) {
            type.addProperty(new BasedataProp(key, ((DynamicObject) v).getDataEntityType().getName()));
        } else if (v instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) v).getDynamicObjectType();
            type.addProperty(new EntryProp(key, itemType));
        } else if (v instanceof BigDecimal) {
            type.addProperty(new AmountProp(key));
        } else if (v instanceof Date) {
            type.addProperty(new DateProp(key));
        } else if (v instanceof Boolean) {
            type.addProperty(new BooleanProp(key));
        } else if (v instanceof Long || v instanceof Integer) {
            type.addProperty(new BigIntProp(key));
        } else if (v instanceof String) {
            type.addProperty(new TextProp(key));
        }
    }

    /** The row type of an entry property, when the entity declares or has one. */
    public static DynamicObjectType itemType(DynamicObjectType type, String entry) {
        DynamicProperty prop = type.getProperty(entry);
        return prop instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType() : null;
    }

    public static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        BigDecimal d = Values.toDecimal(pk);
        return d == null ? null : d.longValue();
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    public static List<String> fields(String selectFields) {
        List<String> out = new ArrayList<>();
        if (selectFields != null) {
            Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(out::add);
        }
        return out;
    }
}
