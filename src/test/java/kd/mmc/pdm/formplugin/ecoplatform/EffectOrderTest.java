/*
 * Tests the effect order form, which turns audited ECO change rows into component change bills for
 * the production orders they affect. The form lists the order component rows each change row
 * touches. It checks that a batch shares one act time and that no component is changed twice, then
 * asks to confirm the bill count. It creates one audited bill per order and ECO and refreshes its
 * list. An analysis log explains, per order, why a change applies or not.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class EffectOrderTest {

    /**
     * Opens the form on these ECO change row ids; three of the five tests start here.
     */
    private static final String OPEN = "open pdm_ecoplatform_order entrys=[31,32,33,51,52,53,71,91]";

    @Test
    void chosenBatchesBecomeAuditedChangeBillsThatChangeTheirOrder() throws Exception {
        // The list grows from 6 to 7 rows once child rows are shown. Rows 1 and 7 are changed and
        // confirmed, then the bills and order 200 are stored.
        String out = RunnerSupport.run("load effectorder.json", OPEN, "show", "set isshowchild true", "show",
                "select entryentity 1 7", "op changeop", "yes", "show", "store mmc_stockchange", "store mmc_orderstock 200");
        // MO-001: B/C pair changes A1 (qty 10 -> 10 * 2/1), its phantom child K1 goes, D1 is removed
        assertTrue(out.contains("entry entryentity: 6 rows"), out);
        assertTrue(out.contains("entry entryentity: 7 rows"), out);
        assertTrue(out.contains("oldqty=10, bomworkstation=0, entrygroupno=, stockentryid=201, newqty=20"), out);
        assertTrue(out.contains("stockentryid=202, newqty=0") && out.contains("parentstockentryid=201"), out);
        // MO-004 gets F1 added (4 x 1); MO-002 starts before the act time, MO-003 is closed, row 53 is not on the BOM yet
        assertTrue(out.contains("materialmasterid=F1, ecopentyrid=41, changetype=C, stockid=230"), out);
        assertFalse(out.contains("MO-002") || out.contains("MO-003") || out.contains("ecobomentryid=53"), out);
        // The confirm announces four bills before any is created.
        assertTrue(out.contains("confirm: 本次共将生成[4]条"), out);
        assertTrue(out.contains("success: 更新下游组件数据成功."), out);
        // one bill per order and ECO (ECO-004 removes E1 from the same order)
        assertTrue(out.contains("billstatus=C, stockid=200, stockno=MO-001, ordertype=MO, acttime=2026-12-20, ecobillno=ECO-001"), out);
        assertTrue(out.contains("billstatus=C, stockid=200, stockno=MO-001, ordertype=MO, acttime=2026-12-23, ecobillno=ECO-004"), out);
        assertTrue(out.contains("stockentry=[{id=201, seq=1, material=A2, bomentryid=104, reqqty=20}]}"), out);
        // refreshed: only MO-004's rows are left
        assertTrue(out.contains("entry entryentity: 2 rows"), out);
    }

    @Test
    void progressDialogFromThePlatformHandsTheRowsToTheOrderForm() throws Exception {
        // Sets ecoPlatFormEffectOrder_taskNum to 2 for this run only. The three selected rows
        // start the progress dialog at 0/3, and the order form opens after the wait.
        System.setProperty("standin.param.ecoPlatFormEffectOrder_taskNum", "2");
        String out;
        try {
            out = RunnerSupport.run("load i11-platform.json", "load effectorder-platform.json", "open pdm_eco_changeplatform",
                    "select entryentitys 1 2 3", "op updateorder", "show", "wait", "show", "op querywithlog");
        } finally {
            System.clearProperty("standin.param.ecoPlatFormEffectOrder_taskNum");
        }
        assertTrue(out.contains("open: pdm_effectorderprogress"), out);
        assertTrue(out.contains("label lblprogress: 处理进度：0/3"), out);
        assertTrue(out.contains("open: pdm_ecoplatform_order"), out);
        // ECO-003 on MO-101: E removes M03; its B/C pair waits for the push of the C row to the BOM
        assertTrue(out.contains("entry entryentity: 1 rows"), out);
        assertTrue(out.contains("ecobillno=ECO-003, ecobomentryid=3018, oldqty=3") && out.contains("stockentryid=602"), out);
        // querywithlog answers with a tip that it only analyses small batches.
        assertTrue(out.contains("tip: 本功能仅支持对小批量数据查询进行日志分析."), out);
    }

    @Test
    void analysisLogTellsPerOrderWhyItTakesTheChangeOrNot() throws Exception {
        // For ECO-001 row 33, order MO-001 takes one row, and MO-002 is skipped as closed or
        // starting before the act time. ECO-002 row 53 is skipped because it is not yet on the
        // BOM.
        String out = RunnerSupport.run("load effectorder.json", "open pdm_ecoplatform_order entrys=[33,53]",
                "op querywithlog", "show");
        assertTrue(out.contains("open: pdm_ecologdetial"), out);
        assertTrue(out.contains("ECO-001 33/E 实施时间2026-12-20 00:00:00：\n  MO-001：1行。\n"
                + "  MO-002：已关闭或计划开工早于实施时间。"), out);
        assertTrue(out.contains("ECO-002 53/A 实施时间2026-12-21 00:00:00：\n  跳过：尚未更新到物料清单。"), out);
    }

    @Test
    void batchWithTwoActTimesAndEntryChangedByTwoBatchesAreRefused() throws Exception {
        // Row 3 alone is refused with a tip that row 5's act time differs. Rows 1 and 5 are
        // refused because entry 3 of MO-001 would be changed twice. No confirm is asked, and no
        // XS- bill is stored.
        String out = RunnerSupport.run("load effectorder.json", OPEN, "select entryentity 3", "op changeop",
                "select entryentity 1 5", "op changeop", "store mmc_stockchange");
        assertTrue(out.contains("tip: 第 5 行分录对应的工程变更实施时间与其它行不一致，不允许变更。"), out);
        assertTrue(out.contains("tip: 组件清单[MO-001]的分录[3]对应的数据存在同时多次变更"), out);
        assertFalse(out.contains("confirm:"), out);
        assertFalse(out.contains("billno=XS-"), out);
    }

    @Test
    void orderChangedMeanwhileRollsTheBillsBackAndClosedOrderIsReported() throws Exception {
        // The changed fixture is loaded after the form opened. The change finds MO-001's entries
        // altered, throws KDBizException and stores no bill, leaving A1 at quantity 10.
        String out = RunnerSupport.run("load effectorder.json", OPEN, "load effectorder-changed.json",
                "select entryentity 1", "op changeop", "yes", "store mmc_stockchange", "store mmc_orderstock 200");
        assertTrue(out.contains("error: kd.bos.exception.KDBizException: 组件清单[MO-001]的分录已变化"), out);
        assertFalse(out.contains("billno=XS-"), out);
        assertTrue(out.contains("material=A1, bomentryid=101, reqqty=10}"), out);

        // With MO-001 closed instead, the change reports the order as missing or closed, and again
        // no bill is stored.
        out = RunnerSupport.run("load effectorder.json", OPEN, "load effectorder-closed.json",
                "select entryentity 1", "op changeop", "yes", "store mmc_stockchange");
        assertTrue(out.contains("tip: 组件清单[MO-001]不存在或已关闭"), out);
        assertFalse(out.contains("billno=XS-"), out);
    }
}
