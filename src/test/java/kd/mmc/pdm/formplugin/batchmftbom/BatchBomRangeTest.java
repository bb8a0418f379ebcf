/*
 * Runs the batch manufacturing BOM change page through scripts over three data files and checks
 * both the shown page and the stored records. OPEN plus script() build each run. bom() cuts one
 * stored BOM out of the output, rows() counts flat rows that hold given name=value pairs, and
 * count() counts raw substrings. A direct change saves the BOMs themselves. A change through an
 * ECN (updatetype=B) leaves the BOMs as they are and stores an ECO bill with before and after
 * rows. Both paths write log records.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

/** The batch change of manufacturing BOMs (pdm_batchmftbomrange): its rows, a direct change and a change through an ECN. */
class BatchBomRangeTest {

    /**
     * Opens the page for change org 100, effective 2026-01-01, with numerator and quantity as the
     * modifiable fields. The trailing space lets each test append bomList and changetype. Tests
     * also edit this text with replace to drop or widen the field list.
     */
    private static final String OPEN = "open pdm_batchmftbomrange changeOrg=100 effectiveDate=\"2026-01-01 00:00:00\" "
            + "modifyFileds=['entryqtynumerator','entryqty'] ";

    private static String[] script(String... lines) {
        // The three loads always come first, in this order. The no-change-type test relies on
        // index 1 being the ECO-type load.
        List<String> all = new ArrayList<>(Arrays.asList("load i8-batchbom.json", "load i8-ecotype.json", "load i8-plan.json"));
        all.addAll(Arrays.asList(lines));
        return all.toArray(new String[0]);
    }

    /** The stored BOM line of one id. */
    private static String bom(String out, String id) {
        // Multiline mode matches one whole output line that starts with "{id=<id>, number=".
        // Without a match it returns "", on which rows() counts 0.
        Matcher m = Pattern.compile("(?m)^\\{id=" + id + ", number=.*$").matcher(out);
        return m.find() ? m.group() : "";
    }

    @Test
    void rowsGetTheirDefaultsLinkageAndChecks() throws Exception {
        // Row 1 first tries C2, which is refused, then gets C4; row 2 is left without a material.
        // The first click has no BOM selected, and the second stops at row 2's empty material. The
        // final link opens BOM 102.
        String out = RunnerSupport.run(script(OPEN + "bomList=[101,102] changetype=D",
                "addrow entry", "set entrymaterialid C2 1", "set entrymaterialid C4 1",
                "addrow entry", "set entryqtynumerator 3 2", "set entryqtydenominator 2 2",
                "click btn_change", "select 1 2", "click btn_change", "show", "link number 2"));
        // C2 is in none of the chosen BOMs, so an invalidate row can't pick it
        assertTrue(out.contains("lookup entrymaterialid: C2 is not offered"), out);
        // Row 1 takes the run's effective date, the open end 2999-12-31 and the header's change
        // type D, plus C4's issue mode, unit and attribute.
        assertEquals(1, rows(out, "seq=1", "entryvaliddate=2026-01-01", "entryinvaliddate=2999-12-31", "changetype=D",
                "entrytype=A", "entrymaterialid=C4", "entrymaterial=C4", "entryissuemode=11010", "entryunit=PCS",
                "entryownertype=bos_org", "entrymaterialattr=10040"), out);
        // Numerator 3 over denominator 2 is shown as quantity 2.
        assertEquals(1, rows(out, "seq=2", "entryqtynumerator=3", "entryqtydenominator=2", "entryqty=2"), out);
        // The #0 entries are flags printed per field for the first row. Under change type D the
        // numerator's flag is false and the valid date's flag is true.
        assertTrue(out.contains("entryqtynumerator#0=false"), out);
        assertTrue(out.contains("entryvaliddate#0=true"), out);
        assertTrue(out.contains("tip: 请选择要变更的BOM。"), out);
        assertTrue(out.contains("tip: 组件分录第2行“组件编码”不能为空。"), out);
        // Both clicks stop at a check, so the confirm question is never asked.
        assertFalse(out.contains("confirm: 确认是否变更?"), out);
        assertTrue(out.contains("open: pdm_mftbom (pdm_mftbom102)"), out);
    }

