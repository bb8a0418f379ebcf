// Stand-in for the host platform (kd.bos): a map-backed data object; dotted gets walk references,
// "x_id" sets reference x by id, and a reference stub (id only) reads its other fields from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean ref;
    private boolean initializing;
    private DataEntityState state;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    /** Stand-in: a reference stub of the given entity type that holds only its id. */
    public static DynamicObject standinRef(DynamicObjectType type, Object id) {
        // Neither this factory nor isStandinRef, standinValues or standinRead below exists on the
        // platform's DynamicObject, so code that calls any of them compiles only against this
        // stub.
        DynamicObject o = new DynamicObject(type);
        o.ref = true;
        o.type.ensure("id");
        o.values.put("id", id);
        return o;
    }

    /** Stand-in: true for a reference stub. */
    public boolean isStandinRef() {
        return ref;
    }

    /** Stand-in: the values actually held, keyed by lower-case property name. */
    public Map<String, Object> standinValues() {
        return values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object v = get("id");
        return v == null ? Long.valueOf(0L) : v;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        return get(name, true);
    }

    /** Stand-in: get without creating an empty collection for an unset entry (safe on stored records). */
    public Object standinRead(String name) {
        return get(name, false);
    }

    private Object get(String name, boolean create) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        DynamicProperty p = type.getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            Object head = get(name.substring(0, dot), create);
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1), create) : null;
        }
        if (ref) {
            DynamicObject rec = Store.get().peek(type.getName(), values.get("id"));
            if (rec == null) {
                return null;
            }
            Object v = rec.get(name, false);
            return v instanceof DynamicObjectCollection ? Store.copyCollection((DynamicObjectCollection) v, this) : v;
        }
        String base = p == null ? idOfRef(name) : null;
        if (base != null) {
            Object bv = values.get(base.toLowerCase());
            return bv instanceof DynamicObject ? ((DynamicObject) bv).getPkValue() : Long.valueOf(0L);
        }
        if (!create && (p == null || p.isCollection())) {
            return null;
        }
        if (p == null && "multilanguagetext".equals(key)) {
            p = type.addProperty(new DynamicProperty(name, "locale", null));
        }
        if (p != null && p.isCollection()) {
            DynamicObjectCollection c = newCollection(p);
            values.put(key, c);
            return c;
        }
        return p == null ? null : Meta.defaultValue(p.getKind());
    }

    /** For an undeclared "x_id" where x is a basedata property or holds a reference: "x" (the name reads and sets x by id); else null. */
    private String idOfRef(String name) {
        if (name.length() <= 3 || !name.toLowerCase().endsWith("_id")) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        DynamicProperty bp = type.getProperty(base);
        return values.get(base.toLowerCase()) instanceof DynamicObject || bp != null && "basedata".equals(bp.getKind()) ? base : null;
    }

    private DynamicObjectCollection newCollection(DynamicProperty p) {
        DynamicObjectType item = p.getItemType();
        if (item == null) {
            item = new DynamicObjectType(p.getName());
            p.setItemType(item);
        }
        if ("locale".equals(p.getKind())) {
            return new LocaleDynamicObjectCollection(item, this);
        }
        if ("mulbasedata".equals(p.getKind())) {
            return new MulBasedataDynamicObjectCollection(item, this);
        }
        return new DynamicObjectCollection(item, this);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        DynamicProperty p = type.getProperty(name);
        String base = p == null ? idOfRef(name) : null;
        if (base != null) {
            DynamicProperty bp = type.getProperty(base);
            Object bv = values.get(base.toLowerCase());
            String refEntity = bp != null && bp.getRefEntity() != null ? bp.getRefEntity()
                    : bv instanceof DynamicObject ? ((DynamicObject) bv).type.getName() : base;
            set(base, Meta.refById(refEntity, value));
            return;
        }
        if (p == null) {
            p = type.addProperty(Meta.propertyFor(name, value));
        }
        Object v = Meta.convert(p, value);
        if (v instanceof DynamicObjectCollection && p.isCollection()) {
            ((DynamicObjectCollection) v).setParent(this);
            if (p.getItemType() == null) {
                p.setItemType(((DynamicObjectCollection) v).getDynamicObjectType());
            }
        }
        values.put(key, v);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return Meta.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Meta.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal b = Meta.toDecimal(get(name));
        return b == null ? BigDecimal.ZERO : b;
    }

    public boolean getBoolean(String name) {
        return Meta.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Meta.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicProperty p = type.getProperty(name);
        if (v != null && p != null && "basedata".equals(p.getKind())) {
            return Meta.refById(p.getRefEntity(), v);
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && !ref) {
            DynamicProperty p = type.getProperty(name);
            if (p == null) {
                p = type.addProperty(new DynamicProperty(name, "entry", null));
            }
            if (p.isCollection()) {
                return (DynamicObjectCollection) get(name);
            }
        }
        return v == null ? new DynamicObjectCollection(new DynamicObjectType(name), this) : null;
    }

    @Override
    public String toString() {
        return type.getName() + (ref ? "@" + values.get("id") : values.toString());
    }
}
