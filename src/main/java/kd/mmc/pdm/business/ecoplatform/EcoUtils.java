package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNUtil;

/**
 * Shared rules of the engineering change platform: change types, group keys (one key row per
 * group number of an eco BOM, modes A and E) and ref keys (one key row per ref number over all
 * eco BOMs whose estimate is not finished, modes A, B and E), continuity points (rows of other eco
 * BOMs that change a BOM row this row made or changes) and the push of audited eco rows to the
 * manufacturing BOMs.
 * <p>
 * Change type (pdm_ecotype) fields: isdefault, enable, createorg; groupkeytype / refkeytype
 * (A = keys kept by the system, B = keys edited by hand, C = not used); statustype (A = the
 * change is estimated, B = not estimated: an audited change counts as estimated).
 */
public final class EcoUtils {

    static final String ECOBOM = "pdm_ecobom";
    static final String ECOBILL = "pdm_bom_eco";
    static final String ENTRY_F7 = "pdm_ecobom_entryf7";

    /** Flat eco BOM entry rows, one per entry. */
    static final String ENTRY_SELECT = "id ecobomid, entry.id entryid, entry.seq seq, entry.entrymode entrymode,"
            + " entry.entrymaterial entrymaterial, entry.entrymaterialid entrymaterialid, entry.entryunit entryunit,"
            + " entry.acttime acttime, entry.entryvaliddate entryvaliddate, entry.entryinvaliddate entryinvaliddate,"
            + " entry.entrygroupno entrygroupno, entry.entryrefno entryrefno, entry.groupkey groupkey,"
            + " entry.refkey refkey, entry.estimatestatus estimatestatus, entry.bomentry bomentry,"
            + " entry.entrybomentryid entrybomentryid, entry.tranqty tranqty,"
            + " entry.entryqtynumerator entryqtynumerator, entry.entryqtydenominator entryqtydenominator";

    /** Fields of the savable entry objects handed to the platform. */
    private static final String F7_SELECT = "id,entryid,ecobomid,entrymode,entrymaterial,entryunit,tranqty,"
            + "transtartdate,acttime,entryvaliddate,entryinvaliddate,estimatestatus,entrygroupno,entryrefno,"
            + "groupkey,refkey,bomentry,entrybomentryid,continuouspoint";

    private EcoUtils() {
    }

    // ---------------------------------------------------------------- change types

