/*
 * Opens the two issue-quantity dialogs with opening parameters, edits them and presses OK, then
 * checks the tip and the map handed back to the parent.
 */
package kd.mmc.pdm.formplugin.processroute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class IssueQtyTest {

    /** Both dialogs: a fixed scrap past the passed limit is refused; a quantity within it goes back on OK. */
    @Test
    void issueQtyIsCheckedAndReturnedToTheParent() throws Exception {
        for (String form : new String[] { "pdm_promaterdtbqty", "pdm_promaterdeldtbqty" }) {
            // Fixed scrap 6 exceeds the passed 5 and is refused, so 5 is returned. Quantity 4 is
            // within 10 and goes back as typed.
            String out = RunnerSupport.run("open " + form + " qty=10 fixscrap=5 usagetype=C unit=PCS",
                    "set fixscrap 6", "set dtbqty 4", "op sure");
            assertTrue(out.contains("tip: 固定损耗分配数量不可大于当前固定损耗"), out);
            assertTrue(out.contains("return to parent: {dtbqty=4, fixscrap=5, step=null, allqty=false}"), out);
        }
    }

    @Test
    void fullIssueFollowsTheQuantityAndRestoresTheFixedScrap() throws Exception {
        // With allqty true, dtbqty takes the full 10 and the typed fixed scrap of 2 is replaced by
        // the passed 5.
        String out = RunnerSupport.run("open pdm_promaterdtbqty qty=10 fixscrap=5 usagetype=A",
                "set fixscrap 2", "set allqty true", "op sure");
        assertTrue(out.contains("return to parent: {dtbqty=10, fixscrap=5, step=null, allqty=true}"), out);
    }
}