    @Test
    void directChangeAppliesEachRowSavesTheBomsAndLogsEachResult() throws Exception {
        // The five rows are add C2, modify C1 to 3, replace C3 by C5, invalidate C4, and a type E
        // row for C6. Selecting BOMs 1 to 4 covers 101 to 104.
        String out = RunnerSupport.run(script(OPEN + "bomList=[101,102,103,104] changetype=A",
                "addrow entry", "set entrymaterialid C2 1", "set entryqtynumerator 2 1", "set entryqtydenominator 1 1",
                "addrow entry", "set changetype B 2", "set entrymaterialid C1 2", "set entryqtynumerator 3 2",
                "set entryqtydenominator 1 2",
                "addrow entry", "set changetype C 3", "set entrymaterialid C3 3", "set new_entrymaterialid C5 3",
                "set entryqtynumerator 2 3", "set entryqtydenominator 1 3",
                "addrow entry", "set changetype D 4", "set entrymaterialid C4 4",
                "addrow entry", "set changetype E 5", "set entrymaterialid C6 5",
                "select 1 2 3 4", "click btn_change", "yes", "store pdm_mftbom", "store pdm_batchmftbomlog"));
        // The summary counts 2 successes and 2 failures. BOM-P3 has no C4 to invalidate, and
        // BOM-ORD is an order BOM generated by product configuration, which may not be changed.
        assertTrue(out.contains("confirm: 变更已完成,成功2条;失败2条;\r\n | BOM-P3：失效失败，失效组件C4在BOM中不存在。\n"
                + "BOM-ORD：不允许变更产品选配生成的订单BOM。"), out);
        // Replace rewrites row 2 in place: it becomes C5 and keeps its 2020-01-01 start.
        // Invalidation ends C4 at 2025-12-31 23:59:59, one second before the effective date. The
        // added C2 is appended as row 4 from 2026-01-01.
        for (String id : new String[] {"101", "102"}) {
            String b = bom(out, id);
            assertEquals(4, rows(b, "entrytype=A"), b);
            assertEquals(1, rows(b, "seq=1", "entrymaterialid=C1", "entryqtynumerator=3", "entryqty=3"), b);
            assertEquals(1, rows(b, "seq=2", "entrymaterial=C5", "entrymaterialid=C5", "entryqtynumerator=2",
                    "entryvaliddate=2020-01-01"), b);
            assertEquals(1, rows(b, "seq=3", "entrymaterialid=C4", "entryvaliddate=2020-01-01",
                    "entryinvaliddate=2025-12-31 23:59:59"), b);
            assertEquals(1, rows(b, "seq=4", "entrymaterial=C2", "entrymaterialid=C2", "entryqtynumerator=2",
                    "entryvaliddate=2026-01-01", "entryinvaliddate=2999-12-31"), b);
        }
        // the added component gets its own row id in each BOM
        Matcher m = Pattern.compile("\\{[^{}]*entrymaterialid=C2[^{}]*, id=(\\d+)\\}").matcher(out);
        // The brace group may hold no nested braces, so each captured number is the id of one C2
        // row itself.
        List<String> ids = new ArrayList<>();
        while (m.find()) ids.add(m.group(1));
        assertEquals(2, ids.size(), out);
        assertFalse(ids.get(0).equals(ids.get(1)), out);
        // the failed BOM and the order BOM are unchanged
        String p3 = bom(out, "103");
        // All three rows of BOM 103 keep their original dates and C1 keeps numerator 1. A failing
        // BOM takes none of the other rows' changes either.
        assertEquals(3, rows(p3, "entryvaliddate=2020-01-01", "entryinvaliddate=2999-12-31"), p3);
        assertEquals(1, rows(p3, "entrymaterialid=C1", "entryqtynumerator=1"), p3);
        assertEquals(1, rows(bom(out, "104"), "entrymaterialid=C1", "entryqtynumerator=1"), out);
        // one log record, one row per BOM with its result
        assertEquals(1, count(out, "updatetype=A, type=A, logdetailentry=["), out);
        // A successful BOM logs changestatus A and a failed one logs B. Each log row carries the
        // BOM's number, material and localized material name.
        assertTrue(out.contains("{changestatus=A, bomid=101, bomnum=BOM-P1, bommaterialid=31, bommaterialnumber=P1, "
                + "multilanguagetext=[{localeid=zh_CN, bommatername=Product 1}], bomauxpropertyid=0, exeresult=变更成功"), out);
        assertTrue(out.contains("{changestatus=B, bomid=103, bomnum=BOM-P3"), out);
        assertTrue(out.contains("{changestatus=B, bomid=104, bomnum=BOM-ORD"), out);
        assertTrue(out.contains("content_tag=[\"[新增组件]\",{\"组件\":\"C2（New part）\"},\"[修改组件]\""), out);
    }