    /** The org's default change type (the first enabled default of the org, else of any org). */
    public static DynamicObject getDefaultEcoType(long orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_ecotype", "id,createorg",
                new QFilter[] {new QFilter("isdefault", "=", true).and(new QFilter("enable", "=", "1"))});
        Object pick = null;
        for (DynamicObject row : rows) {
            if (row.getLong("createorg") == orgId) {
                pick = row.get("id");
                break;
            }
            if (pick == null) {
                pick = row.get("id");
            }
        }
        return pick == null ? null : BusinessDataServiceHelper.loadSingle(pick, "pdm_ecotype");
    }

    /** True when the key flag named by field (groupkeytype / refkeytype) is edited by hand. */
    public static boolean isEditMode(DynamicObject ecoType, String field) {
        return ecoType != null && "B".equals(ecoType.getString(field));
    }

    /**
     * The estimate status an audited row takes under its change type: a finished estimate stays
     * C, a type that is not estimated gives C, otherwise the status stays (empty = A).
     */
    public static String getEstimateStatusByEcoType(DynamicObject ecoType, String status) {
        String s = status == null || status.trim().isEmpty() ? "A" : status;
        if (ecoType == null || "C".equals(s)) {
            return s;
        }
        return "B".equals(ecoType.getString("statustype")) ? "C" : s;
    }

    // ---------------------------------------------------------------- lookups

    static DynamicObjectCollection queryEntries(QFilter filter) {
        return QueryServiceHelper.query(ECOBOM, ENTRY_SELECT, new QFilter[] {filter});
    }

    static Map<Long, DynamicObject> queryEntryMap(Set<Long> entryIds) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>(16);
        if (entryIds == null || entryIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : queryEntries(new QFilter("entry.id", "in", entryIds))) {
            map.put(row.getLong("entryid"), row);
        }
        return map;
    }

    /** Product rows of the ECO bills keyed by their eco BOM id (bill id, billno, billstatus, pentryid, ecotype, pentrybom). */
    static Map<Long, DynamicObject> getPEntryByEcoBom(Set<Long> ecoBomIds) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (ecoBomIds == null || ecoBomIds.isEmpty()) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ECOBILL, "id,billno,billstatus,pentry.id pentryid,"
                + "pentry.ecobomid ecobomid,pentry.ecotype ecotype,pentry.pentrybom pentrybom",
                new QFilter[] {new QFilter("pentry.ecobomid", "in", ecoBomIds)});
        for (DynamicObject row : rows) {
            map.put(row.getLong("ecobomid"), row);
        }
        return map;
    }

    private static Long ecoBomIdOfPEntry(Long pentryId) {
        DynamicObject row = QueryServiceHelper.queryOne(ECOBILL, "pentry.ecobomid ecobomid",
                new QFilter[] {new QFilter("pentry.id", "=", pentryId)});
        return row == null ? Long.valueOf(0L) : Long.valueOf(row.getLong("ecobomid"));
    }

    /** Entry id of a flat row, a pdm_ecobom_entryf7 object or an entry row. */
    static long entryIdOf(DynamicObject dy) {
        if (dy.containsProperty("entryid") && dy.get("entryid") != null) {
            return dy.getLong("entryid");
        }
        return dy.getLong("id");
    }

    private static Set<Long> entryIdsOf(List<DynamicObject> rows) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dy : rows) {
            ids.add(entryIdOf(dy));
        }
        return ids;
    }

    /** Manufacturing BOM rows by entry id: entryid, bomid, entryvaliddate, entryinvaliddate, entrymaterial. */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIds) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (mftBomEntryIds == null || mftBomEntryIds.isEmpty()) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_mftbom", "id bomid,entry.id entryid,"
                + "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate,"
                + "entry.entrymaterial entrymaterial", new QFilter[] {new QFilter("entry.id", "in", mftBomEntryIds)});
        for (DynamicObject row : rows) {
            map.put(row.getLong("entryid"), row);
        }
        return map;
    }

    /** The ECO bills holding these eco BOMs (id, billno, billstatus, org, name, pentry). */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIds) {
        return BusinessDataServiceHelper.load(ECOBILL, "id,billno,billstatus,org,name,pentry,pentry.ecobomid,"
                + "pentry.pentrybom,pentry.proentrymaterial,pentry.ecotype,pentry.pentryvaliddate",
                new QFilter[] {new QFilter("pentry.ecobomid", "in", ecoBomIds)});
    }

    /** The bill's product row of the eco BOM, or null. */
    public static DynamicObject getEcoPEntry(DynamicObject ecoBill, Long ecoBomId) {
        if (ecoBill == null || ecoBomId == null) {
            return null;
        }
        for (DynamicObject pentry : ecoBill.getDynamicObjectCollection("pentry")) {
            if (ecoBomId.longValue() == pentry.getLong("ecobomid")) {
                return pentry;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- related rows

    /** The given entries and all rows tied to them: B/C pairs, group and ref members. */
    public static Set<Long> getAllEcoBomEntryIdSet(Set<Long> ecoBomEntryIds) {
        return relatedEntryIds(ecoBomEntryIds, true);
    }

    /** The given entries with their B/C partners, and with groupsAndRefs also group and ref members, to closure. */
    static Set<Long> relatedEntryIds(Set<Long> ids, boolean groupsAndRefs) {
        Set<Long> all = new HashSet<>(ids == null ? new HashSet<Long>() : ids);
        Set<Long> todo = new HashSet<>(all);
        while (!todo.isEmpty()) {
            Map<Long, DynamicObject> rows = queryEntryMap(todo);
            todo = new HashSet<>(16);
            Set<Long> ecoBomIds = new HashSet<>(16);
            Set<String> refNos = new HashSet<>(16);
            for (DynamicObject r : rows.values()) {
                ecoBomIds.add(r.getLong("ecobomid"));
                if (groupsAndRefs && !PlatformUtils.isNullString(r.getString("entryrefno")) && !"C".equals(r.getString("estimatestatus"))) {
                    refNos.add(r.getString("entryrefno"));
                }
            }
            List<DynamicObject> candidates = new ArrayList<>(16);
            if (!ecoBomIds.isEmpty()) {
                candidates.addAll(queryEntries(new QFilter("id", "in", ecoBomIds)));
            }
            if (!refNos.isEmpty()) {
                candidates.addAll(queryEntries(new QFilter("entry.entryrefno", "in", refNos)));
            }
            for (DynamicObject c : candidates) {
                long cid = c.getLong("entryid");
                if (all.contains(cid)) {
                    continue;
                }
                for (DynamicObject r : rows.values()) {
                    if (isTied(r, c, groupsAndRefs)) {
                        all.add(cid);
                        todo.add(cid);
                        break;
                    }
                }
            }
        }
        return all;
    }

    private static boolean isTied(DynamicObject a, DynamicObject b, boolean groupsAndRefs) {
        String ma = a.getString("entrymode");
        String mb = b.getString("entrymode");
        boolean sameBom = a.getLong("ecobomid") == b.getLong("ecobomid");
        if (sameBom && a.getLong("entrybomentryid") != 0L && a.getLong("entrybomentryid") == b.getLong("entrybomentryid")
                && ("B".equals(ma) && "C".equals(mb) || "C".equals(ma) && "B".equals(mb))) {
            return true;
        }
        if (!groupsAndRefs) {
            return false;
        }
        String ga = a.getString("entrygroupno");
        if (sameBom && !PlatformUtils.isNullString(ga) && ga.equals(b.getString("entrygroupno")) && isGroupMode(ma) && isGroupMode(mb)) {
            return true;
        }
        String ra = a.getString("entryrefno");
        return !PlatformUtils.isNullString(ra) && ra.equals(b.getString("entryrefno")) && !"C".equals(b.getString("estimatestatus"));
    }

    private static boolean isGroupMode(String mode) {
        return "A".equals(mode) || "E".equals(mode);
    }

    /** Modes whose row makes a BOM row (its bomentry). */
    private static boolean isMadeMode(String mode) {
        return "A".equals(mode) || "C".equals(mode);
    }

    private static boolean isRefMode(String mode) {
        return "A".equals(mode) || "B".equals(mode) || "E".equals(mode);
    }

    /** Savable entry objects (pdm_ecobom_entryf7, id = entryid) of these entries. */
    public static DynamicObject[] getAllEcoBomEntryDynamicObject(Set<Long> ecoBomEntryIds) {
        if (ecoBomEntryIds == null || ecoBomEntryIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTRY_F7, F7_SELECT,
                new QFilter[] {new QFilter("entryid", "in", ecoBomEntryIds)});
    }

    // ---------------------------------------------------------------- group numbers

    private static DynamicObjectCollection groupRows(Long pentryId, String groupNo) {
        Long ecoBomId = ecoBomIdOfPEntry(pentryId);
        return queryEntries(new QFilter("id", "=", ecoBomId).and(new QFilter("entry.entrygroupno", "=", groupNo)));
    }

    /** True when the stored group (product row, group no) has a key row other than the given entries. */
    public static boolean checkHasGroupKey(Long pentryId, String groupNo, Set<Long> selEntryIds) {
        for (DynamicObject r : groupRows(pentryId, groupNo)) {
            if (r.getBoolean("groupkey") && isGroupMode(r.getString("entrymode"))
                    && (selEntryIds == null || !selEntryIds.contains(r.getLong("entryid")))) {
                return true;
            }
        }
        return false;
    }

    /** Act time of the stored key row of the group, or null. */
    public static Date getGroupNoEcoBomKeyActtime(Long pentryId, String groupNo) {
        for (DynamicObject r : groupRows(pentryId, groupNo)) {
            if (r.getBoolean("groupkey") && isGroupMode(r.getString("entrymode"))) {
                return r.getDate("acttime");
            }
        }
        return null;
    }

    /**
     * Stored group rows of the product rows not among the given entries: "A" and "E" map
     * union(product row id, group no) to an act time text.
     */
    public static Map<String, Map<String, String>> getOtherGroupNos(Set<Long> pentryIds, Set<Long> entryIds,
            Set<Long> noGroupIds) {
        Map<String, Map<String, String>> result = new HashMap<>(4);
        result.put("A", new HashMap<String, String>(16));
        result.put("E", new HashMap<String, String>(16));
        if (pentryIds == null || pentryIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection pentries = QueryServiceHelper.query(ECOBILL, "pentry.id pentryid,pentry.ecobomid ecobomid",
                new QFilter[] {new QFilter("pentry.id", "in", pentryIds)});
        Map<Long, Long> pentryByBom = new HashMap<>(16);
        for (DynamicObject p : pentries) {
            pentryByBom.put(p.getLong("ecobomid"), p.getLong("pentryid"));
        }
        if (pentryByBom.isEmpty()) {
            return result;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject r : queryEntries(new QFilter("id", "in", pentryByBom.keySet()))) {
            long id = r.getLong("entryid");
            String groupNo = r.getString("entrygroupno");
            String mode = r.getString("entrymode");
            if (PlatformUtils.isNullString(groupNo) || !isGroupMode(mode) || entryIds != null && entryIds.contains(id)
                    || noGroupIds != null && noGroupIds.contains(id)) {
                continue;
            }
            Date act = r.getDate("acttime");
            String key = PlatformUtils.getUnionString(pentryByBom.get(r.getLong("ecobomid")), groupNo);
            result.get(mode).put(key, act == null ? "" : sdf.format(act));
        }
        return result;
    }

    /** Puts the entries of src (may be null) that dst lacks into dst. */
    public static void addToMap(Map<String, String> src, Map<String, String> dst) {
        if (src == null || dst == null) {
            return;
        }
        for (Map.Entry<String, String> e : src.entrySet()) {
            if (!dst.containsKey(e.getKey())) {
                dst.put(e.getKey(), e.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- ref numbers

    private static DynamicObjectCollection openRefRows(Set<String> refNos) {
        return queryEntries(new QFilter("entry.entryrefno", "in", refNos));
    }

    /** The ref numbers with stored rows estimating or estimated (inclEstimating) or estimated only. */
    public static Set<String> checkRefnoIsEnd(Set<String> refNos, boolean inclEstimating) {
        Set<String> result = new HashSet<>(16);
        if (refNos == null || refNos.isEmpty()) {
            return result;
        }
        for (DynamicObject r : openRefRows(refNos)) {
            String status = r.getString("estimatestatus");
            if ("C".equals(status) || inclEstimating && "B".equals(status)) {
                result.add(r.getString("entryrefno"));
            }
        }
        return result;
    }

    /** True when the ref number has a stored open key row other than the given entries. */
    public static boolean checkHasRefKey(String refNo, Set<Long> entryIds) {
        Set<String> refs = new HashSet<>(1);
        refs.add(refNo);
        for (DynamicObject r : openRefRows(refs)) {
            if (r.getBoolean("refkey") && !"C".equals(r.getString("estimatestatus"))
                    && (entryIds == null || !entryIds.contains(r.getLong("entryid")))) {
                return true;
            }
        }
        return false;
    }

    /** Stored open ref key rows: entry id to ref number. */
    public static Map<Long, String> getRefKeyEntryIdSet(Set<String> refNos) {
        Map<Long, String> map = new HashMap<>(16);
        if (refNos == null || refNos.isEmpty()) {
            return map;
        }
        for (DynamicObject r : openRefRows(refNos)) {
            if (r.getBoolean("refkey") && !"C".equals(r.getString("estimatestatus"))) {
                map.put(r.getLong("entryid"), r.getString("entryrefno"));
            }
        }
        return map;
    }

    /** Ref number to (eco BOM id to change type id) of the stored rows outside the given eco BOMs. */
    public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refNos, Set<Long> ecoBomIds) {
        Map<String, Map<Long, Long>> map = new HashMap<>(16);
        if (refNos == null || refNos.isEmpty()) {
            return map;
        }
        Map<Long, String> refByBom = new HashMap<>(16);
        for (DynamicObject r : openRefRows(refNos)) {
            long bomId = r.getLong("ecobomid");
            if (ecoBomIds == null || !ecoBomIds.contains(bomId)) {
                refByBom.put(bomId, r.getString("entryrefno"));
            }
        }
        Map<Long, DynamicObject> pentries = getPEntryByEcoBom(refByBom.keySet());
        for (Map.Entry<Long, String> e : refByBom.entrySet()) {
            DynamicObject p = pentries.get(e.getKey());
            map.computeIfAbsent(e.getValue(), k -> new HashMap<>(16)).put(e.getKey(), p == null ? 0L : p.getLong("ecotype"));
        }
        return map;
    }

    /** Ref number to the act time of its stored open key row; never null. */
    public static Map<String, Date> getRefEcoBomKeyActtime(Set<String> refNos) {
        Map<String, Date> map = new HashMap<>(16);
        if (refNos == null || refNos.isEmpty()) {
            return map;
        }
        for (DynamicObject r : openRefRows(refNos)) {
            if (r.getBoolean("refkey") && !"C".equals(r.getString("estimatestatus")) && r.getDate("acttime") != null) {
                map.put(r.getString("entryrefno"), r.getDate("acttime"));
            }
        }
        return map;
    }

    // ---------------------------------------------------------------- key rows

    /**
     * Recomputes the key flags: group keys of the eco BOMs, and ref keys of every ref number on
     * them or named in refNosToClear. A group or ref number keeps one key row: the first flagged
     * one; with none flagged, the system picks one (the first group row, the earliest ref row)
     * unless keys are edited by hand. Rows without a number lose their flag.
     */
    public static void updateEcoBomKeyByEcoBomId(Set<Long> ecoBomIds, Map<Long, Set<String>> refNosToClear) {
        if (ecoBomIds == null || ecoBomIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> boms = new LinkedHashMap<>(16);
        for (Long id : ecoBomIds) {
            loadBom(boms, id);
        }
        Map<Long, DynamicObject> pentries = getPEntryByEcoBom(ecoBomIds);
        Map<Long, DynamicObject> typeCache = new HashMap<>(16);
        Set<String> refNos = new HashSet<>(16);
        for (Long id : ecoBomIds) {
            DynamicObject bom = boms.get(id);
            if (bom == null) {
                continue;
            }
            boolean manual = isEditMode(ecoTypeOf(pentries.get(id), typeCache), "groupkeytype");
            Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
            for (DynamicObject e : bom.getDynamicObjectCollection("entry")) {
                String groupNo = e.getString("entrygroupno");
                if (PlatformUtils.isNullString(groupNo) || !isGroupMode(e.getString("entrymode"))) {
                    e.set("groupkey", false);
                } else {
                    add(groups, groupNo, e);
                }
                if (PlatformUtils.isNullString(e.getString("entryrefno"))) {
                    e.set("refkey", false);
                } else if (!"C".equals(e.getString("estimatestatus"))) {
                    refNos.add(e.getString("entryrefno"));
                }
            }
            for (List<DynamicObject> rows : groups.values()) {
                pickKey(rows, "groupkey", manual);
            }
            if (refNosToClear != null && refNosToClear.get(id) != null) {
                refNos.addAll(refNosToClear.get(id));
            }
        }
        if (!refNos.isEmpty()) {
            Map<String, List<DynamicObject>> refs = new LinkedHashMap<>(16);
            Map<String, Long> refBom = new HashMap<>(16);
            for (DynamicObject r : openRefRows(refNos)) {
                if (!isRefMode(r.getString("entrymode")) || "C".equals(r.getString("estimatestatus"))) {
                    continue;
                }
                DynamicObject bom = loadBom(boms, r.getLong("ecobomid"));
                DynamicObject e = bom == null ? null : findEntry(bom, r.getLong("entryid"));
                if (e != null) {
                    add(refs, r.getString("entryrefno"), e);
                    refBom.putIfAbsent(r.getString("entryrefno"), r.getLong("ecobomid"));
                }
            }
            Map<Long, DynamicObject> refPentries = getPEntryByEcoBom(new HashSet<>(refBom.values()));
            for (Map.Entry<String, List<DynamicObject>> e : refs.entrySet()) {
                List<DynamicObject> rows = e.getValue();
                rows.sort((a, b) -> compareDate(a.getDate("acttime"), b.getDate("acttime")));
                boolean manual = isEditMode(ecoTypeOf(refPentries.get(refBom.get(e.getKey())), typeCache), "refkeytype");
                pickKey(rows, "refkey", manual);
            }
        }
        SaveServiceHelper.save(boms.values().toArray(new DynamicObject[0]));
    }

    private static int compareDate(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareTo(b);
    }

    private static void pickKey(List<DynamicObject> rows, String flag, boolean manual) {
        DynamicObject key = null;
        for (DynamicObject r : rows) {
            if (r.getBoolean(flag)) {
                key = r;
                break;
            }
        }
        if (key == null && !manual) {
            key = rows.get(0);
        }
        for (DynamicObject r : rows) {
            r.set(flag, r == key);
        }
    }

    private static void add(Map<String, List<DynamicObject>> map, String key, DynamicObject row) {
        map.computeIfAbsent(key, k -> new ArrayList<>(4)).add(row);
    }

    private static DynamicObject loadBom(Map<Long, DynamicObject> boms, long id) {
        if (!boms.containsKey(id)) {
            DynamicObject bom = BusinessDataServiceHelper.loadSingle(id, ECOBOM);
            if (bom == null) {
                return null;
            }
            boms.put(id, bom);
        }
        return boms.get(id);
    }

    private static DynamicObject findEntry(DynamicObject bom, long entryId) {
        for (DynamicObject e : bom.getDynamicObjectCollection("entry")) {
            if (e.getLong("id") == entryId) {
                return e;
            }
        }
        return null;
    }

    private static DynamicObject ecoTypeOf(DynamicObject pentry, Map<Long, DynamicObject> cache) {
        long typeId = pentry == null ? 0L : pentry.getLong("ecotype");
        if (typeId == 0L) {
            return null;
        }
        if (!cache.containsKey(typeId)) {
            cache.put(typeId, BusinessDataServiceHelper.loadSingle(typeId, "pdm_ecotype"));
        }
        return cache.get(typeId);
    }

    /**
     * The key row governing each entry: the open ref key row of its ref number, else the key row
     * of its group. Rows carry entryid, acttime, groupkey and refkey; one object per key row is
     * shared by all entries it governs, so an act time set on it is seen by the others. cache
     * receives key entry id to the entries it governs.
     */
    public static Map<Long, DynamicObject> getKeyEcoBomEntry(Set<Long> entryIds, Map<Long, Set<Long>> cache) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        Map<Long, DynamicObject> rows = queryEntryMap(entryIds);
        if (rows.isEmpty()) {
            return result;
        }
        Set<String> refNos = new HashSet<>(16);
        Set<Long> bomIds = new HashSet<>(16);
        for (DynamicObject r : rows.values()) {
            if (!PlatformUtils.isNullString(r.getString("entryrefno"))) {
                refNos.add(r.getString("entryrefno"));
            }
            bomIds.add(r.getLong("ecobomid"));
        }
        Map<String, DynamicObject> refKeys = new HashMap<>(16);
        Map<Long, DynamicObject> keyObjects = new HashMap<>(16);
        if (!refNos.isEmpty()) {
            for (DynamicObject k : openRefRows(refNos)) {
                if (k.getBoolean("refkey") && !"C".equals(k.getString("estimatestatus"))) {
                    refKeys.putIfAbsent(k.getString("entryrefno"), shared(keyObjects, k));
                }
            }
        }
        Map<String, DynamicObject> groupKeys = new HashMap<>(16);
        for (DynamicObject k : queryEntries(new QFilter("id", "in", bomIds))) {
            if (k.getBoolean("groupkey") && !PlatformUtils.isNullString(k.getString("entrygroupno"))) {
                groupKeys.putIfAbsent(k.getLong("ecobomid") + "_" + k.getString("entrygroupno"), shared(keyObjects, k));
            }
        }
        for (DynamicObject r : rows.values()) {
            DynamicObject key = null;
            if (!PlatformUtils.isNullString(r.getString("entryrefno"))) {
                key = refKeys.get(r.getString("entryrefno"));
            }
            if (key == null && !PlatformUtils.isNullString(r.getString("entrygroupno")) && isGroupMode(r.getString("entrymode"))) {
                key = groupKeys.get(r.getLong("ecobomid") + "_" + r.getString("entrygroupno"));
            }
            if (key != null) {
                long id = r.getLong("entryid");
                result.put(id, key);
                if (cache != null) {
                    cache.computeIfAbsent(key.getLong("entryid"), k -> new HashSet<>(8)).add(id);
                }
            }
        }
        return result;
    }

    private static DynamicObject shared(Map<Long, DynamicObject> keyObjects, DynamicObject row) {
        return keyObjects.computeIfAbsent(row.getLong("entryid"), k -> row);
    }

    /**
     * Brings the act times of the changed entries' groups and refs in line with their key rows
     * (a C row follows its B row; A and C rows are valid from their act time) and saves the eco
     * BOMs. Returns the rows to push to the manufacturing BOMs: the entries and all they tie.
     */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomEntryIds, String opKey) {
        Set<Long> all = relatedEntryIds(ecoBomEntryIds, true);
        Map<Long, DynamicObject> keys = getKeyEcoBomEntry(all, null);
        Map<Long, DynamicObject> rows = queryEntryMap(all);
        Map<Long, DynamicObject> boms = new LinkedHashMap<>(16);
        Set<Long> changedBoms = new HashSet<>(16);
        for (DynamicObject r : rows.values()) {
            DynamicObject key = keys.get(r.getLong("entryid"));
            if (key == null || key.getDate("acttime") == null) {
                continue;
            }
            DynamicObject bom = loadBom(boms, r.getLong("ecobomid"));
            DynamicObject e = bom == null ? null : findEntry(bom, r.getLong("entryid"));
            if (e != null && setActTime(bom, e, key.getDate("acttime"))) {
                changedBoms.add(r.getLong("ecobomid"));
            }
        }
        List<DynamicObject> save = new ArrayList<>(changedBoms.size());
        for (Long id : changedBoms) {
            save.add(boms.get(id));
        }
        if (!save.isEmpty()) {
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        }
        return new ArrayList<DynamicObject>(queryEntryMap(all).values());
    }

    /** Sets an eco row's act time (and its C partner's); true when something changed. */
    private static boolean setActTime(DynamicObject bom, DynamicObject e, Date act) {
        boolean changed = !act.equals(e.getDate("acttime"));
        e.set("acttime", act);
        String mode = e.getString("entrymode");
        if ("A".equals(mode) || "C".equals(mode)) {
            e.set("entryvaliddate", act);
        } else if ("B".equals(mode)) {
            for (DynamicObject c : bom.getDynamicObjectCollection("entry")) {
                if ("C".equals(c.getString("entrymode")) && c.getLong("entrybomentryid") == e.getLong("entrybomentryid")) {
                    changed |= !act.equals(c.getDate("acttime"));
                    c.set("acttime", act);
                    c.set("entryvaliddate", act);
                }
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- continuity points

    /** BOM rows an eco row touches: the row it changes (B, C, E) and the row it made (A, C). */
    private static Set<Long> touched(DynamicObject r) {
        Set<Long> set = new HashSet<>(4);
        if (r.getLong("entrybomentryid") != 0L && !"A".equals(r.getString("entrymode"))) {
            set.add(r.getLong("entrybomentryid"));
        }
        if (r.getLong("bomentry") != 0L && isMadeMode(r.getString("entrymode"))) {
            set.add(r.getLong("bomentry"));
        }
        return set;
    }

    private static DynamicObjectCollection rowsTouching(Set<Long> bomEntryIds) {
        return queryEntries(new QFilter("entry.entrybomentryid", "in", bomEntryIds)
                .or(new QFilter("entry.bomentry", "in", bomEntryIds)));
    }

    /** Entry id to the entries of other eco BOMs on the same BOM rows (continuity points). */
    public static Map<Long, Set<Long>> getContinuityEcnIdMap(Set<Long> entryIds) {
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject r : queryEntryMap(entryIds).values()) {
            Set<Long> t = touched(r);
            Set<Long> points = new HashSet<>(8);
            if (!t.isEmpty()) {
                for (DynamicObject o : rowsTouching(t)) {
                    Set<Long> ot = touched(o);
                    ot.retainAll(t);
                    if (o.getLong("ecobomid") != r.getLong("ecobomid") && !ot.isEmpty()) {
                        points.add(o.getLong("entryid"));
                    }
                }
            }
            map.put(r.getLong("entryid"), points);
        }
        return map;
    }

    /** BOM row id to the billno of another ECN whose rows on that BOM row carry the ref number. */
    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> mftBomEntryIds, Long ecoId) {
        Map<Long, String> map = new HashMap<>(16);
        if (PlatformUtils.isNullString(refNo) || mftBomEntryIds == null || mftBomEntryIds.isEmpty()) {
            return map;
        }
        Map<Long, Set<Long>> bomsByRow = new HashMap<>(16);
        for (DynamicObject o : rowsTouching(mftBomEntryIds)) {
            if (!refNo.equals(o.getString("entryrefno"))) {
                continue;
            }
            Set<Long> t = touched(o);
            t.retainAll(mftBomEntryIds);
            for (Long rowId : t) {
                bomsByRow.computeIfAbsent(rowId, k -> new HashSet<>(4)).add(o.getLong("ecobomid"));
            }
        }
        Set<Long> allBoms = new HashSet<>(16);
        for (Set<Long> s : bomsByRow.values()) {
            allBoms.addAll(s);
        }
        Map<Long, DynamicObject> bills = getPEntryByEcoBom(allBoms);
        for (Map.Entry<Long, Set<Long>> e : bomsByRow.entrySet()) {
            for (Long bomId : e.getValue()) {
                DynamicObject bill = bills.get(bomId);
                if (bill != null && (ecoId == null || bill.getLong("id") != ecoId.longValue())) {
                    map.put(e.getKey(), bill.getString("billno"));
                }
            }
        }
        return map;
    }

    /**
     * The continuity points following the updated rows: rows of other eco BOMs that change a BOM
     * row these rows made. They are marked as continuity points (continuouspoint B) and returned
     * as savable entry objects.
     */
    public static List<DynamicObject> updateContinuityPointEcnData(List<DynamicObject> updateList, String opKey,
            Set<Long> selectIds) {
        List<DynamicObject> result = new ArrayList<>(16);
        Set<Long> ids = entryIdsOf(updateList);
        Set<Long> made = new HashSet<>(16);
        Map<Long, DynamicObject> rows = queryEntryMap(relatedEntryIds(ids, false));
        for (DynamicObject r : rows.values()) {
            if (r.getLong("bomentry") != 0L && isMadeMode(r.getString("entrymode"))) {
                made.add(r.getLong("bomentry"));
            }
        }
        if (made.isEmpty()) {
            return result;
        }
        Set<Long> pointIds = new HashSet<>(16);
        for (DynamicObject o : queryEntries(new QFilter("entry.entrybomentryid", "in", made))) {
            if (!rows.containsKey(o.getLong("entryid")) && !"A".equals(o.getString("entrymode"))) {
                pointIds.add(o.getLong("entryid"));
            }
        }
        for (DynamicObject p : getAllEcoBomEntryDynamicObject(pointIds)) {
            p.set("continuouspoint", "B");
            result.add(p);
        }
        if (!result.isEmpty()) {
            SaveServiceHelper.update(result.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * Keeps the continuity points in step with the rows before them: a point's copy of the BOM
     * row's valid date becomes the act time of the row that made it. The points join updateList.
     */
    public static void updateRefDataByPoint(List<DynamicObject> pointList, Set<Long> selectIds,
            List<DynamicObject> updateList) {
        Set<Long> ids = entryIdsOf(updateList);
        Map<Long, Date> startByMade = new HashMap<>(16);
        for (DynamicObject r : queryEntryMap(relatedEntryIds(ids, false)).values()) {
            if (r.getLong("bomentry") != 0L && isMadeMode(r.getString("entrymode"))) {
                startByMade.put(r.getLong("bomentry"), r.getDate("acttime"));
            }
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject p : pointList) {
            Date start = startByMade.get(p.getLong("entrybomentryid"));
            if (start != null) {
                p.set("entryvaliddate", start);
                changed.add(p);
                if (!ids.contains(entryIdOf(p))) {
                    updateList.add(p);
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    // ---------------------------------------------------------------- BOM push

    /**
     * Pushes eco rows of audited bills to the manufacturing BOMs (the eco BOM's bomid, else the
     * product row's BOM) as ECNUtil.applyEcoEntries does, and saves the BOMs and eco BOMs.
     */
    public static void updateMftBomData(List<DynamicObject> ecoBomEntryList, String opKey) {
        if (ecoBomEntryList == null || ecoBomEntryList.isEmpty()) {
            return;
        }
        Set<Long> ids = relatedEntryIds(entryIdsOf(ecoBomEntryList), false);
        Map<Long, Set<Long>> idsByBom = new LinkedHashMap<>(16);
        for (DynamicObject r : queryEntryMap(ids).values()) {
            idsByBom.computeIfAbsent(r.getLong("ecobomid"), k -> new HashSet<>(8)).add(r.getLong("entryid"));
        }
        Map<Long, DynamicObject> pentries = getPEntryByEcoBom(idsByBom.keySet());
        List<DynamicObject> save = new ArrayList<>(16);
        StringBuilder err = new StringBuilder();
        for (Map.Entry<Long, Set<Long>> e : idsByBom.entrySet()) {
            DynamicObject pentry = pentries.get(e.getKey());
            if (pentry == null || !"C".equals(pentry.getString("billstatus"))) {
                continue;
            }
            DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(e.getKey(), ECOBOM);
            long bomId = ecoBom == null ? 0L : ecoBom.getLong("bomid");
            if (bomId == 0L) {
                bomId = pentry.getLong("pentrybom");
            }
            DynamicObject mftBom = bomId == 0L ? null : BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
            if (mftBom == null) {
                continue;
            }
            err.append(ECNUtil.applyEcoEntries(mftBom, ecoBom, e.getValue()));
            save.add(mftBom);
            save.add(ecoBom);
        }
        if (err.length() > 0) {
            throw new kd.bos.exception.KDBizException(err.toString());
        }
        if (!save.isEmpty()) {
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        }
    }
}
