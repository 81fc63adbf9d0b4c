// Stand-in for the platform: reads a scenario's declarations, records, parameters and values into the stand-in.
package kd.bos.host;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Metadata;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class Scenario {
    /** "@M-1/5": day 5 of the month one before the current one; "@D-2": two days before today. */
    private static final Pattern MONTH_DAY = Pattern.compile("@M([+-]\\d+)/(\\d+)");
    private static final Pattern DAY = Pattern.compile("@D([+-]\\d+)");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    /** Entity declarations, added to the metadata that the modules ship (kd.bos.stub.Metadata). */
    public void declare(JSONObject entities) {
        if (entities == null) {
            return;
        }
        for (String entity : entities.keySet()) {
            Metadata.declare(Store.get().type(entity), entities.getJSONObject(entity));
        }
    }

    /** Records per entity number; an object with "entity" and "id" is a reference, an array an entry. */
    public void seed(JSONObject data) {
        if (data == null) {
            return;
        }
        List<DynamicObject> all = new ArrayList<>();
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject record = toObject(Store.get().type(entity), rows.getJSONObject(i));
                Store.get().seenId(Store.toId(record.getPkValue()));
                all.add(record);
            }
        }
        for (DynamicObject record : all) {
            Store.get().records(record.getDataEntityType().getName()).put(Store.toId(record.getPkValue()), record);
            for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
                Store.get().learn(record.getDataEntityType(), e.getKey(), e.getValue());
            }
        }
    }

    private DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONArray) {
                DynamicObjectType itemType = Store.itemType(type, key);
                if (itemType == null) {
                    itemType = new DynamicObjectType(key);
                    type.addProperty(new EntryProp(key, itemType));
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, o);
                for (Object row : (JSONArray) v) {
                    rows.add(toObject(itemType, (JSONObject) row));
                }
                o.set(key, rows);
            } else {
                o.set(key, value(v));
            }
        }
        return o;
    }

    /** A scalar or reference value of the scenario. */
    public Object value(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("locale")) {
            // a multi-language text as stored
            return new OrmLocaleValue(((JSONObject) v).getString("locale"));
        }
        if (v instanceof JSONObject && !((JSONObject) v).containsKey("entity")) {
            // a map value (a parameter that is a map, e.g. a push's field map)
            return v;
        }
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            DynamicObject thin = new DynamicObject(Store.get().type(ref.getString("entity")));
            thin.set("id", ref.getLong("id"));
            return thin;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String) {
            return text((String) v);
        }
        return v;
    }

    private static Object text(String s) {
        Matcher m = MONTH_DAY.matcher(s);
        if (m.matches()) {
            Calendar c = today();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, Integer.parseInt(m.group(1)));
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)));
            return c.getTime();
        }
        m = DAY.matcher(s);
        if (m.matches()) {
            Calendar c = today();
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
            return c.getTime();
        }
        return DATE.matcher(s).matches() ? Values.toDate(s) : s;
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** System parameters: {"app": {"orgId": {"key": value}}}; org 0 holds what every org takes. */
    public void params(JSONObject params) {
        if (params == null) {
            return;
        }
        for (String app : params.keySet()) {
            JSONObject byOrg = params.getJSONObject(app);
            for (String org : byOrg.keySet()) {
                JSONObject values = byOrg.getJSONObject(org);
                values.forEach((k, v) -> Params.put(app, Long.parseLong(org), k, value(v)));
            }
        }
    }

    /** A type's class: itself, or the raw type of a parameterised one. */
    private static Class<?> raw(Type type) {
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
    }

    /** Converts a scenario argument to a method parameter's type. */
    public Object convert(Object v, Class<?> type, Type generic) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("entity") && DynamicObject.class.isAssignableFrom(type)) {
            JSONObject ref = (JSONObject) v;
            return Store.get().loadById(ref.getString("entity"), ref.get("id"));
        }
        if (v instanceof JSONObject && Object.class == type && ((JSONObject) v).containsKey("entity")) {
            return convert(v, DynamicObject.class, DynamicObject.class);
        }
        if (v instanceof JSONObject && DynamicObject.class.isAssignableFrom(type)) {
            // a record built of these fields (a row of a multi-select field, say), its references loaded
            DynamicObject built = new DynamicObject(new DynamicObjectType("row"));
            ((JSONObject) v).forEach((key, x) -> built.set(key, convert(x, x instanceof JSONObject ? DynamicObject.class : Object.class, Object.class)));
            return built;
        }
        if (v == null) {
            return type == long.class ? 0L : type == int.class ? 0 : type == boolean.class ? false : null;
        }
        if (type == long.class || type == Long.class) {
            return Values.toDecimal(v).longValue();
        }
        if (type == int.class || type == Integer.class) {
            return Values.toDecimal(v).intValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return Values.toBoolean(v);
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(v);
        }
        if (type == String.class) {
            return String.valueOf(v);
        }
        if (type == Class.class) {
            try {
                return Class.forName(String.valueOf(v));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type.isEnum()) {
            return Enum.valueOf(type.asSubclass(Enum.class), String.valueOf(v));
        }
        if (type == Date.class) {
            Object d = value(v);
            return d instanceof Date ? d : Values.toDate(d);
        }
        if (v instanceof JSONArray && Collection.class.isAssignableFrom(type)) {
            Type item = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
            if (DynamicObjectCollection.class.isAssignableFrom(type)) {
                item = DynamicObject.class;
            }
            Collection<Object> out = Set.class.isAssignableFrom(type) ? new HashSet<>()
                    : DynamicObjectCollection.class.isAssignableFrom(type) ? (Collection) new DynamicObjectCollection() : new ArrayList<>();
            for (Object x : (JSONArray) v) {
                out.add(item instanceof Class || item instanceof ParameterizedType ? convert(x, raw(item), item) : value(x));
            }
            return out;
        }
        if (v instanceof JSONObject && Map.class.isAssignableFrom(type) && generic instanceof ParameterizedType) {
            // keys and values converted to the map's type arguments
            Type[] kv = ((ParameterizedType) generic).getActualTypeArguments();
            Map<Object, Object> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                out.put(convert(e.getKey(), raw(kv[0]), kv[0]), convert(e.getValue(), raw(kv[1]), kv[1]));
            }
            return out;
        }
        if (v instanceof JSONObject && type.getName().startsWith("kd.fi.cas.")) {
            return ((JSONObject) v).toJavaObject(type);
        }
        if (v instanceof JSONArray && type.isArray()) {
            JSONArray array = (JSONArray) v;
            Object out = java.lang.reflect.Array.newInstance(type.getComponentType(), array.size());
            for (int i = 0; i < array.size(); i++) {
                java.lang.reflect.Array.set(out, i, convert(array.get(i), type.getComponentType(), type.getComponentType()));
            }
            return out;
        }
        if (type == Class.class) {
            try {
                return Class.forName(String.valueOf(v));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value(v);
    }
}