    @Test
    void anAddOnlyChangeOpenedWithoutFieldsToModifyRuns() throws Exception {
        // With the field list removed, an add-only change still runs and reports 1 success and 0
        // failures.
        String out = RunnerSupport.run(script(OPEN.replace("modifyFileds=['entryqtynumerator','entryqty'] ", "")
                + "bomList=[101] changetype=A", "addrow entry", "set entrymaterialid C2 1", "set entryqtynumerator 2 1",
                "set entryqtydenominator 1 1", "select 1", "click btn_change", "yes"));
        assertTrue(out.contains("confirm: 变更已完成,成功1条;失败0条;"), out);
    }

    @Test
    void stepQuantityRowsTakeTheMaterialPlansScrapRateOnTheAddedRow() throws Exception {
        // Quantity type C fills the step-quantity tab. Two rows are added, with scrap rate 7 typed
        // on row 2, and then a row is inserted at row 1, giving 3 rows. Untyped rows take scrap
        // rate 5 from the material plan. The former rows 1 and 2 move to seq 2 and 3, with batch
        // ranges 0–1 and 1–2.
        String out = RunnerSupport.run(script(OPEN + "bomList=[101] changetype=A",
                "addrow entry", "set entrymaterialid C2 1", "set entryqtytype C 1", "row entry 1",
                "tab tab_entry tabpage_qtyentry", "addrow qtyentry", "addrow qtyentry", "set qtyentryscraprate 7 2",
                "row qtyentry 1", "item acptbi_qtyentry_insert", "show"));
        assertTrue(out.contains("entry qtyentry (in entry row 1): 3 rows"), out);
        assertEquals(1, rows(out, "seq=1", "qtyentryscraprate=5"), out);
        assertEquals(1, rows(out, "seq=2", "qtyentryscraprate=5", "qtyentrybatchstartqty=0", "qtyentrybatchendqty=1"), out);
        assertEquals(1, rows(out, "seq=3", "qtyentryscraprate=7", "qtyentrybatchstartqty=1", "qtyentrybatchendqty=2"), out);
    }

    @Test
    void changeThroughAnEcnLeavesTheBomsAndStoresBeforeAndAfterRows() throws Exception {
        // Through an ECN, BOM 101 itself keeps numerator 1 and quantity 1.
        String out = RunnerSupport.run(script(OPEN + "bomList=[101,102,103] changetype=B updatetype=B version=A",
                "addrow entry", "set entrymaterialid C1 1", "set entryqtynumerator 3 1", "set entryqtydenominator 1 1",
                "select 1 2 3", "click btn_change", "yes",
                "store pdm_mftbom", "store pdm_bom_eco", "store pdm_ecobom", "store pdm_batchmftbomlog"));
        assertTrue(out.contains("confirm: 变更已完成,成功3条;失败0条;"), out);
        assertEquals(1, rows(bom(out, "101"), "entrymaterialid=C1", "entryqtynumerator=1", "entryqty=1"), out);
        // A single ECO bill is created, whose billno and name are both BOMECO000001, in status A.
        assertEquals(1, count(out, "billno=BOMECO000001, name=BOMECO000001, type=BT01, billstatus=A"), out);
        for (String b : new String[] {"BOM-P1", "BOM-P2", "BOM-P3"}) {
            // Each BOM gets a product row with ECO type ET01 and the effective date, plus an ECO
            // BOM copy in status A.
            assertEquals(1, rows(out, "pentrybom=" + b, "ecotype=ET01", "bomtype=BT01", "pentryvaliddate=2026-01-01"), out);
            assertTrue(out.contains("number=" + b + ", status=A, createorg=ORG1, type=BT01"), out);
        }
        // For each of the three BOMs there is one before row (mode B) at numerator 1 and one after
        // row (mode C) at 3. Both carry the effective date as acttime.
        assertEquals(3, rows(out, "entrymode=B", "entrymaterialid=C1", "entryqtynumerator=1", "entryqty=1",
                "acttime=2026-01-01", "estimatestatus=A"), out);
        assertEquals(3, rows(out, "entrymode=C", "entrymaterialid=C1", "entryqtynumerator=3", "entryqty=3",
                "acttime=2026-01-01", "estimatestatus=A"), out);
        // the run's log, and the log of the BOMs filtered out (none here)
        assertEquals(2, count(out, "updatetype=B, type="), out);
        assertTrue(out.contains("{changestatus=A, bomid=103, bomnum=BOM-P3"), out);
    }

