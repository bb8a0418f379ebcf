/*
 * Drives the ECO bill forms and their embedded pdm_ecobom component page through scripts over i10
 * data files. newEco() builds a bill with two product rows and three component rows on row 1.
 * hasRow() checks one printed record, and run() passes a line list to the runner. The tests cover
 * save checks, stamping of ECO BOM rows, switching between product rows, ECN audit applying ECO
 * BOMs to BOMs, list audits, the change log view, material lookup, date changes, row deletion and
 * closing.
 */
package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

/** The ECO bill with its embedded component page, the ECN audit follow-up and the change log view. */
class EcoBillTest {

    /** A new ECO on form FORM: both BOMs picked into two product rows, in row 1 C3 added and C1 (1001) changed to 5, row 2's date changed. */
    private static List<String> newEco(String form, String... more) {
        // Lines starting with "@pdm_ecobom" act on the embedded page. Picking rows 1 and 2 in the
        // pentrybom lookup fills two product rows. On row 1 the component rows are an add (mode A,
        // material 5, numerator 4), a before row (mode B) of BOM entry 1001 and an after row (mode
        // C) of 1001 with numerator 5, all with acttime 2027-01-10.
        List<String> l = new ArrayList<>(Arrays.asList("load i10-eco.json", "open " + form, "set org 100", "set billno ECO-1",
                "item acptbi_pentry_new", "row pentry 1", "f7 pentrybom 1", "select 1 2", "pick",
                "@pdm_ecobom addrow entry", "@pdm_ecobom set entrymode A 1", "@pdm_ecobom set entrymaterialid 5 1",
                "@pdm_ecobom set entryqtynumerator 4 1", "@pdm_ecobom set acttime 2027-01-10 1",
                "@pdm_ecobom addrow entry", "@pdm_ecobom set entrymode B 2", "@pdm_ecobom set entrybomentryid 1001 2",
                "@pdm_ecobom set entrymaterialid 3 2", "@pdm_ecobom set acttime 2027-01-10 2",
                "@pdm_ecobom addrow entry", "@pdm_ecobom set entrymode C 3", "@pdm_ecobom set entrybomentryid 1001 3",
                "@pdm_ecobom set entrymaterialid 3 3", "@pdm_ecobom set entryqtynumerator 5 3", "@pdm_ecobom set acttime 2027-01-10 3",
                "row pentry 2", "set pentryvaliddate 2027-02-01 2"));
        // Extra lines run after this state, so each test continues from the filled bill.
        l.addAll(Arrays.asList(more));
        return l;
    }

    /** Whether a printed record or entry row "{...}" holds all the parts. */
    private static boolean hasRow(String out, String... parts) {
        // Splitting on "{" makes each segment run up to its first "}", or to its end if there is
        // none. Parts match as substrings, which is why tests end some with "," so that "id=1001,"
        // cannot match a longer id.
        for (String seg : out.split("\\{")) {
            String row = seg.contains("}") ? seg.substring(0, seg.indexOf('}')) : seg;
            if (Arrays.stream(parts).allMatch(row::contains)) return true;
        }
        return false;
    }

    private static String run(List<String> lines) throws Exception {
        return RunnerSupport.run(lines.toArray(new String[0]));
    }

