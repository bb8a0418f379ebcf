/*
 * Turns audited ECO rows into proposed changes to the component lists of open orders, and can then
 * carry those changes out. getEffectAllData widens the chosen entries and collects their audited
 * bills and BOMs. compute checks each lead ECO row against every order built from that BOM and
 * emits grid rows tagged with a change type and a batch id. createStockChangeByKey passes those
 * rows to AddEffectOrderBillBusiness to make change bills. submitAndAuditXStock then submits and
 * audits the bills, and applyToStocks writes the audited ones back to the orders in one
 * transaction.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * The changes audited ECO rows cause on the component lists of open orders.
 * <p>
 * Component list of an open order ({@value #STOCK}): billno, ordertype, bomid (the pdm_mftbom it
 * was built from), qty, planstartdate, closed; entry stockentry: seq, material (bd_material),
 * bomentryid, workstation, qtynumerator, qtydenominator, reqqty, parententryid (the row a
 * phantom's child comes from). An order takes a change when it starts at or after the act time.
 * <p>
 * Each change gives one grid row per order row: change type A (row changed: B/C), B (row removed:
 * E, and the children of changed or removed rows), C (material added: A). The rows one ECO
 * product row causes on one order are a batch: they share a samebatchid and go into one change
 * together, so they must share one act time.
 */
public class GetEcoEffectOrderBusiness {

    static final String STOCK = "mmc_orderstock";
    /**
     * Entity of the change bills that are submitted, audited and read back by applyToStocks.
     */
    static final String STOCK_CHANGE = "mmc_stockchange";

    /** Batch ids stay above the int range so they come back as Long from JSON text. */
    private static final long BATCH_BASE = 1L << 32;

    /**
     * Resource project under which the log texts are looked up by ResManager.
     */
    private static final String PROJECT = "mmc-pdm-business";

    /**
     * Shared instance; the class has no instance fields, and each call builds its own maps.
     */
    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * The entries with their B/C partners (and, with isQueryRefData, their group and ref
     * members), the audited ECO bills holding them and the BOMs they change: keys
     * allEcoBomEntryIdSet, ecoBillIdSet, childBomIdSet.
     */
    public Map<String, Set<Long>> getEffectAllData(Set<Long> ecoBomEntryIds, boolean isQueryRefData) {
        // The widened set is returned as is under allEcoBomEntryIdSet, so the later grid step sees
        // the partner and ref rows too.
        Set<Long> all = EcoUtils.relatedEntryIds(ecoBomEntryIds, isQueryRefData);
        Set<Long> ecoBomIds = new HashSet<>(16);
        for (DynamicObject r : EcoUtils.queryEntryMap(all).values()) {
            ecoBomIds.add(r.getLong("ecobomid"));
        }
        Set<Long> bills = new HashSet<>(16);
        Set<Long> boms = new HashSet<>(16);
        Map<Long, DynamicObject> pentries = EcoUtils.getPEntryByEcoBom(ecoBomIds);
        for (Map.Entry<Long, DynamicObject> e : pentries.entrySet()) {
            // Only product entries whose bill status is "C" count; others add to neither the bill
            // set nor the BOM set.
            if ("C".equals(e.getValue().getString("billstatus"))) {
                bills.add(e.getValue().getLong("id"));
                boms.add(bomOf(e.getKey(), e.getValue()));
            }
        }
        Map<String, Set<Long>> map = new HashMap<>(4);
        map.put("allEcoBomEntryIdSet", all);
        map.put("ecoBillIdSet", bills);
        map.put("childBomIdSet", boms);
        return map;
    }

    /**
     * Reads bomid from the ECO BOM row; when that row is missing or its bomid is 0, falls back to
     * pentrybom of the product entry. For example, bomid 0 with pentrybom 55 gives 55.
     */
    private static long bomOf(Long ecoBomId, DynamicObject pentry) {
        DynamicObject row = QueryServiceHelper.queryOne(EcoUtils.ECOBOM, "bomid",
                new QFilter[] {new QFilter("id", "=", ecoBomId)});
        long bomId = row == null ? 0L : row.getLong("bomid");
        return bomId != 0L ? bomId : pentry.getLong("pentrybom");
    }

