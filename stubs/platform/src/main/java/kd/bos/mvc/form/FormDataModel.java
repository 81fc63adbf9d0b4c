// Stand-in for the platform: the data model of a shown form; setting a changed value tells the plug-ins (propertyChanged).
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final String entity;
    private DynamicObject data;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String focusedEntry;

    public FormDataModel(FormView view, String entity) {
        this.view = view;
        this.entity = entity;
        this.data = BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** A new record, with the defaults of its number and check-box fields. */
    public void createNewData() {
        data = BusinessDataServiceHelper.newDynamicObject(entity);
        setDefaults(data);
        dataChanged = false;
    }

    private static void setDefaults(DynamicObject object) {
        for (DynamicProperty p : object.getDataEntityType().getProperties()) {
            Object initial = p instanceof IntegerProp ? (Object) 0 : p instanceof BigIntProp ? (Object) 0L
                    : p instanceof AmountProp ? BigDecimal.ZERO : p instanceof BooleanProp ? Boolean.FALSE : null;
            if (initial != null) {
                object.set(p.getName(), initial);
            }
        }
    }

    public void load(Object pk) {
        DynamicObject loaded = Store.get().loadById(entity, pk);
        if (loaded == null) {
            throw new IllegalArgumentException("no record " + pk + " of " + entity);
        }
        data = loaded;
        dataChanged = false;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? typed(name, data.get(name)) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return typed(name, data.get(name));
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? typed(name, rows.get(row).get(name)) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        Object v = stored(target.getDataEntityType(), name, value);
        target.set(name, v);
        dataChanged = true;
        view.record("value " + name + (entry == null ? "" : "[" + row + "]") + " = " + Values.describe(v));
        if (!Values.same(old, v)) {
            DynamicProperty p = target.getDataEntityType().getProperty(name);
            view.propertyChanged(new PropertyChangedArgs(p == null ? new DynamicProperty(name) : p,
                    new ChangeData[]{new ChangeData(Math.max(row, 0), old, v)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    /** Adds a row at the end, with the defaults of its number and check-box fields; the focused row stays where it was. */
    public int createNewEntryRow(String entry) {
        // In this stub no row-added event reaches the plug-ins, whereas the platform's model tells
        // them after it adds an entry row.
        setDefaults(getEntryEntity(entry).addNew());
        int row = getEntryRowCount(entry) - 1;
        dataChanged = true;
        return row;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
            view.record("entry " + entry + " row " + row + " deleted");
            view.afterDeleteEntry(new AfterDeleteEntryEventArgs(this, entry, new int[]{row}));
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry.toLowerCase(), 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
        focusedEntry = entry;
    }

    /** Copies the focused row of the focused entry (the form's first entry until a row is focused) below it, and focuses the copy. */
    public void copyFocusedEntryRow() {
        String entry = focusedEntry;
        for (DynamicProperty p : data.getDataEntityType().getProperties()) {
            if (entry == null && p instanceof EntryProp) {
                entry = p.getName();
            }
        }
        DynamicObject focused = entry == null ? null : getEntryRowEntity(entry, getEntryCurrentRowIndex(entry));
        if (focused == null) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
        focused.getValues().forEach((k, v) -> {
            if (!"id".equalsIgnoreCase(k)) {
                copy.set(k, v);
            }
        });
        int row = rows.indexOf(focused) + 1;
        rows.add(row, copy);
        setEntryCurrentRowIndex(entry, row);
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The entry that holds a field, or null for a head field. */
    public String entryOf(String name) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getProperty(name) != null || data.getValues().containsKey(name)) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private Object typed(String name, Object v) {
        DynamicProperty p = data.getDataEntityType().getProperty(name);
        if (p instanceof IntegerProp && v != null && !(v instanceof Integer)) {
            return Values.toDecimal(v).intValue();
        }
        return v;
    }

    /** A number given for a base-data field becomes the referenced record; a check box holds a Boolean. */
    private static Object stored(DynamicObjectType type, String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BooleanProp && value != null && !(value instanceof Boolean)) {
            return Values.toBoolean(value);
        }
        if (p instanceof AmountProp && value != null && !(value instanceof BigDecimal)) {
            return Values.toDecimal(value);
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return Store.get().loadById(((BasedataProp) p).getBaseEntityId(), value);
        }
        return value;
    }
}
