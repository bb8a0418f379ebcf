// Stand-in for the host platform (kd.bos): entity types by name, from standin.Meta.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
