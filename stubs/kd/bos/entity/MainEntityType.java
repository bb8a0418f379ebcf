// Stand-in for the host platform (kd.bos): the type of a main entity (bill, base data) from the form metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The application id: the entity name's prefix ("pdm" for pdm_bom_eco). */
    public String getAppId() {
        String n = getName();
        int i = n.indexOf('_');
        return i > 0 ? n.substring(0, i) : n;
    }
}