    /** The grid rows; with a progress page id the progress goes to that page's cache. */
    public List<Map<String, Object>> genDiffStockData(Set<Long> childBomIds, Set<Long> ecoBillIds,
            Set<Long> ecoBomEntryIds, String progressPageId) {
        // A null log keeps appendLog from doing any work on this path.
        return compute(childBomIds, ecoBillIds, ecoBomEntryIds, progressPageId, null);
    }

    /** The analysis of genDiffStockData as text: per ECO row the orders looked at and why. */
    public String genDiffStockDataWithLog(Set<Long> childBomIds, Set<Long> ecoBillIds, Set<Long> ecoBomEntryIds,
            String progressPageId) {
        StringBuilder log = new StringBuilder();
        // Runs the same analysis with no progress page, keeping only the log text; the returned
        // grid rows are dropped.
        compute(childBomIds, ecoBillIds, ecoBomEntryIds, null, log);
        return log.toString();
    }

    /**
     * Shared worker for both public entry points. It returns an empty list when there are no
     * entries or no BOMs, and otherwise renumbers seq across every emitted row before returning.
     */
    private List<Map<String, Object>> compute(Set<Long> childBomIds, Set<Long> ecoBillIds, Set<Long> entryIds,
            String pageId, StringBuilder log) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (entryIds == null || entryIds.isEmpty() || childBomIds == null || childBomIds.isEmpty()) {
            return rows;
        }
        // Used only to print act times in the log.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<Long, DynamicObject> entries = EcoUtils.queryEntryMap(entryIds);
        Set<Long> ecoBomIds = new HashSet<>(16);
        for (DynamicObject e : entries.values()) {
            ecoBomIds.add(e.getLong("ecobomid"));
        }
        Map<Long, DynamicObject> pentries = EcoUtils.getPEntryByEcoBom(ecoBomIds);
        // Caches bomOf per ECO BOM, so each BOM id is queried at most once across all lead rows.
        Map<Long, Long> bomByEcoBom = new HashMap<>(16);
        // Holds the mode C after-images, keyed "ecobomid_entrybomentryid". For example, ecobomid 7
        // and BOM entry 300 give "7_300", the same key a B row of that BOM and entry builds to
        // find its partner.
        Map<String, DynamicObject> afterRows = new HashMap<>(16);
        for (DynamicObject e : EcoUtils.queryEntries(new QFilter("id", "in", ecoBomIds))) {
            if ("C".equals(e.getString("entrymode"))) {
                afterRows.put(e.getLong("ecobomid") + "_" + e.getLong("entrybomentryid"), e);
            }
        }
        // One list per order, in query order; each element is one stock entry with the header
        // fields repeated, which is why stock.get(0) can serve as the header.
        Map<Long, List<DynamicObject>> stockRows = new LinkedHashMap<>(16);
        for (DynamicObject s : QueryServiceHelper.query(STOCK, "id,billno,ordertype,bomid,qty,planstartdate,closed,"
                + "stockentry.id entryid,stockentry.seq seq,stockentry.material material,stockentry.bomentryid bomentryid,"
                + "stockentry.workstation workstation,stockentry.reqqty reqqty,stockentry.parententryid parententryid",
                new QFilter[] {new QFilter("bomid", "in", childBomIds)})) {
            stockRows.computeIfAbsent(s.getLong("id"), k -> new ArrayList<>(8)).add(s);
        }
        List<DynamicObject> leads = new ArrayList<>(16);
        for (DynamicObject e : entries.values()) {
            String mode = e.getString("entrymode");
            DynamicObject p = pentries.get(e.getLong("ecobomid"));
            // Drops rows whose product entry is missing or whose bill is not in ecoBillIds; a null
            // ecoBillIds drops every row.
            if (p == null || ecoBillIds == null || !ecoBillIds.contains(p.getLong("id"))) {
                continue;
            }
            // Only A, B and E rows lead; C rows are reached only as the after-image of a B row.
            if ("A".equals(mode) || "B".equals(mode) || "E".equals(mode)) {
                leads.add(e);
            }
        }
        // Maps "pentryid_orderid" to a batch id, so every row one product entry causes on one
        // order shares a batch. The first key gets BATCH_BASE + 1 = 4294967297 and the second
        // 4294967298.
        Map<String, Long> batches = new HashMap<>(16);
        int done = 0;
        for (DynamicObject e : leads) {
            // Before each lead row, a set stop flag ends the loop and keeps the rows already
            // built. Progress is done*100/leads.size() capped at 99; with 3 of 4 done it is 75.
            // Inside the loop leads is never empty, so the division is defined.
            if (pageId != null && !pageId.isEmpty()) {
                PageCache pc = new PageCache(pageId);
                if ("1".equals(pc.get("opProgressStop"))) {
                    break;
                }
                pc.put("opProgressPro", String.valueOf(Math.min(99, done * 100 / leads.size())));
            }
            done++;
            DynamicObject pentry = pentries.get(e.getLong("ecobomid"));
            Long bomId = bomByEcoBom.get(e.getLong("ecobomid"));
            if (bomId == null) {
                bomId = bomOf(e.getLong("ecobomid"), pentry);
                bomByEcoBom.put(e.getLong("ecobomid"), bomId);
            }
            String mode = e.getString("entrymode");
            // Only B rows need an after-image; A and E rows keep after null.
            DynamicObject after = "B".equals(mode)
                    ? afterRows.get(e.getLong("ecobomid") + "_" + e.getLong("entrybomentryid")) : null;
            Date act = e.getDate("acttime");
            if (log != null) {
                appendLog(log, String.format(ResManager.loadKDString("%1$s %2$s/%3$s 实施时间%4$s：", "GetEcoEffectOrderBusiness_0", PROJECT),
                        pentry.getString("billno"), e.getLong("entryid"), mode, act == null ? "" : sdf.format(act)));
            }
            // && binds tighter than ||, so this skips rows with no act time, and B rows whose C
            // partner is missing.
            if (act == null || "B".equals(mode) && after == null) {
                appendLog(log, ResManager.loadKDString("  跳过：无实施时间或无变更后分录。", "GetEcoEffectOrderBusiness_1", PROJECT));
                continue;
            }
            // Skips an A row, or a B row's after-image, that has no BOM entry yet (0), since the
            // order could not be matched to it.
            if ("A".equals(mode) && e.getLong("bomentry") == 0L || after != null && after.getLong("bomentry") == 0L) {
                appendLog(log, ResManager.loadKDString("  跳过：尚未更新到物料清单。", "GetEcoEffectOrderBusiness_2", PROJECT));
                continue;
            }
            for (List<DynamicObject> stock : stockRows.values()) {
                DynamicObject head = stock.get(0);
                // Only orders built from this row's BOM are considered.
                if (head.getLong("bomid") != bomId) {
                    continue;
                }
                Date start = head.getDate("planstartdate");
                // Closed orders, and orders planned to start before the act time, are left out. An
                // order with no planned start is kept.
                if (head.getBoolean("closed") || start != null && start.before(act)) {
                    appendLog(log, String.format(ResManager.loadKDString("  %s：已关闭或计划开工早于实施时间。", "GetEcoEffectOrderBusiness_3", PROJECT),
                            head.getString("billno")));
                    continue;
                }
                // Row count before this order, used only to log how many rows it produced.
                int before = rows.size();
                String batchKey = pentry.getLong("pentryid") + "_" + head.getLong("id");
                Long batch = batches.get(batchKey);
                if (batch == null) {
                    batch = BATCH_BASE + batches.size() + 1;
                    batches.put(batchKey, batch);
                }
                // For an added material, a C row is emitted only when no entry of the order
                // already points at the new BOM entry. Its old qty is 0 and its new qty comes from
                // qtyOf.
                if ("A".equals(mode)) {
                    boolean has = false;
                    for (DynamicObject s : stock) {
                        has |= s.getLong("bomentryid") == e.getLong("bomentry");
                    }
                    if (!has) {
                        rows.add(row(batch, e, pentry, head, null, "C", e.getLong("bomentry"), e.getLong("entrymaterialid"),
                                BigDecimal.ZERO, qtyOf(head, e), 0L));
                    }
                } else {
                    for (DynamicObject s : stock) {
                        // Only stock rows built from the removed or changed BOM entry match. Rows
                        // with entryid 0 carry no stock entry and are skipped.
                        if (s.getLong("bomentryid") != e.getLong("entrybomentryid") || s.getLong("entryid") == 0L) {
                            continue;
                        }
                        // A removed BOM row becomes a B removal, with the current reqqty as old
                        // qty and 0 as new.
                        if ("E".equals(mode)) {
                            rows.add(row(batch, e, pentry, head, s, "B", s.getLong("bomentryid"), s.getLong("material"),
                                    s.getBigDecimal("reqqty"), BigDecimal.ZERO, 0L));
                        } else {
                            // A changed BOM row becomes an A change. It takes the BOM entry,
                            // material and qty ratio from the C after-image, and the order qty
                            // from the header.
                            rows.add(row(batch, e, pentry, head, s, "A", after.getLong("bomentry"), after.getLong("entrymaterialid"),
                                    s.getBigDecimal("reqqty"), qtyOf(head, after), 0L));
                        }
                        // Entries whose parententryid points at the matched row are removed with
                        // it as B rows, and keep that row's entry id as their parent.
                        for (DynamicObject c : stock) {
                            if (c.getLong("parententryid") == s.getLong("entryid")) {
                                rows.add(row(batch, e, pentry, head, c, "B", c.getLong("bomentryid"), c.getLong("material"),
                                        c.getBigDecimal("reqqty"), BigDecimal.ZERO, s.getLong("entryid")));
                            }
                        }
                    }
                }
                appendLog(log, String.format(ResManager.loadKDString("  %1$s：%2$s行。", "GetEcoEffectOrderBusiness_4", PROJECT),
                        head.getString("billno"), rows.size() - before));
            }
        }
        // seq runs from 1 over all rows of all batches, replacing the 0 placeholder set in row.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("seq", i + 1);
        }
        return rows;
    }

    /**
     * No-op when log is null, so the grid path builds no text.
     */
    private static void appendLog(StringBuilder log, String line) {
        if (log != null) {
            log.append(line).append(System.lineSeparator());
        }
    }

    /**
     * Required qty = order qty * numerator / denominator, at 6 decimals HALF_UP with trailing
     * zeros stripped. A null qty counts as 0, a null numerator as 1, and a null or zero
     * denominator as 1. For example, qty 10 with 3/4 gives 7.5.
     */
    private static BigDecimal qtyOf(DynamicObject head, DynamicObject ecoRow) {
        BigDecimal qty = head.getBigDecimal("qty") == null ? BigDecimal.ZERO : head.getBigDecimal("qty");
        BigDecimal num = ecoRow.getBigDecimal("entryqtynumerator") == null ? BigDecimal.ONE : ecoRow.getBigDecimal("entryqtynumerator");
        BigDecimal den = ecoRow.getBigDecimal("entryqtydenominator");
        if (den == null || den.signum() == 0) {
            den = BigDecimal.ONE;
        }
        return qty.multiply(num).divide(den, 6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * Builds one grid row. A null stockRow (a C row) writes 0 for every stock entry field. oldqty
     * falls back to 0 when null, but newqty is stored as given.
     */
    private static Map<String, Object> row(long batch, DynamicObject e, DynamicObject pentry, DynamicObject head,
            DynamicObject stockRow, String changeType, long bomEntryId, long materialId, BigDecimal oldQty,
            BigDecimal newQty, long parentStockEntryId) {
        Map<String, Object> m = new LinkedHashMap<>(32);
        m.put("samebatchid", batch);
        m.put("seq", 0);
        m.put("ecobillno", pentry.getString("billno"));
        m.put("ecopentyrid", pentry.getLong("pentryid"));
        m.put("ecobomentryid", e.getLong("entryid"));
        m.put("entrymode", e.getString("entrymode"));
        m.put("changetype", changeType);
        m.put("ordertype", head.getString("ordertype"));
        m.put("stockid", head.getLong("id"));
        m.put("stockno", head.getString("billno"));
        m.put("stockentryid", stockRow == null ? 0L : stockRow.getLong("entryid"));
        m.put("stockseq", stockRow == null ? 0 : stockRow.getInt("seq"));
        m.put("parentstockentryid", parentStockEntryId);
        m.put("bomentryid", bomEntryId);
        m.put("bomworkstation", stockRow == null ? 0L : stockRow.getLong("workstation"));
        m.put("materialmasterid", materialId);
        m.put("oldmaterial", stockRow == null ? 0L : stockRow.getLong("material"));
        m.put("oldqty", oldQty == null ? BigDecimal.ZERO : oldQty);
        m.put("newqty", newQty);
        m.put("acttime", e.getDate("acttime"));
        m.put("entrygroupno", e.getString("entrygroupno") == null ? "" : e.getString("entrygroupno"));
        m.put("entryrefno", e.getString("entryrefno") == null ? "" : e.getString("entryrefno"));
        return m;
    }

    /**
     * Submits and audits the change bills in resultMap "billids" and applies the audited ones to
     * their component lists; the messages go to "errormsg".
     */
    @SuppressWarnings("unchecked")
    public void submitAndAuditXStock(Map<String, Object> resultMap) {
        // Unchecked cast; billids is expected to be a List of change bill primary keys.
        List<Object> ids = (List<Object>) resultMap.get("billids");
        // Starts from any message already in the map and appends to it.
        StringBuilder err = new StringBuilder(resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
        if (ids != null && !ids.isEmpty()) {
            OperateOption option = OperateOption.create();
            // ignorewarn lets both operations go through on warnings.
            option.setVariableValue("ignorewarn", "true");
            OperationResult submit = OperationServiceHelper.executeOperate("submit", STOCK_CHANGE, ids.toArray(), option);
            appendError(err, submit);
            // Only bills that submitted are audited, and only bills that audited are applied to
            // their orders.
            List<Object> submitted = submit.getSuccessPkIds();
            if (submitted != null && !submitted.isEmpty()) {
                OperationResult audit = OperationServiceHelper.executeOperate("audit", STOCK_CHANGE, submitted.toArray(), option);
                appendError(err, audit);
                if (audit.getSuccessPkIds() != null && !audit.getSuccessPkIds().isEmpty()) {
                    applyToStocks(audit.getSuccessPkIds());
                }
            }
        }
        // errormsg is always rewritten, even when there were no bill ids.
        resultMap.put("errormsg", err.toString());
    }

    /**
     * Appends the platform error text of a failed operation, one per CRLF-ended line; empty
     * messages are left out.
     */
    private static void appendError(StringBuilder err, OperationResult result) {
        if (!result.isSuccess()) {
            String msg = PlatformUtils.getErrorMsg(result);
            if (msg != null && !msg.isEmpty()) {
                err.append(msg).append("\r\n");
            }
        }
    }

    /** Audited change bills change their component lists: A replaces material and qty, B removes the row, C adds one. */
    private static void applyToStocks(List<Object> billIds) {
        // Any RuntimeException marks the transaction for rollback and is rethrown; close always
        // runs.
        TXHandle tx = TX.required();
        try {
            // Keyed by order id, so several bills for the same order edit one loaded object and
            // see each other's edits. All edited orders are saved once at the end.
            Map<Long, DynamicObject> save = new LinkedHashMap<>(16);
            for (Object id : billIds) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, STOCK_CHANGE);
                // Reuses an order already edited by an earlier bill instead of loading it again.
                DynamicObject stock = bill == null ? null : save.get(bill.getLong("stockid"));
                if (stock == null && bill != null) {
                    stock = BusinessDataServiceHelper.loadSingle(bill.getLong("stockid"), STOCK);
                }
                if (stock == null) {
                    continue;
                }
                DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
                for (DynamicObject c : bill.getDynamicObjectCollection("changeentry")) {
                    String type = c.getString("changetype");
                    if ("C".equals(type)) {
                        // A C row is appended with seq equal to the new row count; an order with 5
                        // rows gets seq 6.
                        DynamicObject r = rows.addNew();
                        r.set("seq", rows.size());
                        r.set("material", material(c.getLong("material")));
                        r.set("bomentryid", c.getLong("bomentryid"));
                        r.set("workstation", c.getLong("workstation"));
                        r.set("reqqty", c.getBigDecimal("qty"));
                        continue;
                    }
                    // Walks backwards so that remove(i) does not shift rows still to be visited.
                    for (int i = rows.size() - 1; i >= 0; i--) {
                        DynamicObject r = rows.get(i);
                        // A and B changes find their row by stock entry id; a change whose row is
                        // gone does nothing.
                        if (r.getLong("id") != c.getLong("stockentryid")) {
                            continue;
                        }
                        if ("B".equals(type)) {
                            rows.remove(i);
                        } else {
                            r.set("material", material(c.getLong("material")));
                            r.set("bomentryid", c.getLong("bomentryid"));
                            r.set("reqqty", c.getBigDecimal("qty"));
                        }
                    }
                }
                save.put(stock.getLong("id"), stock);
            }
            // A single save call for all edited orders, inside the transaction.
            if (!save.isEmpty()) {
                SaveServiceHelper.save(save.values().toArray(new DynamicObject[0]));
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * Id 0 gives null, which clears the material field.
     */
    private static DynamicObject material(long id) {
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, "bd_material");
    }

    /**
     * Creates, submits and audits the component-list change bills the entries (with their group
     * and ref members) cause; "errormsg" holds the problems. autoAudit false only creates them.
     */
    public Map<String, Object> createStockChangeByKey(Set<Long> ecoBomEntryIds, boolean autoAudit) {
        // errormsg starts empty, so an empty message is returned when nothing is created.
        Map<String, Object> result = new HashMap<>(4);
        result.put("errormsg", "");
        // true pulls in group and ref members, so they are changed together with the chosen
        // entries.
        Map<String, Set<Long>> all = getEffectAllData(ecoBomEntryIds, true);
        // No progress page; this path reports nothing to a page cache.
        List<Map<String, Object>> rows = genDiffStockData(all.get("childBomIdSet"), all.get("ecoBillIdSet"),
                all.get("allEcoBomEntryIdSet"), null);
        if (rows.isEmpty()) {
            return result;
        }
        AddEffectOrderBillBusiness add = new AddEffectOrderBillBusiness();
        // An empty or null id list ends the call with no error message.
        List<Object> billIds = add.addData(rows);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        // A RuntimeException while building or auditing the next bills hands billIds to
        // deleteNextBillData and returns the exception message as errormsg.
        try {
            Map<String, Object> next = add.genNextBillData(billIds);
            if (autoAudit) {
                submitAndAuditXStock(next);
            }
            result.put("errormsg", next.get("errormsg") == null ? "" : next.get("errormsg"));
        } catch (RuntimeException e) {
            add.deleteNextBillData(billIds);
            result.put("errormsg", e.getMessage());
        }
        return result;
    }
}
