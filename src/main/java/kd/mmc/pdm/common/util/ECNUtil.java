package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Executes engineering changes: the rows of an eco BOM (pdm_ecobom) are applied to the
 * manufacturing BOM (pdm_mftbom) as their entry mode says.
 * <ul>
 * <li>A: a new component row, valid from the act time to the row's invalid date;</li>
 * <li>B: the changed BOM row (entrybomentryid) ends at the act time, and its after image, the C
 * row with the same entrybomentryid, becomes a new BOM row from the act time to the old row's
 * invalid date;</li>
 * <li>E: the BOM row (entrybomentryid) ends at the act time.</li>
 * </ul>
 * The BOM row made for an A or C row is written back to the eco row's bomentry, so applying the
 * same rows again (after an act time change) moves the dates instead of adding rows.
 */
public final class ECNUtil {

    /** Eco BOM entry fields that describe the change itself and are not copied to the BOM. */
    private static final Set<String> ECO_ONLY = new HashSet<>(java.util.Arrays.asList("id", "seq", "entrymode",
            "acttime", "transtartdate", "tranqty", "usedqty", "estimatestatus", "groupkey", "refkey",
            "entrygroupno", "entryrefno", "entrybomentryid", "bomentry", "continuouspoint", "iscanestimate",
            "entryecnid", "entryecnno", "entrynumber", "entryseq", "entryvaliddate", "entryinvaliddate"));

    /** Header fields of the eco BOM that are not copied to a new manufacturing BOM. */
    private static final Set<String> HEAD_SKIP = new HashSet<>(java.util.Arrays.asList("id", "entry", "bomid",
            "status", "billstatus"));

    private ECNUtil() {
    }

    /**
     * Executes an audited ECN: every product row's eco BOM is applied to the row's BOM (or, for
     * version control "D" or a row without a BOM, to a new BOM made from the eco BOM). All rows of
     * the bill are applied or none: on an error nothing is saved.
     *
     * @param ecn  the ECN bill (pdm_eco / pdm_bom_eco) with its pentry rows
     * @param save true to store the BOMs, eco BOMs and the rows' execution status
     * @param opKey the operation that triggered the execution (for messages only)
     * @return "" on success, else the error text
     */
    public static String exeECNOp(DynamicObject ecn, boolean save, String opKey) {
        if (ecn == null) {
            return "";
        }
        String billNo = ecn.getString("billno");
        StringBuilder err = new StringBuilder();
        List<DynamicObject> toSave = new ArrayList<>(16);
        List<DynamicObject> execRows = new ArrayList<>(16);
        DynamicObjectCollection pentry = ecn.getDynamicObjectCollection("pentry");
        for (DynamicObject row : pentry) {
            long ecoBomId = row.getLong("ecobomid");
            if (ecoBomId == 0L) {
                continue;
            }
            DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom");
            if (ecoBom == null) {
                err.append(String.format(ResManager.loadKDString("变更单[%1$s]第%2$s行：找不到工程变更BOM。", "ECNUtil_0",
                        "mmc-pdm-common"), billNo, row.get("seq"))).append("\r\n");
                continue;
            }
            DynamicObject bomRef = row.getDynamicObject("pentrybom");
            DynamicObject mftBom;
            if ("D".equals(row.getString("entryversioncontrol")) || bomRef == null) {
                mftBom = newMftBom(ecoBom);
            } else {
                mftBom = BusinessDataServiceHelper.loadSingle(bomRef.getPkValue(), "pdm_mftbom");
                if (mftBom == null) {
                    err.append(String.format(ResManager.loadKDString("变更单[%1$s]第%2$s行：找不到物料清单。", "ECNUtil_1",
                            "mmc-pdm-common"), billNo, row.get("seq"))).append("\r\n");
                    continue;
                }
            }
            String msg = applyEcoEntries(mftBom, ecoBom, null);
            if (!msg.isEmpty()) {
                err.append(String.format(ResManager.loadKDString("变更单[%1$s]第%2$s行：", "ECNUtil_2", "mmc-pdm-common"),
                        billNo, row.get("seq"))).append(msg);
                continue;
            }
            toSave.add(mftBom);
            toSave.add(ecoBom);
            execRows.add(row);
        }
        if (err.length() > 0 || !save) {
            return err.toString();
        }
        Date now = new Date();
        for (DynamicObject row : execRows) {
            row.set("pentryexecstatus", "B");
            row.set("pentryexecdate", now);
        }
        TXHandle tx = TX.required();
        try {
            if (!toSave.isEmpty()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
            SaveServiceHelper.save(new DynamicObject[] {ecn});
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        return "";
    }

    /** The pk of an object as Long; null for null, 0 for an object without pk. */
    public static Long getDynamicObjectId(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk.toString())) {
            return 0L;
        }
        return Long.valueOf(pk.toString());
    }

