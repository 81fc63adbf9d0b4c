// Stand-in for the platform: the type of a dynamic object (name, display name, table alias, properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String displayName;
    private String alias;
    private final Map<String, DynamicProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias == null ? "t_" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The properties come back as a new list sorted by name, ignoring case, whereas the platform
     * keeps them in the order the entity defines them.
     */
    public PropertyCollection getProperties() {
        PropertyCollection out = new PropertyCollection();
        out.addAll(properties.values());
        return out;
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
