// Stand-in for the Kingdee Cosmic platform: an element of an entity's design metadata (a field or an entry).
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
