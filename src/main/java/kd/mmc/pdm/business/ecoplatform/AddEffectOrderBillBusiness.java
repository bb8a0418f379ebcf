/*
 * Groups the chosen effect-order rows into new component-list change bills, saves them and returns
 * their ids, and later checks those bills against their component lists. addData builds one bill
 * per order type, component list and batch, with one change row per input row. Its ids then go to
 * genNextBillData, which loads each saved bill and its component list, then either passes the bill
 * on, deletes and reports it, or throws. deleteNextBillData removes bills by id and is also used
 * by genNextBillData.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Component-list change bills ({@value GetEcoEffectOrderBusiness#STOCK_CHANGE}) made from the
 * chosen effect-order rows, one per component list and batch (one ECO product row): billno,
 * billstatus, stockid, stockno, ordertype, acttime, ecobillno; entry changeentry: changetype, stockentryid, bomentryid,
 * material, oldmaterial, qty, oldqty, workstation, parentstockentryid, ecobomentryid, samebatchid.
 */
public class AddEffectOrderBillBusiness {

    public AddEffectOrderBillBusiness() {
    }

    /** Saves the bills and returns their ids (empty when no row was given). */
    public List<Object> addData(List<Map<String, Object>> rows) {
        List<Object> ids = new ArrayList<>(16);
        // Null or empty input saves nothing and returns an empty list.
        if (rows == null || rows.isEmpty()) {
            return ids;
        }
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        for (Map<String, Object> row : rows) {
            // Rows with the same key share one bill; for example, order type A, stockid 5 and
            // samebatchid 9 give "A_5_9". The LinkedHashMap keeps first-seen order, so bills are
            // saved and ids returned in input order.
            String key = PlatformUtils.getStringValue(row, "ordertype") + "_" + PlatformUtils.getLongValue(row, "stockid")
                    + "_" + PlatformUtils.getLongValue(row, "samebatchid");
            DynamicObject bill = bills.get(key);
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(GetEcoEffectOrderBusiness.STOCK_CHANGE);
                long id = ID.genLongId();
                bill.set("id", id);
                // The billno ends with the generated id, so two bills for the same stockno still
                // get different numbers.
                bill.set("billno", "XS-" + PlatformUtils.getStringValue(row, "stockno") + "-" + id);
                bill.set("billstatus", "A");
                bill.set("stockid", PlatformUtils.getLongValue(row, "stockid"));
                bill.set("stockno", PlatformUtils.getStringValue(row, "stockno"));
                bill.set("ordertype", PlatformUtils.getStringValue(row, "ordertype"));
                bill.set("acttime", PlatformUtils.getDateValue(row, "acttime"));
                bill.set("ecobillno", PlatformUtils.getStringValue(row, "ecobillno"));
                bill.set("createtime", new Date());
                bills.put(key, bill);
                // An id is added only when a bill is created, so the list holds one id per bill.
                ids.add(id);
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("changeentry");
            DynamicObject e = entries.addNew();
            // The size is read after addNew, so it counts the new row: seq runs 1, 2, 3 within
            // each bill.
            e.set("seq", entries.size());
            e.set("changetype", PlatformUtils.getStringValue(row, "changetype"));
            e.set("stockentryid", PlatformUtils.getLongValue(row, "stockentryid"));
            e.set("bomentryid", PlatformUtils.getLongValue(row, "bomentryid"));
            e.set("material", PlatformUtils.getLongValue(row, "materialmasterid"));
            e.set("oldmaterial", PlatformUtils.getLongValue(row, "oldmaterial"));
            e.set("qty", decimal(row.get("newqty")));
            e.set("oldqty", decimal(row.get("oldqty")));
            e.set("workstation", PlatformUtils.getLongValue(row, "bomworkstation"));
            e.set("parentstockentryid", PlatformUtils.getLongValue(row, "parentstockentryid"));
            e.set("ecobomentryid", PlatformUtils.getLongValue(row, "ecobomentryid"));
            e.set("samebatchid", PlatformUtils.getLongValue(row, "samebatchid"));
        }
        // All bills are saved in a single call, after every row has been placed.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        return ids;
    }

    private static BigDecimal decimal(Object v) {
        // A missing quantity becomes zero; a value whose text is not a number makes BigDecimal
        // throw NumberFormatException.
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /**
     * Checks the saved bills against their component lists: a bill whose list is gone or closed
     * is deleted and reported; a changed row no longer on its list throws (the caller deletes all
     * the bills). Returns "billids" (the bills to submit and audit) and "errormsg".
     */
    public Map<String, Object> genNextBillData(List<Object> billIds) {
        Map<String, Object> result = new HashMap<>(4);
        List<Object> ok = new ArrayList<>(billIds.size());
        List<Object> bad = new ArrayList<>(4);
        StringBuilder err = new StringBuilder();
        // An id with no saved bill is left out of both the passed and the failed list.
        for (DynamicObject bill : BusinessDataServiceHelper.load(GetEcoEffectOrderBusiness.STOCK_CHANGE,
                "id,billno,stockid,stockno,changeentry.changetype,changeentry.stockentryid",
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            DynamicObject stock = BusinessDataServiceHelper.loadSingle(bill.getLong("stockid"), GetEcoEffectOrderBusiness.STOCK);
            String problem = null;
            if (stock == null || stock.getBoolean("closed")) {
                problem = "组件清单[%1$s]不存在或已关闭，变更单[%2$s]未生成。";
            } else {
                for (DynamicObject c : bill.getDynamicObjectCollection("changeentry")) {
                    // Rows of change type C are not looked up on the list. Throwing here also
                    // skips the deletion below, so bills already found bad stay saved.
                    if (!"C".equals(c.getString("changetype")) && !hasRow(stock, c.getLong("stockentryid"))) {
                        throw new KDBizException(String.format("组件清单[%1$s]的分录已变化，请刷新后重新选择。",
                                bill.getString("stockno")));
                    }
                }
            }
            if (problem == null) {
                ok.add(bill.getPkValue());
            } else {
                bad.add(bill.getPkValue());
                // The message takes stockno as the first argument and billno as the second, and
                // each message ends with CRLF.
                err.append(String.format(problem, bill.getString("stockno"), bill.getString("billno"))).append("\r\n");
            }
        }
        if (!bad.isEmpty()) {
            // Failed bills are deleted only after the loop, in one call.
            deleteNextBillData(bad);
        }
        result.put("billids", ok);
        result.put("errormsg", err.toString());
        return result;
    }

    private static boolean hasRow(DynamicObject stock, long entryId) {
        for (DynamicObject r : stock.getDynamicObjectCollection("stockentry")) {
            // Linear scan of the list's rows, comparing entry ids as long values.
            if (r.getLong("id") == entryId) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the bills (after a failure). */
    public void deleteNextBillData(List<Object> billIds) {
        // With no ids there is nothing to delete, so no query is run.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(GetEcoEffectOrderBusiness.STOCK_CHANGE, new QFilter[] {new QFilter("id", "in", billIds)});
    }
}
