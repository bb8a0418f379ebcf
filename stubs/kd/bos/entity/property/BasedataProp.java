// Stand-in for the host platform (kd.bos): a reference (base data) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public DynamicObjectType getComplexType() {
        return Meta.type(getRefEntity());
    }
}
