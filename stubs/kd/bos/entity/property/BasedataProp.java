// Stand-in for the host platform (kd.bos): a reference (base data) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity);
    }
}
