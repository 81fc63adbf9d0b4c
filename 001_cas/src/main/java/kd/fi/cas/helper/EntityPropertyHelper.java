package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * The property names of an entity and of its entries, from the entity's metadata.
 */
public class EntityPropertyHelper {

    private EntityPropertyHelper() {
    }

    /**
     * The header properties (entries left out).
     */
    public static Collection<String> getPropertys(String entity) {
        return names(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * The properties of the entry's rows; none when the entity has no such entry.
     */
    public static Collection<String> getEntryPropertys(String entity, String entryKey) {
        DynamicProperty entry = EntityMetadataCache.getDataEntityType(entity).getProperty(entryKey);
        if (!(entry instanceof DynamicCollectionProperty)) {
            return new ArrayList<>();
        }
        return names(((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType());
    }

    private static List<String> names(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty)) {
                names.add(prop.getName());
            }
        }
        return names;
    }
}
