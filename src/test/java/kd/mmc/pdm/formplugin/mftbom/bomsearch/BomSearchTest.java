/*
 * Runs forward BOM explosion and where-used search through the runner transcript. Each query
 * prints tree nodes as parent id > child id with a name, and grid rows with level, path and usage.
 * The usage is the demand count times each quantity ratio along the path. Show type B merges rows
 * of the same child under one top material, and C lists only the top materials. Tests match single
 * output lines with the row helper.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

/**
 * BOM forward and where-used search on P1 = {A 2/1, B 1/1, F out of date, H}, P2 = {A 2/1, B 3/1, G},
 * A = {C 3/1, D 1/2 bought}, B = {C}, D = {E 4/1}, K = {feature type FT1 5/1} (configuration code CC1 chooses C).
 */
class BomSearchTest {

    /**
     * Common start of a forward search for material 1 (P1) in org 100 on a fixed date. Each test
     * adds its own demand count and show type.
     */
    private static final String[] FORWARD = {"load i5-bomsearch.json", "open pdm_bomforwardsearch", "set searchdate 2026-06-01",
            "set materialno 1", "set org 100"};

    /**
     * Common start of a where-used search for material 4 (C) in org 100 with demand 2.
     */
    private static final String[] BACKWARD = {"load i5-bomsearch.json", "open pdm_bombackwardsearch", "set searchdate 2026-06-01",
            "set materialno 4", "set org 100", "set demandcount 2"};

    /** Whether a line of the output holds the parts in this order. */
    private static boolean row(String out, String... parts) {
        // (?m) lets ^ and $ match at every line. Because . does not cross newlines, the quoted
        // parts must all appear, in order, on one line.
        StringBuilder re = new StringBuilder("(?m)^.*");
        for (String p : parts) re.append(Pattern.quote(p)).append(".*");
        return Pattern.compile(re.append("$").toString()).matcher(out).find();
    }

