/*
 * Drives the ECO estimate forms through RunnerSupport.run, which takes a fixture load and a list
 * of user commands and returns the printed transcript that each test searches. The tests follow a
 * run from the exec form through its calculation log to the result list and its bills. They also
 * check the refusals along the way: a second run on a scheme that is already running, a run
 * without a scheme or a range, and a result row without a source.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class EcoEstimateTest {
    /**
     * Command that loads the shared fixture. Every run in this class passes it first, so the forms
     * can find their orgs, schemes, logs and results.
     */
    private static final String DATA = "load i13-estimate.json";
    /**
     * Error the exec form prints when it refuses to run a scheme that already has a running plan.
     * One test needs it after a second exec, and another needs it absent after a failed run.
     */
    private static final String LOCKED = "error: 该方案存在正在运行的计划";

    @Test
    void estimateRunWritesLogAndRangeRefusesASecondRunAndOpensResultsWhenFinished() throws Exception {
        // The first run starts from btncalc with range type B over the two picked bills. A second
        // exec form then runs the same scheme before the log is waited on, and that run must be
        // refused.
        String out = RunnerSupport.run(DATA, "open pdm_ecoestimate_exec", "show", "set rangetype B",
                "click billnos", "select 1 2", "pick", "click btncalc", "store pdm_ecoestimate_runrange",
                "open pdm_ecoestimate_exec", "op exec", "close", "@pdm_ecocal_log wait", "@pdm_ecocal_log show");
        // On first show the org and scheme default to O1 and P1, and both range fields stay
        // hidden.
        assertTrue(out.contains("scheduling_org = O1\n  scheduling_scheme = P1\n  visible: {refnos=false, billnos=false}"), out);
        assertTrue(out.contains("[pdm_ecoestimate_exec] open: pdm_ecocal_log"), out);
        assertTrue(out.contains("{billno=CACULATELOG"), out);
        // Range type B is stored as exectype B, and the two picked bills become entry rows with
        // seq 1 and 2.
        assertTrue(out.contains("exectype=B, entryentity=[{ecobillno=ECO-1, seq=1"), out);
        assertTrue(out.contains("{ecobillno=ECO-2, seq=2"), out);
        assertTrue(out.contains(LOCKED), out);
        // Once the run has finished, the log opens the result form for scheme P1 with status A and
        // forward=eco.
        assertTrue(out.contains("[pdm_ecocal_log] open: pdm_ecoestimate_result"), out);
        assertTrue(out.contains("calculatestatus = A"), out);
        assertTrue(out.contains("programnumber = P1\n"), out);
        assertTrue(out.contains("forward=eco}"), out);
    }

    @Test
    void resultListFromALogShowsItsRowsAndTextAndTheRowOpensItsBills() throws Exception {
        // Opened from log 900, the list holds one row, result 950. The message link passes its
        // text as a parameter, and the two bill links open the change bill and the manufacturing
        // order.
        String out = RunnerSupport.run(DATA, "open pdm_ecocal_log pkid=900 forward=eco", "wait", "show",
                "link updateecoresultmsg 1", "show", "close", "link billno 1", "link requirebillno 1", "close",
                "click supplybillno");
        assertTrue(out.contains("list pdm_ecoestimate_result: 1 rows"), out);
        assertTrue(out.contains("1: id=950, billno=R1"), out);
        assertTrue(out.contains("params: {msgString=planned qty 10 becomes 12}"), out);
        assertTrue(out.contains("[pdm_ecoestimate_result] open: pdm_bom_eco"), out);
        assertTrue(out.contains("[pdm_ecoestimate_result] open: pom_mftorder"), out);
        // Reached from a log, the list carries no filters. Opened on its own, it gets a
        // supplybilltype.name filter.
        assertTrue(out.contains("  filters: []\n"), out);
        out = RunnerSupport.run(DATA, "open pdm_ecoestimate_result_list", "show");
        assertTrue(out.contains("  filters: [supplybilltype.name=[]]\n"), out);
    }

    @Test
    void logListsItsTasksOnceEachAndOpensResultsOnlyWhenAskedTo() throws Exception {
        // Log 900 lists one task row, job T9.
        String out = RunnerSupport.run(DATA, "open pdm_ecocal_log pkid=900 forward=eco", "click btnviewtask", "show");
        assertTrue(out.contains("list msplan_batchtask_log: 1 rows"), out);
        assertTrue(out.contains("jobid=T9"), out);
        // Log 901 has no distributed task, and a new log is not saved yet. Each case only shows a
        // tip, and no result form opens.
        out = RunnerSupport.run(DATA, "open pdm_ecocal_log pkid=901", "wait", "item bar_viewtask", "close",
                "open pdm_ecocal_log", "item bar_viewtask");
        assertFalse(out.contains("open: pdm_ecoestimate_result"), out);
        assertTrue(out.contains("tip: 没有找到对应的分布式运算任务"), out);
        assertTrue(out.contains("tip: 运算日志未保存"), out);
    }

    @Test
    void runWithoutSchemeOrWithoutRangeIsRefusedAndAFailedRunReleasesTheLock() throws Exception {
        // btncalc without a scheme stores no log. Range type C shows the refnos field, and an
        // empty refnos gives a tip. The value with a full-width semicolon fails with
        // NumberFormatException, and the later run with plain 12 is not reported as locked.
        String out = RunnerSupport.run(DATA, "open pdm_ecoestimate_exec", "set scheduling_org 101", "click btncalc",
                "store mrp_caculate_log", "set scheduling_scheme 202", "set rangetype C", "show", "op exec",
                "set refnos 12；x", "op exec", "set refnos 12", "op exec");
        assertFalse(out.contains("number=CACULATELOG"), out);
        assertTrue(out.contains("visible: {refnos=true, billnos=false}"), out);
        assertTrue(out.contains("tip: 按关联实施号运算时"), out);
        assertTrue(out.contains("error: java.lang.NumberFormatException"), out);
        assertFalse(out.contains(LOCKED), out);
        assertTrue(out.contains("open: pdm_ecocal_log"), out);
    }

    @Test
    void resultBillKeepsItsSupplyBillNumberAndOpensNothingWithoutSource() throws Exception {
        // Result 950 keeps supply bill MO-1 even though the field is set to X. Result 951 has no
        // source bill, so neither link opens any form.
        String out = RunnerSupport.run(DATA, "open pdm_ecoestimate_result pkid=950", "set supplybillno X",
                "link requirebillno 2", "show", "close", "open pdm_ecoestimate_result pkid=951", "click updateecoresultmsg");
        assertTrue(out.contains("supplybillno = MO-1"), out);
        assertFalse(out.contains("open:"), out);
    }
}
