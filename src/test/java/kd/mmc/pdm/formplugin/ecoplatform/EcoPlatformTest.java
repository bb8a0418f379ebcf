/*
 * Exercises the ECO change platform list and its home card through the runner transcript. Queries
 * filter the change rows by change org and bill range and page them, and an extension class named
 * by a system property can narrow them further. Operations on selected rows save, submit, audit or
 * delete bills, push changes to the manufacturing BOM, finish estimates or open related forms. A
 * typical test edits cells with set, selects rows, runs an op, then stores entities to print their
 * saved state.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

import standin.RunnerSupport;

/** The ECO change platform (pdm_eco_changeplatform) and its home card, run as a user would. */
class EcoPlatformTest {
    /**
     * Fixture loaded first by every test in this class.
     */
    private static final String LOAD = "load i11-platform.json";
    private static final String OPEN = "open pdm_eco_changeplatform";

    @Test
    void queryListsTheDefaultOrgsChangesAndPagesAllOrgs() throws Exception {
        String out = RunnerSupport.run(LOAD, OPEN, "show", "set org_filter 1,2", "query", "show", "click back", "show");
        // Splitting on the echoed "> show" leaves the text before the first show in shows[0], so
        // shows[1..3] are the three shows. The default org gives 18 rows on one page. Orgs 1 and 2
        // give a first page of 20 rows out of two pages. After back, page 2 holds the other 5, so
        // 25 rows in all.
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("entry entryentitys: 18 rows") && shows[1].contains("共1页"), shows[1]);
        assertTrue(shows[2].contains("entry entryentitys: 20 rows") && shows[2].contains("共2页"), shows[2]);
        assertTrue(shows[3].contains("pageindex = 2") && shows[3].contains("entry entryentitys: 5 rows"), shows[3]);
    }

    @Test
    void queryWithoutOrgIsRefused() throws Exception {
        // With the change org cleared, query prints a tip and refuses to run.
        String out = RunnerSupport.run(LOAD, OPEN, "set org_filter null", "query");
        assertTrue(out.contains("tip: 请先录入变更组织。") && out.contains("query refused"), out);
    }

    @Test
    void oneBillNumberBoundsTheRangeOnBothEnds() throws Exception {
        // Only the from bill number is given, so the query copies it to the to field as #1002 and
        // finds that bill's 5 rows.
        String out = RunnerSupport.run(LOAD, OPEN, "set bomecofrom_filter 1002", "query", "show");
        String show = out.substring(out.lastIndexOf("> show"));
        assertTrue(show.contains("bomecoto_filter = #1002") && show.contains("entry entryentitys: 5 rows"), show);
    }

    /** An extension named by the parameter EcoBomPlatFormQueryFilterExtPlugin. */
    public static class AuditedRemovalsOnly extends AbstractEcoBomPlatFormQueryFilterExtPlugin {
        @Override
        public QFilter dealecoBillFilter(IFormView view, AbstractFormDataModel model) {
            return new QFilter("billstatus", "=", "C");
        }

        @Override
        public QFilter dealecoBomFilter(IFormView view, AbstractFormDataModel model) {
            return new QFilter("entry.entrymode", "=", "E");
        }
    }

    @Test
    void filterExtensionNarrowsBillsAndChangeRows() throws Exception {
        // The runner takes this property as the EcoBomPlatFormQueryFilterExtPlugin parameter.
        // Clearing it in finally keeps the extension out of the other tests.
        System.setProperty("standin.param.EcoBomPlatFormQueryFilterExtPlugin", AuditedRemovalsOnly.class.getName());
        try {
            String out = RunnerSupport.run(LOAD, OPEN, "show");
            assertTrue(out.contains("entry entryentitys: 1 rows") && out.contains("entrymode=E"), out);
        } finally {
            System.clearProperty("standin.param.EcoBomPlatFormQueryFilterExtPlugin");
        }
    }

    @Test
    void draftQuantityIsSavedThenTheBillIsSubmittedAndAudited() throws Exception {
        // Row 10 gets quantity 30 and is saved as a draft row 3002. Its bill 1001 is then
        // submitted (status B) and audited (status C), and each store prints the saved state.
        String out = RunnerSupport.run(LOAD, OPEN, "set tranqty 30 10", "select entryentitys 10", "op saveeco",
                "store pdm_ecobom 2001", "select entryentitys 10", "op submiteco", "store pdm_bom_eco 1001",
                "select entryentitys 10", "op auditeco", "store pdm_bom_eco 1001");
        assertTrue(out.contains("{id=3002, seq=2, entrymode=A") && out.matches("(?s).*id=3002, [^}]*tranqty=30,.*"), out);
        assertTrue(out.contains("success: 提交成功") && out.contains("billstatus=B"), out);
        assertTrue(out.contains("success: 审核成功") && out.contains("billstatus=C"), out);
    }

    @Test
    void submitWithSubmitAndAuditOnAuditsTheSubmittedBills() throws Exception {
        // The second fixture makes submit also audit. Submitting rows 1 and 16, which belong to
        // bills of ORG1 and ORG2, leaves both bills at status C without an error.
        String out = RunnerSupport.run(LOAD, "load i11-submitandaudit.json", OPEN, "set org_filter 1,2", "query",
                "select entryentitys 1 16", "op submiteco", "store pdm_bom_eco");
        assertTrue(out.contains("success: 提交成功") && !out.contains("操作发生错误"), out);
        assertTrue(out.contains("{id=1001, billno=ECO-001, name=ECO-001, org=ORG1, billstatus=C"), out);
        assertTrue(out.contains("{id=1004, billno=ECO-004, name=ECO-004, org=ORG2, billstatus=C"), out);
    }

    @Test
    void changeTypeEditReachesTheProductRowsOtherChangesAndIsSaved() throws Exception {
        String out = RunnerSupport.run(LOAD, OPEN, "select entryentitys 10", "set ecotype 42 10", "show",
                "op saveeco", "store pdm_bom_eco 1001");
        // Takes only the show output before the save. Splitting yields one piece more than there
        // are matches, so 11 pieces means ten rows show T2, while one row keeps T1.
        String show = out.substring(out.indexOf("> show"), out.indexOf("> op saveeco"));
        assertTrue(show.split("ecotype=T2").length == 11 && show.contains("ecotype=T1"), show);
        assertTrue(out.contains("ecotype=T2, pentryvaliddate=2026-12-01}"), out);
    }

    @Test
    void confirmedProductDateOfADraftIsSavedWithItsAddedRows() throws Exception {
        // Changing the product effective date of row 10 asks for confirmation. Yes saves bill 1001
        // with the new date and gives ten rows that date as both act time and effective date; 11
        // pieces again means 10 matches.
        String out = RunnerSupport.run(LOAD, OPEN, "set pentryvaliddate 2026-12-24 10", "yes",
                "store pdm_bom_eco 1001", "store pdm_ecobom 2001");
        assertTrue(out.contains("confirm: ECO-001工程变更单") && out.contains("success: 调整生效时间并保存成功."), out);
        assertTrue(out.contains("pentryvaliddate=2026-12-24}"), out);
        assertTrue(out.split("acttime=2026-12-24, entryvaliddate=2026-12-24").length == 11, out);
    }

    @Test
    void quantityBelowUsedIsRevertedAndProgressFollowsTheQuantity() throws Exception {
        // Quantity 0 is below the used quantity, so it is reverted with a tip. Quantity 5 is kept.
        String out = RunnerSupport.run(LOAD, OPEN, "set tranqty 0 10", "set tranqty 5 10", "show");
        assertTrue(out.contains("tip: 待消耗数量不允许小于已消耗数量."), out);
        // Cuts out the single printed line of row 10.
        String row = out.substring(out.indexOf("    10: "));
        row = row.substring(0, row.indexOf('\n'));
        // With 5 to consume and 4 left, 1 has been used, so progress is 1 / 5 × 100 = 20.
        assertTrue(row.contains(" tranqty=5,") && row.contains(" remainderqty=4,") && row.contains(" progress=20,"), row);
    }

    @Test
    void failedAuditAndDeleteChecksCancelTheOperation() throws Exception {
        // Auditing row 10 and deleting row 1 both fail their status checks and are cancelled. The
        // stored bills are unchanged, with ECO-001 still at status A and ECO-003 still present.
        String out = RunnerSupport.run(LOAD, OPEN, "select entryentitys 10", "op auditeco",
                "select entryentitys 1", "op deleteeco", "store pdm_bom_eco");
        assertTrue(out.contains("不是提交状态") && out.contains("op auditeco: cancelled"), out);
        assertTrue(out.contains("不是暂存状态") && out.contains("op deleteeco: cancelled"), out);
        assertTrue(out.contains("billno=ECO-001, name=ECO-001, org=ORG1, billstatus=A") && out.contains("billno=ECO-003"), out);
    }

    @Test
    void updateBomDataPushesTheAuditedChangesToTheManufacturingBom() throws Exception {
        // Rows 1 and 3 get the same act time and are pushed, together with row 2, to the
        // manufacturing BOM. The change log records the manual update remark.
        String out = RunnerSupport.run(LOAD, OPEN, "set acttime 2026-12-15 1", "set acttime 2026-12-15 3",
                "select entryentitys 1 2 3", "op updatebomdata", "store pdm_mftbom", "store pdm_eco_log");
        assertTrue(out.contains("success: 更新BOM数据成功"), out);
        // the B row closes BOM row 5011 and its C row opens the new M04 row; the A row adds M05
        assertTrue(out.contains("{id=5011, seq=1, entrymaterial=M02") && out.contains("entryinvaliddate=2026-12-15}"), out);
        assertTrue(out.matches("(?s).*entrymaterial=M04, [^}]*entryvaliddate=2026-12-15.*"), out);
        assertTrue(out.matches("(?s).*entrymaterial=M05, [^}]*entryvaliddate=2026-12-15.*"), out);
        assertTrue(out.contains("remark=工程变更控制平台-手工更新BOM"), out);
    }

    @Test
    void sameActTimeWithinARefNoIsRequiredForTheBomUpdate() throws Exception {
        // Only row 1 gets the new act time, so it differs from row 3. The push is cancelled, and
        // no BOM row gets that invalid date.
        String out = RunnerSupport.run(LOAD, OPEN, "set acttime 2026-12-15 1", "select entryentitys 1 3",
                "op updatebomdata", "store pdm_mftbom");
        assertTrue(out.contains("不等于关联主键行的实施时间") && out.contains("op updatebomdata: cancelled"), out);
        assertFalse(out.contains("entryinvaliddate=2026-12-15"), out);
    }

    @Test
    void handEstimateEndFinishesTheRowsAndTheirPartners() throws Exception {
        // Finishing the estimate of row 2 sets row 3018 to C, while row 3019 stays at A.
        String out = RunnerSupport.run(LOAD, OPEN, "select entryentitys 2", "op handestimateend", "store pdm_ecobom 2003");
        assertTrue(out.contains("success: 手工评估完成成功"), out);
        assertTrue(out.matches("(?s).*\\{id=3018, [^}]*estimatestatus=C.*"), out);
        assertTrue(out.matches("(?s).*\\{id=3019, [^}]*estimatestatus=A.*"), out);
    }

    @Test
    void unsavedKeyFlagIsNamedByItsOwnLabel() throws Exception {
        // Row 1's key flag is cleared but not saved. The check names the field by its label 关联主键,
        // not 成组主键, and cancels the operation.
        String out = RunnerSupport.run(LOAD, OPEN, "set refkey false 1", "select entryentitys 1", "op handestimateend");
        assertTrue(out.contains("第[1]行的字段：关联主键") && out.contains("op handestimateend: cancelled"), out);
        assertFalse(out.contains("成组主键"), out);
    }

    @Test
    void drillDownAndEffectOrderOpenTheirForms() throws Exception {
        // The bill number link opens the change bill, and the change details link opens the change
        // log. updateorder on row 1 opens the effect order form.
        String out = RunnerSupport.run(LOAD, OPEN, "link billno 1", "close", "link changedetails 1", "close",
                "select entryentitys 1", "op updateorder");
        assertTrue(out.contains("open: pdm_bom_eco") && out.contains("open: pdm_eco_log"), out);
        assertTrue(out.contains("open: pdm_ecoplatform_order"), out);
    }

    @Test
    void cardCountsTheDefaultSchemeAndOpensThePlatform() throws Exception {
        // The card counts 15 bills for the default scheme, and clicking the count opens the
        // platform.
        String out = RunnerSupport.run(LOAD, "open pdm_ecoplatform_card", "show", "click billcount");
        assertTrue(out.contains("label billcount: 15"), out);
        assertTrue(out.contains("open: pdm_eco_changeplatform"), out);
    }
}
