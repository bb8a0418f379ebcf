// Stand-in for the host platform (kd.bos): a property with its stand-in kind (text, decimal, basedata...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    int ordinal = -1;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private DynamicObjectType itemType;

    /** kind: text, integer, long, decimal, boolean, date, basedata, mulbasedata, combo, largetext, multilang, locale, entry, subentry, or "" (untyped). */
    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind == null ? "" : kind;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    void setParent(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "subentry".equals(kind) || "mulbasedata".equals(kind) || "locale".equals(kind);
    }

    /** The row type of a collection property, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String toString() {
        return name;
    }
}