    @Test
    void newEcoSavesBothEcoBomsWithTheirRowsStampedAndRefusesARowWithoutBomType() throws Exception {
        // The first save is cancelled because row 2 has no BOM type. The second save succeeds with
        // the BOM type restored and the change type cleared.
        String out = run(newEco("pdm_bom_eco", "set bomtype null 2", "op save", "set bomtype 200 2", "set ecotype null 2", "op save",
                "store pdm_ecobom", "store pdm_bom_eco"));
        assertTrue(out.contains("tip: ECO-1:第2条产品分录的BOM类型不能为空。\n  [pdm_bom_eco] op save: cancelled"), out);
        // The greedy (?s).* picks the id printed by the last successful save.
        String billId = out.replaceAll("(?s).*op save: ok \\[(\\d+)].*", "$1");
        // Only the text after the last store command counts, so earlier shows cannot satisfy these
        // checks.
        String stored = out.substring(out.lastIndexOf("> store pdm_ecobom"));
        assertTrue(hasRow(stored, "entrymode=A", "entrymaterialid=C3", "acttime=2027-01-10", "entryecnid=" + billId + ",", "entryecnno=ECO-1", "entrynumber=C3"), stored);
        assertTrue(hasRow(stored, "entrymode=B", "entrybomentryid=1001", "entrymaterialid=C1", "entryecnid=" + billId + ","), stored);
        assertTrue(hasRow(stored, "entrymode=C", "entrybomentryid=1001", "entryqtynumerator=5", "entryecnno=ECO-1"), stored);
        assertTrue(hasRow(stored, "number=BOM-P2", "bomid=2000", "type=BT1", "entry=["), stored);
        // the cleared change type is saved as the org's default
        assertTrue(hasRow(stored, "pentrybom=BOM-P2", "pentryvaliddate=2027-02-01", "bomtype=BT1", "ecotype=ET1"), stored);
    }

    @Test
    void aRowsComponentsComeBackAfterVisitingAnotherRowAndBothAreSaved() throws Exception {
        // Row 1's component edits survive a switch to row 2 and back: the C3 addition removed, a
        // P9 addition and the after row at numerator 7. Both the shown page and the stored ECO
        // BOMs reflect them.
        String out = run(newEco("pdm_bom_eco", "@pdm_ecobom addrow entry", "@pdm_ecobom set entrymode A 1",
                "@pdm_ecobom set entrymaterialid 6 1", "@pdm_ecobom set acttime 2027-01-10 1", "row pentry 1",
                "@pdm_ecobom delrow entry 1", "@pdm_ecobom set entryqtynumerator 7 2", "row pentry 2", "row pentry 1",
                "@pdm_ecobom show", "op save", "store pdm_ecobom"));
        // The slice runs from the last embedded show up to the save, so it holds only the page as
        // shown after switching back.
        String shown = out.substring(out.lastIndexOf("> @pdm_ecobom show"), out.lastIndexOf("> op save"));
        assertTrue(shown.contains("entry entry: 2 rows") && hasRow(shown, "entrymode=C", "entryqtynumerator=7"), shown);
        String stored = out.substring(out.lastIndexOf("> store pdm_ecobom"));
        assertTrue(hasRow(stored, "entrymode=B", "entrymaterialid=C1", "entryecnno=ECO-1"), stored);
        assertTrue(hasRow(stored, "entrymode=C", "entryqtynumerator=7", "entryecnno=ECO-1"), stored);
        assertFalse(hasRow(stored, "entrymode=A", "entrymaterialid=C3"), stored);
        assertTrue(hasRow(stored, "entrymode=A", "entrymaterialid=P9", "entryecnno=ECO-1"), stored);
    }

    @Test
    void aReopenedDraftKeepsItsRowButtons() throws Exception {
        // Opening stored draft 8700 keeps both product-row buttons visible.
        String out = RunnerSupport.run("load i10-eco.json", "open pdm_bom_eco pkid=8700", "show");
        assertTrue(out.contains("visible: {acptbi_pentry_new=true, acptbi_pentry_delete=true}"), out);
    }

