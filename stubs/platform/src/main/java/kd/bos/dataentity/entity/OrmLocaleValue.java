// Stand-in for the platform: a multi-language text value as stored.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
