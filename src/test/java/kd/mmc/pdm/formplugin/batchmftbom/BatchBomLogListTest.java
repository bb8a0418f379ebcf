/*
 * Checks the two links of the batch BOM change log list over i4-batchlog.json. The bomnum link
 * opens the row's manufacturing BOM in EDIT status, and the showcontent link opens the log detail
 * in VIEW status. A row whose BOM no longer exists opens nothing and shows a tip instead.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class BatchBomLogListTest {

    @Test
    void bomLinkOpensTheRowsBomAndContentLinkTheLogDetail() throws Exception {
        // Row 2's BOM has id 11, and the opened page id is the form name followed by that id.
        // Closing it before the row 3 content link makes the second show print the detail page.
        String out = RunnerSupport.run("load i4-batchlog.json", "open pdm_batchmftbomlog_list",
                "link bomnum 2", "show", "close", "link showcontent 3", "show");
        assertTrue(out.contains("open: pdm_mftbom (pdm_mftbom11)"), out);
        assertTrue(out.contains("form pdm_mftbom [bill] page pdm_mftbom11 status EDIT\n  id = 11\n  number = BOM-P2"), out);
        assertTrue(out.contains("form pdm_batchlogdetail [bill] page pdm_batchlogdetail501 status VIEW"), out);
        assertTrue(out.contains("content_tag = [{\"changetype\":\"C\"}]"), out);
    }

    @Test
    void aDeletedBomOpensNothing() throws Exception {
        // Row 3 points at a deleted BOM, so no "open: " line may appear anywhere in the output.
        String out = RunnerSupport.run("load i4-batchlog.json", "open pdm_batchmftbomlog_list", "link bomnum 3");
        assertFalse(out.contains("open: "), out);
        assertTrue(out.contains("tip: 选择的BOM不存在"), out);
    }
}
