// Stand-in for the host platform (kd.bos): entity types by name, from standin.Meta.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
