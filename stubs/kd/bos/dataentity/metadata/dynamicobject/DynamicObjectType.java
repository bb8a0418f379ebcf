// Stand-in for the host platform (kd.bos): an entity or entry row type; it grows as undeclared names are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    /** Adds the property unless one of that name exists; returns the one kept. */
    public synchronized DynamicProperty addProperty(DynamicProperty p) {
        DynamicProperty old = byName.get(p.getName().toLowerCase());
        if (old != null) {
            return old;
        }
        p.setParent(this, properties.size());
        properties.add(p);
        byName.put(p.getName().toLowerCase(), p);
        return p;
    }

    /** The property of that name, added untyped when missing. */
    public DynamicProperty ensure(String name) {
        DynamicProperty p = getProperty(name);
        return p != null ? p : addProperty(new DynamicProperty(name, "", null));
    }

    @Override
    public String toString() {
        return name;
    }
}
