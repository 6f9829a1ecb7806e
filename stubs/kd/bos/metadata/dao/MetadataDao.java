// Stand-in for the Kingdee Cosmic platform: reads an entity's design metadata, its fields in their order.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The metadata id of an entity number; null when there is no such entity. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getMetadata(number).isEmpty() ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            throw new IllegalArgumentException("no metadata");
        }
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
