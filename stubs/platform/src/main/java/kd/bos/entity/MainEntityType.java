// Stand-in for the platform: the metadata of a main entity (a bill or base data).
package kd.bos.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Set<String> signedOperations = new HashSet<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The operation keys that the form's metadata sets to need the user's signature. */
    public Set<String> getSignedOperations() {
        return signedOperations;
    }
}
