// Stand-in for the platform: the data of a form (its record, entry rows, the data-changed flag).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int createNewEntryRow(String entry);

    void deleteEntryRow(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
