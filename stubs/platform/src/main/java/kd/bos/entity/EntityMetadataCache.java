// Stand-in for the platform: metadata of entities by number, kept by the stand-in's store.
package kd.bos.entity;

import kd.bos.stub.Store;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }
}
