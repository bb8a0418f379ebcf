// Stand-in for the host platform (kd.bos): the form data model (IDataModel) over the bill's DynamicObject:
// fields and entries come from the entity type (standin.Meta), values are converted on set, basedata
// values resolve from the store, entry rows are created/inserted/deleted with their seq, each entry keeps a
// current row and a selection, and setValue outside beginInit/endInit fires propertyChanged on the view.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private final String entity;
    private DynamicObject data;
    /** entry name (lower case) to its parent entry (lower case), "" for the head. */
    private final Map<String, String> entryParent = new HashMap<>();
    /** field name (lower case) to its entry (lower case), "" for the head. */
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> current = new HashMap<>();
    private final Map<String, int[]> selected = new HashMap<>();
    private final Set<String> entryChanges = new LinkedHashSet<>();
    private int initDepth;
    private boolean loaded;
    private boolean entryChanged;

    public FormModel(FormView view, String entity) {
        this.view = view;
        this.entity = entity;
    }

    // ---- host side ----

    /** Creates an empty data object of the entity. */
    public void createNewData() {
        data = new DynamicObject(Meta.type(entity));
        mapType(data.getDynamicObjectType(), "");
        loaded = true;
    }

    /** Loads the record pk of the entity from the store (null when there is none). */
    public boolean load(Object pk) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (d == null) return false;
        setData(d);
        return true;
    }

    public void setData(DynamicObject d) {
        data = d;
        mapType(d.getDynamicObjectType(), "");
        current.clear();
        selected.clear();
        loaded = true;
        setDataChanged(false);
    }

    public String getEntity() { return entity; }

    private void mapType(DynamicObjectType type, String entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName().toLowerCase();
            DynamicProperty dp = p instanceof DynamicProperty ? (DynamicProperty) p : null;
            if (dp != null && ("entry".equals(dp.getKind()) || "subentry".equals(dp.getKind()))) {
                entryParent.put(name, entry);
                if (dp.getItemType() != null) mapType(dp.getItemType(), name);
            } else if (!fieldEntry.containsKey(name) || !entry.isEmpty()) {
                if (!"id".equals(name) && !"seq".equals(name)) fieldEntry.put(name, entry);
            }
        }
    }

    public boolean isEntry(String key) { return key != null && entryParent.containsKey(key.toLowerCase()); }

    /** The entry a field sits in ("" for the head). */
    public String entryOf(String field) {
        String e = fieldEntry.get(field.toLowerCase());
        return e == null ? "" : e;
    }

    public List<String> entries() { return new ArrayList<>(entryParent.keySet()); }

    public String parentOf(String entry) { return entryParent.get(entry.toLowerCase()); }

    // ---- rows ----

    /** The current row's collection of an entry (a sub-entry lives in its parent's current row). */
    private DynamicObjectCollection rows(String entry) {
        String e = entry.toLowerCase();
        String parent = entryParent.get(e);
        if (parent == null || parent.isEmpty()) return data.getDynamicObjectCollection(entry);
        int prow = getEntryCurrentRowIndex(parent);
        if (prow < 0) return new DynamicObjectCollection(null, null);
        return rows(parent).get(prow).getDynamicObjectCollection(entry);
    }

    private DynamicObject target(String field, int row) {
        String e = entryOf(field);
        if (e.isEmpty()) return data;
        DynamicObjectCollection c = rows(e);
        if (row < 0) row = getEntryCurrentRowIndex(e);
        if (row < 0 || row >= c.size()) return null;
        return c.get(row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) { return rows(entry); }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection c = rows(entry);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) { return rows(entry).size(); }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer r = current.get(entry.toLowerCase());
        int n = rows(entry).size();
        if (r == null || r >= n) return n > 0 ? (r == null ? 0 : n - 1) : -1;
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) { current.put(entry.toLowerCase(), row); }

    public int[] getSelectedRows(String entry) {
        int[] s = selected.get(entry.toLowerCase());
        if (s == null) return new int[0];
        int n = rows(entry).size();
        return Arrays.stream(s).filter(i -> i >= 0 && i < n).toArray();
    }

    public void selectRows(String entry, int[] rows) {
        selected.put(entry.toLowerCase(), rows.clone());
        if (rows.length > 0) setEntryCurrentRowIndex(entry, rows[0]);
    }

    private DynamicObject newRow(DynamicObjectCollection c, DynamicObject given) {
        DynamicObject r = given != null ? given : new DynamicObject(c.getDynamicObjectType());
        if (r.get("id") == null || Long.valueOf(0L).equals(r.getPkValue())) r.set("id", Store.get().nextId());
        com.alibaba.fastjson.JSONObject d = given == null ? view.meta.getJSONObject("defaults") : null;
        if (d != null) {
            for (String f : d.keySet()) if (!entryOf(f).isEmpty() && r.getDynamicObjectType().getProperty(f) != null) assign(r, f, d.get(f));
        }
        return r;
    }

    private static void renumber(DynamicObjectCollection c) {
        for (int i = 0; i < c.size(); i++) c.get(i).set("seq", i + 1);
    }

    private int insert(String entry, int at, DynamicObject given) {
        DynamicObjectCollection c = rows(entry);
        DynamicObject r = newRow(c, given);
        if (at < 0 || at > c.size()) at = c.size();
        c.add(at, r);
        renumber(c);
        shiftSelection(entry, at, 1);
        setEntryCurrentRowIndex(entry, at);
        markEntry(entry);
        fireAdded(entry, new RowDataEntity[] { new RowDataEntity(at, r) });
        return at;
    }

    /** Moves the selection after a row insert (by 1) or drops the deleted row and closes the gap (by -1). */
    private void shiftSelection(String entry, int at, int by) {
        int[] s = selected.get(entry.toLowerCase());
        if (s == null) return;
        List<Integer> out = new ArrayList<>();
        for (int i : s) {
            if (by < 0 && i == at) continue;
            out.add(i >= at + (by < 0 ? 1 : 0) ? i + by : i);
        }
        selected.put(entry.toLowerCase(), out.stream().mapToInt(Integer::intValue).toArray());
    }

    private void fireAdded(String entry, RowDataEntity[] rowsAdded) {
        if (initDepth > 0 || view == null) return;
        IDataEntityProperty p = getProperty(entry);
        view.fireAfterAddRow(new AfterAddRowEventArgs(p instanceof EntryProp ? (EntryProp) p
                : new EntryProp(entry, "entry", rows(entry).getDynamicObjectType()), rowsAdded));
    }

    @Override
    public int createNewEntryRow(String entry) { return insert(entry, -1, null); }

    @Override
    public int createNewEntryRow(String entry, int row, DynamicObject data) { return insert(entry, row, data); }

    @Override
    public int insertEntryRow(String entry, int row) { return insert(entry, row, null); }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection c = rows(entry);
        int n = setter.getCount();
        int[] idx = new int[n];
        RowDataEntity[] added = new RowDataEntity[n];
        for (int i = 0; i < n; i++) {
            DynamicObject r = newRow(c, null);
            c.add(r);
            idx[i] = c.size() - 1;
            for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) assign(r, v.getKey(), v.getValue());
            added[i] = new RowDataEntity(idx[i], r);
        }
        renumber(c);
        markEntry(entry);
        if (n > 0) fireAdded(entry, added);
        return idx;
    }

    @Override
    public void deleteEntryRow(String entry, int row) { deleteEntryRows(entry, new int[] { row }); }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection c = rows(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int r = sorted[i];
            if (r < 0 || r >= c.size() || (i < sorted.length - 1 && sorted[i + 1] == r)) continue;
            c.remove(r);
            shiftSelection(entry, r, -1);
            Integer cur = current.get(entry.toLowerCase());
            if (cur != null && r < cur) current.put(entry.toLowerCase(), cur - 1);
        }
        renumber(c);
        markEntry(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry).clear();
        selected.remove(entry.toLowerCase());
        current.remove(entry.toLowerCase());
        markEntry(entry);
    }

    // ---- values ----

    @Override
    public Object getValue(String key) { return getValue(key, -1); }

    @Override
    public Object getValue(String key, int row) {
        if (isEntry(key)) return rows(key);
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) return;
        String e = entryOf(key);
        int rowIndex = e.isEmpty() ? 0 : (row < 0 ? getEntryCurrentRowIndex(e) : row);
        Object old = t.get(key);
        assign(t, key, value);
        Object now = t.get(key);
        if (initDepth > 0 || same(old, now)) return;
        if (e.isEmpty()) {
            DynamicProperty p = t.getDynamicObjectType().getProperty(key);
            if (p != null && p.getOrdinal() >= 0) t.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        } else {
            entryChanged = true;
            entryChanges.add(e + "#" + (rowIndex + 1) + "." + key);
        }
        if (view != null) {
            view.firePropertyChanged(new PropertyChangedArgs(getProperty(key),
                    new ChangeData[] { new ChangeData(rowIndex, t, old, now) }));
        }
    }

    /** Sets a value converted to the field's type; a basedata field takes an object, an id or a number. */
    private void assign(DynamicObject t, String key, Object value) {
        DynamicProperty p = t.getDynamicObjectType().getProperty(key);
        if (value instanceof CharSequence && !(value instanceof String)) value = value.toString();
        if (p != null && "basedata".equals(p.getKind()) && p.getRefEntity() != null) {
            value = resolve(p.getRefEntity(), value);
        } else if (p != null && "mulbasedata".equals(p.getKind()) && value != null) {
            value = mulBasedata(p, t, value);
        }
        t.set(key, value);
    }

    /** A multi-basedata value from records, rows holding "fbasedataid", ids, numbers or "a,b" text. */
    private static DynamicObjectCollection mulBasedata(DynamicProperty p, DynamicObject parent, Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) items.addAll((Collection<?>) value);
        else if (value instanceof Object[]) items.addAll(Arrays.asList((Object[]) value));
        else if (value instanceof String) {
            for (String s : ((String) value).split(",")) if (!s.trim().isEmpty()) items.add(s.trim());
        } else items.add(value);
        DynamicObjectCollection c = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(p.getItemType(), parent);
        for (Object o : items) {
            if (o instanceof DynamicObject && ((DynamicObject) o).getDynamicObjectType().getProperty("fbasedataid") != null) {
                o = ((DynamicObject) o).get("fbasedataid");
            }
            DynamicObject rec = resolve(p.getRefEntity(), o);
            if (rec != null) c.addNew().set("fbasedataid", rec);
        }
        return c;
    }

    /** The record of entity named by an object, an id or a number, as a loaded copy; null when missing. */
    public static DynamicObject resolve(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) return (DynamicObject) value;
        if (value instanceof String && ((String) value).trim().isEmpty()) return null;
        Object pk = value;
        if (value instanceof String) {
            try {
                pk = Long.valueOf(((String) value).trim());
            } catch (NumberFormatException ex) {
                pk = null;
            }
        } else if (value instanceof Number) {
            pk = ((Number) value).longValue();
            if (((Long) pk) == 0L) return null;
        }
        DynamicObject rec = pk == null ? null : Store.get().find(refEntity, pk);
        if (rec == null && value instanceof String) {
            for (DynamicObject r : Store.get().records(refEntity)) {
                if (value.equals(r.getString("number"))) {
                    rec = r;
                    break;
                }
            }
        }
        return rec == null ? null : BusinessDataServiceHelper.loadSingle(rec.getPkValue(), refEntity);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Collection || b instanceof Collection) return false;
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() { return data; }

    /**
     * The includeEntry argument is ignored, so this stub always returns the same bill object,
     * entries included. In the platform, the flag says whether entry data is included in the
     * returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType t = data == null ? null : data.getDynamicObjectType();
        return t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (data == null) return null;
        String e = isEntry(key) ? parentOf(key) : entryOf(key);
        DynamicObjectType type = typeOf(e);
        DynamicProperty p = type.getProperty(key);
        return p != null ? p : type.ensure(key);
    }

    private DynamicObjectType typeOf(String entry) {
        if (entry == null || entry.isEmpty()) return data.getDynamicObjectType();
        return rows(entry).getDynamicObjectType() != null ? rows(entry).getDynamicObjectType()
                : data.getDynamicObjectType();
    }

    // ---- init mode and change tracking ----

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { if (initDepth > 0) initDepth--; }

    @Override
    public boolean isDataLoaded() { return loaded && data != null; }

    private void markEntry(String entry) {
        if (initDepth > 0) return;
        entryChanged = true;
        entryChanges.add(entry.toLowerCase());
    }

    private List<String> changedHeadFields() {
        List<String> out = new ArrayList<>();
        if (data == null) return out;
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p.getOrdinal() >= 0 && data.getDataEntityState().isBizChanged(p.getOrdinal())) out.add(p.getName());
        }
        return out;
    }

    @Override
    public boolean getDataChanged() { return entryChanged || !changedHeadFields().isEmpty(); }

    @Override
    public void setDataChanged(boolean changed) {
        entryChanged = changed;
        if (!changed) {
            entryChanges.clear();
            if (data != null) {
                for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                    if (p.getOrdinal() >= 0) data.getDataEntityState().setBizChanged(p.getOrdinal(), false);
                }
            }
        }
    }

    /** "单据头: a, b" for changed head fields, then the changed entries; empty when nothing changed. */
    @Override
    public String getChangeDesc() {
        StringBuilder sb = new StringBuilder();
        List<String> head = changedHeadFields();
        if (!head.isEmpty()) sb.append("单据头: ").append(String.join(", ", head));
        if (!entryChanges.isEmpty()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(String.join(", ", entryChanges));
        }
        return sb.toString();
    }

    @Override
    public void updateCache() {
    }
}
