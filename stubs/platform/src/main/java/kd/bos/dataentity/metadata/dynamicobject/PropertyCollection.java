// Stand-in for the platform: the properties of an entity type, also found by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

public class PropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
