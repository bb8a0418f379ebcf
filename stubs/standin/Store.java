// Stand-in for the host platform (kd.bos): the in-memory database. Entity name (case-insensitive) to
// records by id; saved records are copies whose references are reduced to stubs (id only).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Records are held only in memory maps for as long as the process runs, unlike the platform, which
 * saves them to a database.
 */
public final class Store {
    private static final Store INSTANCE = new Store();
    /** Entities that are views over entry rows: view, base entity, entry, field holding the head id. */
    private static final String[][] VIEWS = {{"pdm_ecobom_entryf7", "pdm_ecobom", "entry", "ecobomid"}};

    private final AtomicLong ids = new AtomicLong(100000L);
    private Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /**
     * New ids come from a counter that starts above 100000 and rises past any numeric id stored,
     * unlike the platform's own id generation.
     */
    public long nextId() {
        return ids.incrementAndGet();
    }

    private void seen(Object id) {
        if (id instanceof Number) {
            final long l = ((Number) id).longValue();
            ids.accumulateAndGet(l, Math::max);
        }
    }

    static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof CharSequence && pk.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(pk.toString().trim());
        }
        return pk == null ? null : pk.toString();
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private static String[] view(String entity) {
        for (String[] v : VIEWS) {
            if (v[0].equalsIgnoreCase(entity)) {
                return v;
            }
        }
        return null;
    }

    /** Stores a copy of the object in place of the record with its id (ids assigned first, also on the object). */
    public void put(DynamicObject o) {
        store(o, false);
    }

    /** Like put, but the fields the object holds are written over the stored record's (save/update). */
    public void save(DynamicObject o) {
        store(o, true);
    }

    private synchronized void store(DynamicObject o, boolean merge) {
        String entity = o.getDynamicObjectType().getName();
        if (entity.isEmpty()) {
            throw new IllegalArgumentException("object has no entity: " + o);
        }
        assignIds(o);
        String[] v = view(entity);
        if (v != null) {
            writeBack(v, o);
            return;
        }
        Map<Object, DynamicObject> t = table(entity);
        Object pk = key(o.getPkValue());
        DynamicObject old = t.get(pk);
        DynamicObject rec = copy(o, null);
        if (merge && old != null) {
            DynamicObject m = copy(old, null);
            m.standinValues().putAll(rec.standinValues());
            rec = m;
        }
        t.put(pk, rec);
    }

    private void assignIds(DynamicObject o) {
        if (Meta.noPk(o.getPkValue())) {
            o.set("id", nextId());
        } else {
            seen(o.getPkValue());
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(o.standinValues().entrySet())) {
            Object v = e.getValue();
            if (!(v instanceof DynamicObjectCollection) || v instanceof LocaleDynamicObjectCollection) {
                continue;
            }
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            boolean entry = !(v instanceof MulBasedataDynamicObjectCollection);
            for (int i = 0; i < c.size(); i++) {
                DynamicObject row = c.get(i);
                if (row == null) {
                    continue;
                }
                if (entry) {
                    row.set("seq", i + 1);
                    assignIds(row);
                } else if (Meta.noPk(row.getPkValue())) {
                    row.set("id", nextId());
                }
            }
        }
    }

    private void writeBack(String[] v, DynamicObject o) {
        Object entryId = key(o.get("entryid") != null ? o.get("entryid") : o.getPkValue());
        for (Map.Entry<Object, DynamicObject> e : table(v[1]).entrySet()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue().standinValues().get(v[2]);
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                if (!entryId.equals(key(rows.get(i).getPkValue()))) {
                    continue;
                }
                DynamicObject head = copy(e.getValue(), null);
                DynamicObject row = ((DynamicObjectCollection) head.standinValues().get(v[2])).get(i);
                DynamicObject src = copy(o, null);
                for (Map.Entry<String, Object> f : src.standinValues().entrySet()) {
                    if (!f.getKey().equals("id") && !f.getKey().equals("entryid") && !f.getKey().equals(v[3])) {
                        row.set(o.getDynamicObjectType().getProperty(f.getKey()).getName(), f.getValue());
                    }
                }
                e.setValue(head);
                return;
            }
        }
    }

    /** A copy of the stored record (references as stubs), or null. */
    public DynamicObject find(String entity, Object pk) {
        DynamicObject r = peek(entity, pk);
        return r == null ? null : copy(r, null);
    }

    /** Copies of all records of the entity. */
    public List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : records(entity)) {
            out.add(copy(r, null));
        }
        return out;
    }

    /** The stored record itself: read it, never change it. */
    public synchronized DynamicObject peek(String entity, Object pk) {
        if (entity == null || pk == null) {
            return null;
        }
        if (view(entity) != null) {
            Object k = key(pk);
            for (DynamicObject r : records(entity)) {
                if (k.equals(key(r.getPkValue()))) {
                    return r;
                }
            }
            return null;
        }
        Map<Object, DynamicObject> t = tables.get(entity.toLowerCase());
        return t == null ? null : t.get(key(pk));
    }

    /** The stored records themselves (a view entity's rows are made on each call): read them, never change them. */
    public synchronized List<DynamicObject> records(String entity) {
        String[] v = view(entity);
        if (v == null) {
            Map<Object, DynamicObject> t = tables.get(entity.toLowerCase());
            return t == null ? new ArrayList<DynamicObject>() : new ArrayList<>(t.values());
        }
        List<DynamicObject> out = new ArrayList<>();
        kd.bos.entity.MainEntityType vt = Meta.type(v[0]);
        DynamicProperty ep = Meta.type(v[1]).getProperty(v[2]);
        if (ep != null && ep.getItemType() != null) {
            for (DynamicProperty p : properties(ep.getItemType())) {
                if (!p.isCollection() && vt.getProperty(p.getName()) == null) {
                    vt.addProperty(Meta.property(p.getName(), p.getKind() + (p.getRefEntity() == null ? "" : ":" + p.getRefEntity())));
                }
            }
        }
        for (DynamicObject head : records(v[1])) {
            Object rows = head.standinValues().get(v[2]);
            if (!(rows instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                DynamicObject r = new DynamicObject(vt);
                for (DynamicProperty p : properties(row.getDynamicObjectType())) {
                    Object val = row.standinValues().get(p.getName().toLowerCase());
                    if (val != null) {
                        r.set(p.getName(), val);
                    }
                }
                r.set("id", row.getPkValue());
                r.set("entryid", row.getPkValue());
                r.set(v[3], head.getPkValue());
                out.add(r);
            }
        }
        return out;
    }

    private static List<DynamicProperty> properties(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t) {
        List<DynamicProperty> out = new ArrayList<>();
        for (Object p : t.getProperties()) {
            out.add((DynamicProperty) p);
        }
        return out;
    }

    public synchronized void remove(String entity, Object pk) {
        Map<Object, DynamicObject> t = tables.get(entity.toLowerCase());
        if (t != null) {
            t.remove(key(pk));
        }
    }

    public synchronized Object snapshot() {
        return copyTables(tables);
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables = copyTables((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    /** A copy of the table maps (the records themselves are shared). */
    private static Map<String, Map<Object, DynamicObject>> copyTables(Map<String, Map<Object, DynamicObject>> s) {
        Map<String, Map<Object, DynamicObject>> c = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : s.entrySet()) {
            c.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return c;
    }

    public synchronized void clear() {
        tables = new HashMap<>();
    }

    /** A deep copy: entries copied row by row, references reduced to stubs. */
    public static DynamicObject copy(DynamicObject src, Object parent) {
        if (src.isStandinRef()) {
            return DynamicObject.standinRef(src.getDynamicObjectType(), src.getPkValue());
        }
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        c.setParent(parent);
        for (Map.Entry<String, Object> e : src.standinValues().entrySet()) {
            c.standinValues().put(e.getKey(), copyValue(e.getValue(), c));
        }
        return c;
    }

    private static Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object pk = d.getPkValue();
            return !Meta.noPk(pk) || d.isStandinRef() ? DynamicObject.standinRef(d.getDynamicObjectType(), pk) : copy(d, owner);
        }
        if (v instanceof DynamicObjectCollection) {
            return copyCollection((DynamicObjectCollection) v, owner);
        }
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue o = new OrmLocaleValue();
            o.putAll((LocaleString) v);
            return o;
        }
        if (v instanceof LocaleString) {
            LocaleString o = new LocaleString();
            o.putAll((LocaleString) v);
            return o;
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    public static DynamicObjectCollection copyCollection(DynamicObjectCollection src, Object parent) {
        DynamicObjectCollection c;
        if (src instanceof LocaleDynamicObjectCollection) {
            c = new LocaleDynamicObjectCollection(src.getDynamicObjectType(), parent);
        } else if (src instanceof MulBasedataDynamicObjectCollection) {
            c = new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), parent);
        } else {
            c = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
        }
        for (DynamicObject row : src) {
            c.add(row == null ? null : copy(row, parent));
        }
        return c;
    }
}