    /**
     * Joins the shared head and a test's own commands into one argument array for
     * RunnerSupport.run.
     */
    private static String[] with(String[] head, String... more) {
        String[] all = new String[head.length + more.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return all;
    }

    @Test
    void forwardSearchExplodesEachLevelWithUsageAndMergesInModeB() throws Exception {
        // With demand 2: A = 2 × 2/1 = 4, its C = 4 × 3/1 = 12, D = 4 × 1/2 = 2, E = 2 × 4/1 = 8,
        // and B's C = 2 × 1/1 = 2. Out-of-date F is left out, leaving P1, A, C, D, E, B, C, H: 8
        // nodes and 7 rows.
        String out = RunnerSupport.run(with(FORWARD, "set demandcount 2", "query", "show", "node 3", "node 2", "show", "set showtype B", "query", "show"));
        assertTrue(out.contains("query: 8 nodes, 7 rows"), out);
        assertTrue(row(out, "level=1, bomlevel=1, materialid=1", "entrymaterialid=2,", "commonused=4"), out);
        assertTrue(row(out, "level=--2, bomlevel=1-1, materialid=2", "entrymaterialid=4,", "entryqtynumerator=3", "commonused=12"), out);
        assertTrue(row(out, "level=--2, bomlevel=1-2, materialid=2", "entrymaterialid=5,", "commonused=2"), out);
        assertTrue(row(out, "level=----3, bomlevel=1-2-1, materialid=5", "entrymaterialid=6,", "commonused=8"), out);
        assertTrue(row(out, "level=--2, bomlevel=2-1, materialid=3", "entrymaterialid=4,", "commonused=2"), out);
        assertFalse(out.contains("entrymaterialid=7,"), out);
        // each node hangs under the id of the node above it
        assertTrue(out.contains("root > 1-0-2-0 P1[Product]"), out);
        assertTrue(out.contains("1-0-2-0 > 2-0-4-4 A[Assembly A]"), out);
        assertTrue(out.contains("2-0-4-4 > 4-0-12-5-true C[Shared part]"), out);
        assertTrue(out.contains("5-0-2-6 > 6-0-8-7-true E[Part of D]"), out);
        // a clicked leaf lists nothing, the clicked node A its subtree with A's usage
        assertTrue(out.contains("node C[Shared part]: 0 rows"), out);
        assertTrue(out.contains("node A[Assembly A]: 3 rows"), out);
        // Within A's subtree, A is level 1, and C keeps usage 12 from A's usage of 4.
        assertTrue(row(out, "level=1, bomlevel=1, materialid=2", "entrymaterialid=4,", "commonused=12"), out);
        // Mode B merges P1's two C rows into one of 12 + 2 = 14, leaving 7 nodes and 6 rows.
        assertTrue(out.contains("query: 7 nodes, 6 rows"), out);
        assertTrue(row(out, "entrymaterialid=4,", "commonused=14"), out);
    }

    @Test
    void zeroDemandCountsAsOneAndBoughtPartsStayClosedWhenAsked() throws Exception {
        // Demand 0 is taken as 1, so A = 2 and D = 2 × 1/2 = 1. With purchase expand off, bought D
        // becomes a leaf (-true), and E is not listed.
        String out = RunnerSupport.run(with(FORWARD, "set demandcount 0", "set purchaseexpand false", "query", "show"));
        assertTrue(out.contains("root > 1-0-1-0 P1[Product]"), out);
        assertTrue(out.contains("1-0-1-0 > 2-0-2-"), out);
        assertTrue(row(out, "level=1, bomlevel=1, materialid=1", "entrymaterialid=2,", "commonused=2"), out);
        assertTrue(row(out, "materialid=2", "entrymaterialid=5,", "commonused=1"), out);
        assertFalse(out.contains("entrymaterialid=6,"), out);
        assertTrue(out.contains("5-0-1-6-true D[Bought part]"), out);
    }

    @Test
    void aConfiguredProductWithoutItsOwnBomIsListedFromItsConfigurationCode() throws Exception {
        // K (11) has no BOM of its own. Configuration code 80 picks C through feature type 60 at
        // 5/1, so demand 2 gives 10.
        String out = RunnerSupport.run(with(FORWARD, "set materialno 11", "set configcode 80", "set demandcount 2", "query", "show"));
        assertTrue(out.contains("query: 2 nodes, 1 rows"), out);
        assertTrue(out.contains("11-0-2-0 > 4-0-10-1 C[Shared part]"), out);
        assertTrue(row(out, "level=1, bomlevel=1, materialid=11", "entrymaterialid=4,", "featuretype=60,", "commonused=10"), out);
    }

    @Test
    void whereUsedListsBothParentsUpToTheTopInModesABC() throws Exception {
        // C's parents with demand 2 are A = 2 × 3/1 = 6, P1 over A = 12, P2 over A = 12, B = 2, P1
        // over B = 2, P2 over B = 2 × 3/1 = 6, and K = 10. Together with C that is 8 nodes and 7
        // rows.
        String out = RunnerSupport.run(with(BACKWARD, "query", "show", "node 2", "set showtype B", "query", "show"));
        assertTrue(out.contains("query: 8 nodes, 7 rows"), out);
        assertTrue(row(out, "materialid=2,", "entrymaterialid=4,", "entryqtynumerator=3", "bomlevel=1,", "commonused=6"), out);
        assertTrue(row(out, "materialid=1,", "entrymaterialid=2,", "bomlevel=1-1,", "commonused=12"), out);
        assertTrue(row(out, "materialid=3,", "entrymaterialid=4,", "bomlevel=1,", "commonused=2"), out);
        assertTrue(row(out, "materialid=9,", "entrymaterialid=3,", "entryqtynumerator=3", "bomlevel=1-2,", "commonused=6"), out);
        assertTrue(row(out, "\"objectId\":\"2\"}", "\"childNum\":\"4-true\",\"usesCount\":\"12\"", "P1[Product]"), out);
        // K uses C through its feature type FT1
        assertTrue(row(out, "materialid=11,", "entrymaterialid=4,", "featuretype=60,", "entryqtynumerator=5", "commonused=10"), out);
        // the clicked node A lists the BOMs using A
        assertTrue(out.contains("node A[Assembly A]: 2 rows"), out);
        // Mode B adds each top material's paths: P1 = 12 + 2 = 14 and P2 = 12 + 6 = 18, leaving 6
        // nodes and 5 rows.
        assertTrue(out.contains("query: 6 nodes, 5 rows"), out);
        assertTrue(row(out, "materialid=1,", "entrymaterialid=4,", "commonused=14"), out);
        assertTrue(row(out, "materialid=9,", "entrymaterialid=4,", "commonused=18"), out);
        out = RunnerSupport.run(with(BACKWARD, "set showtype C", "query", "show"));
        // Mode C lists only the three top materials P1, P2 and K, with their totals.
        assertTrue(out.contains("query: 4 nodes, 3 rows"), out);
        assertTrue(out.contains("1: materialattr=10030, materialid=1, materialname=1, entryqtytype=A, commonused=14"), out);
        assertTrue(out.contains("2: materialattr=10030, materialid=9, materialname=9, entryqtytype=A, commonused=18"), out);
        assertTrue(out.contains("3: materialattr=10030, materialid=11, materialname=11, entryqtytype=A, commonused=10"), out);
        // without an org the BOMs of every org are searched
        out = RunnerSupport.run(with(BACKWARD, "set org null", "query"));
        // Without an org the search still finds the same 8 nodes.
        assertTrue(out.contains("query: 8 nodes, 7 rows"), out);
    }

    @Test
    void whereUsedOfAFeatureTypeAlone() throws Exception {
        // Searching feature type 60 alone finds only K, whose row uses it at 2 × 5 = 10.
        String out = RunnerSupport.run(with(BACKWARD, "set materialno null", "set featuretypeid 60", "query", "show"));
        assertTrue(out.contains("query: 2 nodes, 1 rows"), out);
        assertTrue(row(out, "root > ", "\"nodeType\":\"featureType\"", "\"objectId\":\"60\"} FT1[Feature 1]"), out);
        assertTrue(row(out, "1: materialattr=10030, materialid=11,", "featuretype=60,", "commonused=10"), out);
        // with neither a material nor a feature type the query finds nothing
        out = RunnerSupport.run(with(BACKWARD, "set materialno null", "query"));
        assertTrue(out.contains("query: 0 rows"), out);
    }
}
