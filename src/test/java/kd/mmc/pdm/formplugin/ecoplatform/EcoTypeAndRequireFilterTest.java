/*
 * Covers the change type list's set-default operation and the change type and require filter
 * forms. Set default needs a single enabled row that is not already the default, and it asks
 * before replacing an org's existing default; the mark moves only on yes. The type form shows or
 * enables fields according to its status type and a parameter. The filter form turns condition
 * rows into text and JSON.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

class EcoTypeAndRequireFilterTest {

    @Test
    void setDefaultMovesTheMarkAfterTheConfirm() throws Exception {
        // ET02 is selected while ET01 is the default of the same org. The confirm names ET01, and
        // yes moves isdefault from ET01 to ET02.
        String out = RunnerSupport.run("load i4-ecotype.json", "open pdm_ecotype_list", "select 2", "op setdefault",
                "yes", "store pdm_ecotype");
        assertTrue(out.contains("confirm: 创建组织:[Plant 1]已设置默认的变更类型[ET01],是否需要重新设置?"), out);
        assertTrue(out.contains("success: 设置默认值成功."), out);
        assertTrue(out.contains("number=ET01, name=Normal, createorg=ORG1, status=C, enable=1, isdefault=false"), out);
        assertTrue(out.contains("number=ET02, name=Urgent, createorg=ORG1, status=C, enable=1, isdefault=true"), out);
    }

    @Test
    void setDefaultRefusesDisabledSecondOrCurrentDefaultAndNoKeepsIt() throws Exception {
        // In turn the test tries: nothing selected, disabled ET03, two rows, ET01 that is already
        // default, then ET02 answered with no. None of these raises an error, and ET01 stays the
        // default.
        String out = RunnerSupport.run("load i4-ecotype.json", "open pdm_ecotype_list", "op setdefault", "select 3", "op setdefault",
                "select 2 3", "op setdefault", "select 1", "op setdefault", "select 2", "op setdefault", "no",
                "store pdm_ecotype 1");
        assertTrue(out.contains("tip: 变更类型[ET03]，使用状态不等于可用，不允许设置为默认值。"), out);
        assertTrue(out.contains("tip: 设置默认只能单行操作。"), out);
        assertFalse(out.contains("error:"), out);
        assertTrue(out.contains("tip: 变更类型[ET01]，已设置为默认，请勿重复操作。"), out);
        assertFalse(out.contains("设置默认值成功"), out);
        assertTrue(out.contains("number=ET01, name=Normal, createorg=ORG1, status=C, enable=1, isdefault=true"), out);
    }

    @Test
    void daysFieldFollowsStatusTypeAndGroupKeyDefaults() throws Exception {
        // Type 2 starts with group key type A hidden and the days field disabled. Status type B
        // enables that field.
        String out = RunnerSupport.run("load i4-ecotype.json", "open pdm_ecotype pkid=2", "show", "set statustype B", "show");
        assertTrue(out.contains("groupkeytype = A\n  visible: {groupkeytype=false}\n  enabled: {estimatestatusday=false}"), out);
        assertTrue(out.contains("enabled: {estimatestatusday=true}"), out);
        // A new type defaults its group key type to C.
        out = RunnerSupport.run("load i4-ecotype.json", "open pdm_ecotype", "show");
        assertTrue(out.contains("groupkeytype = C"), out);
        // With ECN_DisableGroupNo set to false, type 1 shows control strategy 5 and no group key
        // type line. The property is cleared in finally.
        System.setProperty("standin.param.ECN_DisableGroupNo", "false");
        try {
            out = RunnerSupport.run("load i4-ecotype.json", "open pdm_ecotype pkid=1", "show");
        } finally {
            System.clearProperty("standin.param.ECN_DisableGroupNo");
        }
        assertTrue(out.contains("ctrlstrategy = 5"), out);
        assertFalse(out.contains("groupkeytype"), out);
    }

    @Test
    void conditionComesBackAsTextAndJsonAndClearsWithTheEntity() throws Exception {
        // The filter rule cannot open before an object entity is chosen. With pdm_mftbom, the row
        // status = 'C' is joined by logic 1, shown as 或者, to a formula row whose quoted value
        // comes back as qty > 10. On OK the condition returns as text and as the JSON tag.
        String out = RunnerSupport.run("load i4-requirefilter.json", "open pdm_ecorequirefilter", "click filterrule",
                "set objectentity pdm_mftbom", "click filterrule", "addrow rows", "set fieldname status 1",
                "set comparetype = 1", "set value C 1", "set logic 1 1", "addrow rows",
                "set fieldname qty_mmc_formula 2", "set value \"\\\"@this\\\"  >  10\" 2", "click btnok", "show",
                "set objectentity pdm_ecobom", "show");
        assertTrue(out.contains("tip: 请先填写订单组件对象。"), out);
        assertTrue(out.contains("filterrule = status = 'C' 或者 qty 计算公式 qty > 10"), out);
        assertTrue(out.contains("filterrulevalue_tag = {\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"status\""), out);
        // After switching to pdm_ecobom, the next prompt follows objectentity directly, so the
        // rule fields have been cleared.
        assertTrue(out.contains("objectentity = pdm_ecobom\n  >"), out);
    }
}
