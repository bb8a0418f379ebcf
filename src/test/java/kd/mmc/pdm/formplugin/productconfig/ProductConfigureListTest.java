/*
 * Runs operations on the product configuration list after loading i4-productconfig.json, and
 * checks the printed operation results, messages and options.
 */
package kd.mmc.pdm.formplugin.productconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class ProductConfigureListTest {

    @Test
    void orderBomGenerationListsOneEntryPerIdAndNotifies() throws Exception {
        // Selecting list rows 1 and 3 gives ids 701 and 703, one result entry each.
        String out = RunnerSupport.run("load i4-productconfig.json", "open pdm_productconfigure_list",
                "select 1 3", "op savetobomorder");
        assertTrue(out.contains("op savetobomorder result: ok [生成订单BOM[701], 生成订单BOM[703]]"), out);
        // The success message joins the ids with no separator, giving "701703".
        assertTrue(out.contains("success: 生成订单BOM[701703],执行成功。"), out);
    }

    @Test
    void submitCarriesTheFilteredUseOrgElseTheDefault() throws Exception {
        // The first submit runs with use org 200 set in the filter. After the filter is cleared,
        // the second submit gets the default 100.
        String out = RunnerSupport.run("load i4-productconfig.json", "open pdm_productconfigure_list",
                "set useorg.id 200", "select 1", "op submit", "set useorg.id null", "select 2", "op submit");
        assertTrue(out.contains("op submit: ok [701] {useorgIdFilter=200}"), out);
        assertTrue(out.contains("op submit: ok [702] {useorgIdFilter=100}"), out);
    }
}