    @Test
    void auditedEcnAppliesItsEcoBomsToTheBomsAndShowsTheExecStatus() throws Exception {
        // The ECN is saved, submitted and audited on pdm_eco, and then BOM 1000 is printed.
        String out = run(newEco("pdm_eco", "op save", "op submit", "op audit", "show", "store pdm_mftbom 1000"));
        assertTrue(out.matches("(?s).*2: pentrybom=BOM-P2, .*, ecobomid=\\d+, pentryexecstatus=B.*"), out);
        // Entry 1001 ends on 2027-01-10 at its old numerator 1. C3 starts then at 4, and a new C1
        // row at 5 runs from 2027-01-10 to 2099-12-31.
        assertTrue(hasRow(out, "id=1001,", "entryqtynumerator=1,", "entryinvaliddate=2027-01-10"), out);
        assertTrue(hasRow(out, "entrymaterialid=C3,", "entryqtynumerator=4,", "entryvaliddate=2027-01-10"), out);
        assertTrue(hasRow(out, "entrymaterialid=C1,", "entryqtynumerator=5,", "entryvaliddate=2027-01-10", "entryinvaliddate=2099-12-31"), out);
    }

    @Test
    void ecnListAuditCountsTheBillWithABadRowFailedAndChangesOnlyTheGoodBillsBom() throws Exception {
        // Of the two audited bills, ECN-F fails on its row 2, whose entry 9999 is missing from
        // BOM-P2. Only the good bill's BOM changes, and only its row 8521 gets exec status B.
        String out = RunnerSupport.run("load i10-eco.json", "load i10-audit.json", "open pdm_eco_list", "select 1 2", "op audit",
                "store pdm_mftbom", "store pdm_eco");
        assertTrue(out.contains("message: 变更成功：1条，失败：1条 | 变更单[ECN-F]第2行：物料清单[BOM-P2]不存在分录[9999]。"), out);
        assertTrue(hasRow(out, "entrymaterialid=C3", "entryqtynumerator=4", "entryvaliddate=2027-01-10"), out);
        assertTrue(out.contains("entryinvaliddate=2099-12-31, seq=1}]}"), out);
        assertTrue(hasRow(out, "id=8521", "pentryexecstatus=B") && !hasRow(out, "id=8511", "pentryexecstatus"), out);
    }

    @Test
    void auditFromTheListShowsStoredErrorsOfAuditedBillsOnly() throws Exception {
        String out = RunnerSupport.run("load i10-eco.json", "load i10-audit.json", "open pdm_bom_eco_list", "select 1 2", "op audit");
        // After the refresh, the tip lists the stored order error of ECO-E only. ECO-G never
        // appears.
        assertTrue(out.contains("op refresh: ok\n  [pdm_bom_eco_list] tip: 工程变更单[ECO-E]影响订单时发生错误,请检查.订单MO-1已关闭\r\n"), out);
        assertFalse(out.contains("ECO-G]"), out);
    }

    @Test
    void logViewShowsOldToNewPerChangedComponent() throws Exception {
        // Log 7000 shows one row per changed component, with "old -> new" for each changed field.
        // Quantities print with two decimals: 1.23 -> 1.50.
        String out = RunnerSupport.run("load i10-log.json", "open pdm_eco_log pkid=7000", "show");
        assertTrue(out.contains("entry entryentityshow: 2 rows"), out);
        assertTrue(out.contains("entrymodeshow=A, ecotypeshow=ET1 -> ET2, entrymaterialidshow=C1, estimatestatusshow=未评估 -> 评估中"), out);
        assertTrue(out.contains("groupkeyshow=否 -> 是, othersshow= -> moved, tranqtyshow=2 -> 4"), out);
        assertTrue(out.contains("ecotypeshow=, entrymaterialidshow=C2") && out.contains("tranqtyshow=1.23 -> 1.50"), out);
    }

    @Test
    void materialLookupFollowsTheBomTypePurpose() throws Exception {
        // With BOM type 200, material 6 is not offered in the lookup, while material 1 is accepted
        // and shows as P1.
        String out = RunnerSupport.run("load i10-eco.json", "open pdm_bom_eco", "set org 100", "item acptbi_pentry_new",
                "row pentry 1", "set bomtype 200 1", "set proentrymaterialid 6 1", "set proentrymaterialid 1 1", "show");
        assertTrue(out.contains("lookup proentrymaterialid: 6 is not offered"), out);
        assertTrue(out.contains("proentrymaterial=P1, proentrymaterialid=P1, bomtype=BT1, ecobomid="), out);
    }

