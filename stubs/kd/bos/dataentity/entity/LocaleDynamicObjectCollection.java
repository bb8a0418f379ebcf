// Stand-in for the host platform (kd.bos): rows of texts per locale, each with a "localeid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection() {
        super(new DynamicObjectType("multilanguagetext"), null);
    }

    public LocaleDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }

    public IDataEntityProperty getLocaleIdProperty() {
        DynamicProperty p = getDynamicObjectType().getProperty("localeid");
        return p != null ? p : getDynamicObjectType().addProperty(new DynamicProperty("localeid", "text", null));
    }

    /** The value of the property in the row of the current locale, or null. */
    public Object getCurrentLocaleValue(IDataEntityProperty p) {
        for (DynamicObject row : this) {
            if (LocaleString.CURRENT.equals(row.getString("localeid"))) {
                return row.get(p.getName());
            }
        }
        return null;
    }
}
