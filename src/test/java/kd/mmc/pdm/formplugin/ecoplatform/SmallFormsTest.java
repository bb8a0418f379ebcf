/*
 * Covers two small forms. The plan programme is saved without its pentryentity rows, and the
 * update stock field form refuses to delete a row marked as system preset.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class SmallFormsTest {

    @Test
    void planProgrammeIsSavedWithoutItsPentryentityRows() throws Exception {
        // The two added pentryentity rows are dropped on save, leaving an empty list.
        String out = RunnerSupport.run("open pdm_planprogram_eco", "set number P1",
                "addrow pentryentity", "addrow pentryentity", "op save", "store pdm_planprogram_eco");
        assertTrue(out.contains("{number=P1, pentryentity=[], id="), out);
    }

    @Test
    void presetUpdateStockFieldRowIsNotDeletedButAPlainRowIs() throws Exception {
        // Row 1 is marked preset, so deleting it gives a tip. Row 2 is deleted, leaving only F1.
        String out = RunnerSupport.run("open pdm_ecoupdatestockfield", "addrow entryentity", "addrow entryentity",
                "set entrysysdefault true 1", "set fieldnumber F1 1", "set fieldnumber F2 2",
                "select entryentity 1", "op deleteentry", "select entryentity 2", "op deleteentry", "show");
        assertTrue(out.contains("tip: 系统预置的数据不允许删除"), out);
        assertTrue(out.contains("entry entryentity: 1 rows"), out);
        assertTrue(out.contains("fieldnumber=F1"), out);
        assertFalse(out.contains("fieldnumber=F2"), out);
    }
}
