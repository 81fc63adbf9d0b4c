package kd.fi.cas.formplugin.duplicatecheck;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Choices of the duplicate-check rule's drop-downs, read from the metadata of a bill type.
 */
public class DuplicateSetPluginCommon {

    private static final String HEAD = "head";

    private DuplicateSetPluginCommon() {
    }

    /**
     * Key to caption. With getEntity the choices are the bill's head ("head", captioned with the bill's name)
     * and its entries; otherwise the fields of the given property class inside entity ("head" = the bill's
     * own fields). A blank bill type or an unknown entry gives no choices.
     */
    public static <T> Map<String, String> getComboValues(String billType, boolean getEntity, String entity, Class<T> propType) {
        Map<String, String> values = new LinkedHashMap<>();
        if (StringUtils.isBlank(billType)) {
            return values;
        }
        MainEntityType billEntity = EntityMetadataCache.getDataEntityType(billType);
        if (getEntity) {
            values.put(HEAD, billEntity.getDisplayName().getLocaleValue());
            for (DynamicProperty property : billEntity.getProperties()) {
                if (property instanceof EntryProp) {
                    values.put(property.getName(), property.getDisplayName());
                }
            }
            return values;
        }
        for (DynamicProperty property : propertiesOf(billEntity, entity)) {
            if (propType.isInstance(property)) {
                values.put(property.getName(), property.getDisplayName());
            }
        }
        return values;
    }

    private static List<DynamicProperty> propertiesOf(MainEntityType billEntity, String entity) {
        if (HEAD.equalsIgnoreCase(entity)) {
            return billEntity.getProperties();
        }
        if (StringUtils.isBlank(entity)) {
            return Collections.emptyList();
        }
        DynamicProperty entry = billEntity.getProperty(entity);
        if (!(entry instanceof EntryProp)) {
            return Collections.emptyList();
        }
        DynamicObjectType rowType = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
        return rowType.getProperties();
    }
}