    /**
     * Applies eco BOM rows to a loaded manufacturing BOM; nothing is saved. Rows not in entryIds
     * are left alone (null = all rows); a C row goes with its B row.
     *
     * @return "" or the error lines
     */
    public static String applyEcoEntries(DynamicObject mftBom, DynamicObject ecoBom, Set<Long> entryIds) {
        StringBuilder err = new StringBuilder();
        DynamicObjectCollection bomEntries = mftBom.getDynamicObjectCollection("entry");
        Map<Long, DynamicObject> bomById = new HashMap<>(16);
        for (DynamicObject be : bomEntries) {
            bomById.put(be.getLong("id"), be);
        }
        DynamicObjectCollection ecoEntries = ecoBom.getDynamicObjectCollection("entry");
        Map<Long, DynamicObject> afterBySource = new HashMap<>(16);
        Set<Long> beforeSources = new HashSet<>(16);
        for (DynamicObject ee : ecoEntries) {
            if ("C".equals(ee.getString("entrymode"))) {
                afterBySource.put(ee.getLong("entrybomentryid"), ee);
            } else if ("B".equals(ee.getString("entrymode"))) {
                beforeSources.add(ee.getLong("entrybomentryid"));
            }
        }
        for (DynamicObject ee : ecoEntries) {
            String mode = ee.getString("entrymode");
            long source = ee.getLong("entrybomentryid");
            boolean chosen = entryIds == null || entryIds.contains(ee.getLong("id"));
            if ("C".equals(mode)) {
                // A C row is applied with its B row; alone only when it has none.
                if (beforeSources.contains(source) || !chosen) {
                    continue;
                }
            } else if (!chosen) {
                DynamicObject after = afterBySource.get(source);
                if (!"B".equals(mode) || after == null || !entryIds.contains(after.getLong("id"))) {
                    continue;
                }
            }
            Date actTime = actTime(ee);
            if ("A".equals(mode)) {
                Date invalid = ee.getDate("entryinvaliddate");
                putRow(bomEntries, bomById, ee, actTime, invalid != null ? invalid : OPEN_END);
            } else if ("B".equals(mode) || "C".equals(mode) || "E".equals(mode)) {
                DynamicObject old = bomById.get(source);
                if (old == null) {
                    err.append(String.format(ResManager.loadKDString("物料清单[%1$s]不存在分录[%2$s]。", "ECNUtil_3",
                            "mmc-pdm-common"), mftBom.getString("number"), source)).append("\r\n");
                    continue;
                }
                Date oldInvalid = ee.getDate("entryinvaliddate");
                if (oldInvalid == null) {
                    oldInvalid = old.getDate("entryinvaliddate");
                }
                old.set("entryinvaliddate", actTime);
                if (!"E".equals(mode)) {
                    DynamicObject after = "C".equals(mode) ? ee : afterBySource.get(source);
                    if (after != null) {
                        putRow(bomEntries, bomById, after, actTime, oldInvalid);
                    }
                }
            }
        }
        return err.toString();
    }

    /** The end of an added row that has none: the invalid date the BOM forms default to. */
    private static final Date OPEN_END = new java.util.GregorianCalendar(2999, java.util.Calendar.DECEMBER, 31).getTime();

    /** The act time of an eco row, else its valid date, else now. */
    private static Date actTime(DynamicObject ecoEntry) {
        Date d = ecoEntry.getDate("acttime");
        if (d == null) {
            d = ecoEntry.getDate("entryvaliddate");
        }
        return d == null ? new Date() : d;
    }

    /** Creates (or, when made before, updates) the BOM row of an A or C eco row. */
    private static void putRow(DynamicObjectCollection bomEntries, Map<Long, DynamicObject> bomById,
            DynamicObject ecoEntry, Date validDate, Date invalidDate) {
        DynamicObject row = bomById.get(ecoEntry.getLong("bomentry"));
        if (row == null) {
            row = bomEntries.addNew();
            long id = ID.genLongId();
            row.set("id", id);
            row.set("seq", bomEntries.size());
            bomById.put(id, row);
            ecoEntry.set("bomentry", id);
        }
        for (IDataEntityProperty p : ecoEntry.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            Object v = ecoEntry.get(name);
            if (ECO_ONLY.contains(name) || v instanceof DynamicObjectCollection) {
                continue;
            }
            row.set(name, v);
        }
        row.set("entryvaliddate", validDate);
        row.set("entryinvaliddate", invalidDate);
    }

    /** A new manufacturing BOM with the eco BOM's header; the eco BOM points at it afterwards. */
    private static DynamicObject newMftBom(DynamicObject ecoBom) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        for (IDataEntityProperty p : ecoBom.getDynamicObjectType().getProperties()) {
            Object v = ecoBom.get(p.getName());
            if (!HEAD_SKIP.contains(p.getName()) && !(v instanceof DynamicObjectCollection)) {
                bom.set(p.getName(), v);
            }
        }
        long id = ID.genLongId();
        bom.set("id", id);
        bom.set("status", "C");
        bom.set("enable", "1");
        ecoBom.set("bomid", id);
        return bom;
    }
}
