/*
 * Drives the internal-procedure list page through scripted RunnerSupport runs over
 * i4-procedure.json and checks the printed text. Each test loads the data, opens
 * pdm_internalprocedure_list, issues operations and reads the result lines. The tests cover
 * initdata seeding, the cases where seeding is refused, and preset rows that refuse delete and
 * disable.
 */
package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class InternalProcedureListTest {

    @Test
    void initDataSeedsTheFivePresetsOnceForTheUseOrg() throws Exception {
        // The second test shows the file holds 2 rows, so 7 rows after two initdata runs means the
        // five presets were added once: 2 + 5 = 7.
        String out = RunnerSupport.run("load i4-procedure.json", "open pdm_internalprocedure_list",
                "op initdata", "op initdata", "show");
        assertTrue(out.contains("list pdm_internalprocedure: 7 rows"), out);
        assertTrue(out.contains("number=130, name=完工, autocompletion=true, autobackflush=true, autowarehousing=true, enable=1, createorg=ORG1, status=C, preset=true"), out);
        assertTrue(out.contains("number=180, name=料废, enable=1, createorg=ORG1"), out);
        // The repeated initdata reports a plain ok and is followed directly by the show prompt, so
        // the repeat prints no message of its own.
        assertTrue(out.contains("> op initdata\n  [pdm_internalprocedure_list] op initdata: ok\n> show"), out);
    }

    @Test
    void noSeedWithoutUseOrgOrPermissionOrWhenOneExists() throws Exception {
        // Org 200, a null org and org 999 are each refused, so the list keeps its 2 loaded rows
        // and no success text appears.
        String out = RunnerSupport.run("load i4-procedure.json", "open pdm_internalprocedure_list",
                "set useorg.id 200", "op initdata", "set useorg.id null", "op initdata", "set useorg.id 999", "op initdata", "show");
        assertTrue(out.contains("message: 当前组织不为生产组织,不允许操作!"), out);
        assertTrue(out.contains("tip: 无当前组织下内部工序新增权，请联系管理员。"), out);
        assertTrue(out.contains("list pdm_internalprocedure: 2 rows"), out);
        assertFalse(out.contains("初始化成功"), out);
    }

    @Test
    void presetRowsRefuseOperationsPlainRowsDont() throws Exception {
        // Row 2 is the preset 110 and row 1 a plain row. A selection that holds the preset cancels
        // the whole delete, and disabling the preset alone is cancelled too. Row 1 alone deletes
        // with id 50, leaving 1 row.
        String out = RunnerSupport.run("load i4-procedure.json", "open pdm_internalprocedure_list",
                "select 1 2", "op delete", "select 2", "op disable", "select 1", "op delete", "show");
        assertTrue(out.contains("message: 编码:110为预置数据,不允许操作!\n  [pdm_internalprocedure_list] op delete: cancelled"), out);
        assertTrue(out.contains("op disable: cancelled"), out);
        assertTrue(out.contains("op delete: ok [50]"), out);
        assertTrue(out.contains("list pdm_internalprocedure: 1 rows"), out);
    }
}