    @Test
    void dateChangeMovesAddedComponentsAndAsksBeforeDroppingOthers() throws Exception {
        // Moving the date to 2027-03-01 shifts the added row's acttime and valid date along with
        // it. Once a mode E row exists, a further change asks first. "no" keeps 2027-03-01, and
        // "yes" drops the E row, leaving 1 row dated 2027-04-01.
        String out = RunnerSupport.run("load i10-eco.json", "open pdm_bom_eco", "set org 100", "item acptbi_pentry_new",
                "row pentry 1", "f7 pentrybom 1", "select 1", "pick",
                "@pdm_ecobom addrow entry", "@pdm_ecobom set entrymode A 1", "@pdm_ecobom set acttime 2027-01-10 1",
                "set pentryvaliddate 2027-03-01 1", "@pdm_ecobom show",
                "@pdm_ecobom addrow entry", "@pdm_ecobom set entrymode E 2", "set pentryvaliddate 2027-04-01 1", "no", "show",
                "set pentryvaliddate 2027-04-01 1", "yes", "@pdm_ecobom show");
        assertTrue(out.contains("entrymode=A, acttime=2027-03-01, entryvaliddate=2027-03-01"), out);
        assertTrue(out.contains("confirm: 产品分录第1行，修改[生效日期]，会自动删除该产品分录对应的组件分录中非新增的组件，确定修改?"), out);
        assertTrue(out.contains("pentryvaliddate=2027-03-01, ecotype=ET1"), out);
        String last = out.substring(out.lastIndexOf("> @pdm_ecobom show"));
        assertTrue(last.contains("entry entry: 1 rows") && last.contains("entrymode=A, acttime=2027-04-01, entryvaliddate=2027-04-01"), out);
    }

    @Test
    void deletedRowTakesItsEcoBomAlongOnSave() throws Exception {
        // Deleting product row 2 after the first save removes its ECO BOM (bomid 2000) on the next
        // save, while BOM 1000's copy stays.
        String out = run(newEco("pdm_bom_eco", "op save", "select pentry 2", "item acptbi_pentry_delete", "op save", "store pdm_ecobom"));
        assertTrue(out.contains("{createorg=O1, bomid=1000,"), out);
        assertFalse(out.substring(out.lastIndexOf("> store pdm_ecobom")).contains("bomid=2000"), out);
    }

    @Test
    void closeWithUnsavedComponentChangesAsksFirst() throws Exception {
        // An unsaved component row on the embedded page makes close ask first. "no" cancels the
        // close, and "yes" closes the bill.
        String out = run(newEco("pdm_bom_eco", "op save", "@pdm_ecobom addrow entry", "close", "no", "close", "yes"));
        assertTrue(out.contains("confirm: 检测到您有更改内容，是否不保存直接退出？"), out);
        assertTrue(out.contains("close cancelled\n> no"), out);
        assertTrue(out.contains("answer: Yes\n  [pdm_bom_eco] op close: ok"), out);
    }

    @Test
    void newEcoFromOneBomFillsOrgTypeAndItsRow() throws Exception {
        // Opening with ids=1000L fills the header from BOM 1000 (org O1, status A, type BT1) and
        // one product row at version V1.
        String out = RunnerSupport.run("load i10-eco.json", "open pdm_bom_eco ids=1000L", "show");
        assertTrue(out.contains("org = O1\n  billstatus = A\n  type = BT1"), out);
        assertTrue(out.contains("pentryoldversion=V1, proentrymaterialid=P1, proentrymaterial=P1, bomtype=BT1, pentrybom=BOM-P1, ecotype=ET1"), out);
    }
}