    @Test
    void modifiedIssueModeAndSetupPositionReachEachBomDirectlyAndThroughAnEcn() throws Exception {
        // These rows are shared by both runs: C1 becomes 3/1 with issue mode 11020, and a setup
        // position POS-A with quantity 2 is added.
        String[] rows = {"addrow entry", "set entrymaterialid C1 1", "set entryqtynumerator 3 1", "set entryqtydenominator 1 1",
            "set entryissuemode 11020 1", "row entry 1", "tab tab_entry tabpage_setupentry", "addrow setupentry",
            "set setupentrysetuplocation POS-A 1", "set setupentryqty 2 1", "select 1 2", "click btn_change", "yes"};
        // Inserts entryissuemode and setupentry into OPEN's field list so that both fields count
        // as modifiable.
        String open = OPEN.replace("'entryqty']", "'entryqty','entryissuemode','setupentry']") + "bomList=[101,102] changetype=B";
        List<String> direct = new ArrayList<>(Arrays.asList(open));
        direct.addAll(Arrays.asList(rows));
        direct.add("store pdm_mftbom");
        String out = RunnerSupport.run(script(direct.toArray(new String[0])));
        assertFalse(out.contains("不能为空"), out);
        // Each of the two BOMs gets the setup row with an id of its own.
        Matcher m = Pattern.compile("setupentry=\\[\\{seq=1, setupentrysetuplocation=POS-A, setupentryqty=2, id=(\\d+)\\}\\]").matcher(out);
        List<String> ids = new ArrayList<>();
        while (m.find()) ids.add(m.group(1));
        assertEquals(2, ids.size(), out);
        assertFalse(ids.get(0).equals(ids.get(1)), out);
        // through an ECN: each ECO BOM's before row keeps its BOM's issue mode, the after row has the new one
        List<String> ecn = new ArrayList<>(Arrays.asList(open + " updatetype=B version=A"));
        ecn.addAll(Arrays.asList(rows));
        ecn.add("store pdm_ecobom");
        out = RunnerSupport.run(script(ecn.toArray(new String[0])));
        // The two BOMs held issue modes 11010 and 11030. Each before row keeps its BOM's value,
        // while both after rows carry 11020 with the new setup row.
        assertEquals(1, rows(out, "entryissuemode=11010", "entrymode=B"), out);
        assertEquals(1, rows(out, "entryissuemode=11030", "entrymode=B"), out);
        assertEquals(2, count(out, "entryissuemode=11020, entryisbulkmaterial=false, entryisstockalloc=false, acttime=2026-01-01, "
                + "entrybomentryid="), out);
        assertEquals(2, count(out, "setupentrysetuplocation=POS-A, setupentryqty=2}], subentryentity=[], workstationentry=[], entrymode=C"), out);
    }

