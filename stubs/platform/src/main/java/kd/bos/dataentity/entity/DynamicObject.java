// Stand-in for the platform: a data entity holding values by property name (case-insensitive).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    /** The values that were set, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A name that the type does not define, and that is not reachable by a dot path or an _id
     * suffix, gives null here; the platform throws for a property that the entity type lacks.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            return null;
        }
        if (name.toLowerCase().endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return null;
    }

    /**
     * A reference property set with an id holds the referenced record (as the platform's basedata fields do);
     * an amount property set with a number holds it as a BigDecimal.
     */
    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop instanceof AmountProp && value instanceof Number && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        }
        if (prop instanceof BasedataProp && value instanceof Number && ((Number) value).longValue() != 0L) {
            String base = ((BasedataProp) prop).getBaseEntityId();
            DynamicObject ref = Store.get().loadById(base, value);
            if (ref == null) {
                ref = new DynamicObject(Store.get().type(base));
                ref.set("id", ((Number) value).longValue());
            }
            value = ref;
        }
        // Any name is stored here, even one the type does not define, whereas the platform rejects
        // setting an undefined property.
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? "" : Values.toText(v);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public long getLong(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * The referenced object at this position of the type's properties; a multi-select row's
     * positions are its own id (0), fbasedataid (1) and fbasedataid_id (2).
     */
    public DynamicObject getDynamicObject(int index) {
        if (values.containsKey("fbasedataid")) {
            return index == 1 ? getDynamicObject("fbasedataid") : null;
        }
        return index < type.getProperties().size() ? getDynamicObject(type.getProperties().get(index).getName()) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType itemType = Store.itemType(type, name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType == null ? new DynamicObjectType(name) : itemType, this);
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : Values.toText(v));
    }

    @Override
    public String toString() {
        return Values.describe(this);
    }
}