    @Test
    void ecnWithoutADefaultChangeTypeIsRefusedAndStoresNothing() throws Exception {
        String[] lines = script(OPEN + "bomList=[101] changetype=B updatetype=B version=A", "addrow entry",
                "set entrymaterialid C1 1", "set entryqtynumerator 3 1", "select 1", "click btn_change", "yes",
                "store pdm_bom_eco", "store pdm_ecobom", "store pdm_batchmftbomlog");
        // Index 1 is the ECO-type load. Turning it into a comment line leaves the org without a
        // default change type, so saving the ECN fails on the required pentry.ecotype.
        lines[1] = "# no change type";
        String out = RunnerSupport.run(lines);
        assertTrue(out.contains("保存变更单失败:[第1行：“pentry.ecotype”不能为空。]"), out);
        assertFalse(out.contains("billno=BOMECO"), out);
        assertFalse(out.contains("entrymode=C"), out);
        // only the log of the BOMs filtered out (none) stands: the run's log is rolled back
        assertEquals(1, count(out, "updatetype=B, type="), out);
    }

    @Test
    void replaceThroughAnEcnEndsTheOldRowAndAddsTheNewOne() throws Exception {
        // Replace through an ECN emits an end row (mode E) for the old C3, which keeps its
        // 2020-01-01 start. It adds a new C5 row (mode A) running from 2026-01-01 to 2999-12-31.
        String out = RunnerSupport.run(script(OPEN + "bomList=[101] changetype=C updatetype=B version=A",
                "addrow entry", "set entrymaterialid C3 1", "set new_entrymaterialid C5 1", "set entryqtynumerator 2 1",
                "set entryqtydenominator 1 1", "select 1", "click btn_change", "yes", "store pdm_ecobom"));
        assertEquals(1, rows(out, "seq=1", "entrymode=E", "entrymaterialid=C3", "entryvaliddate=2020-01-01"), out);
        assertEquals(1, rows(out, "seq=2", "entrymode=A", "entrymaterial=C5", "entrymaterialid=C5", "entryqtynumerator=2",
                "entryvaliddate=2026-01-01", "entryinvaliddate=2999-12-31"), out);
    }

    @Test
    void optionClassChangeOnAProductionBomIsFilteredOutAndLoggedOnce() throws Exception {
        // Option class changes (type F) are refused for BOM 101 before any ECN is built. The
        // result is 0 of 1, no ECO bill, and a single log record, the filter log with changestatus
        // B.
        String out = RunnerSupport.run(script(OPEN + "bomList=[101] changetype=F updatetype=B version=A",
                "addrow entry", "set featuretype FT1 1", "select 1", "click btn_change", "yes", "store pdm_bom_eco",
                "store pdm_batchmftbomlog"));
        assertTrue(out.contains("confirm: 变更已完成,成功0条;失败1条;\r\n | BOM-P1：非特征选配的配置BOM不允许维护选项类。"), out);
        assertFalse(out.contains("billno=BOMECO"), out);
        assertEquals(1, count(out, "updatetype=B, type=F, logdetailentry=[{changestatus=B, bomid=101"), out);
        assertEquals(1, count(out, "updatetype=B, type="), out);
    }

    /** Flat rows (stored rows without nested rows, empty sub-entries ignored, or shown grid rows) that hold all the given name=value pairs. */
    private static int rows(String text, String... fields) {
        // First removes empty lists such as "setupentry=[], " so that a stored row with only empty
        // sub-entries still counts as flat. It then matches brace groups that contain no braces or
        // brackets, or indented grid lines such as "  2: ...". Each pair must equal a whole ",
        // "-split element, so "entryqty=2" does not match "entryqty=20".
        Matcher m = Pattern.compile("\\{([^{}\\[\\]]*)\\}|(?m)^ +\\d+: (.*)$").matcher(text.replaceAll("\\w+=\\[\\](, )?", ""));
        int n = 0;
        while (m.find()) {
            String row = m.group(1) != null ? m.group(1) : m.group(2);
            if (Arrays.asList(row.split(", ")).containsAll(Arrays.asList(fields))) n++;
        }
        return n;
    }

    private static int count(String text, String part) {
        int n = 0;
        // Resuming one character past each hit counts overlapping occurrences: "aa" in "aaa"
        // counts 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
