/*
 * Compares the BOM of material 1 (left) with that of material 9 (right) on the compare report and
 * matches printed rows by ordered fragments. OPEN is the shared prefix; run appends the steps for
 * each test, and row finds a single output line holding all given parts in order. qtydiffer is the
 * gap between the left and right usage, for example 1 against 3 gives 2, and a material on only
 * one side gives its own usage.
 */
package kd.mmc.pdm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.RunnerSupport;

/** BOM compare: P1 = {A 2/1, B 1/1, H, ...} against P2 = {A 2/1, B 3/1, G (step quantities)}. */
class BomCompareTest {

    private static final String[] OPEN = {"load i5-bomsearch.json", "open pdm_bomcompare", "set material 1", "set material1 9",
            "set searchdate 2026-06-01"};

    /**
     * Each part is quoted and joined with ".*", so the parts must appear in this order on one
     * line.
     */
    private static boolean row(String out, String... parts) {
        StringBuilder re = new StringBuilder("(?m)^.*");
        for (String p : parts) re.append(Pattern.quote(p)).append(".*");
        return Pattern.compile(re.append("$").toString()).matcher(out).find();
    }

    private static String run(String... more) throws Exception {
        String[] all = new String[OPEN.length + more.length];
        System.arraycopy(OPEN, 0, all, 0, OPEN.length);
        System.arraycopy(more, 0, all, OPEN.length, more.length);
        return RunnerSupport.run(all);
    }

    @Test
    void bothBomsSideBySideAtFirstLevelAndFullyExploded() throws Exception {
        // The first query lists 4 first-level rows. Show type B then explodes the BOM fully into 7
        // rows.
        String out = run("query", "show", "set showtype B", "query", "show");
        assertTrue(out.contains("query: 4 rows"), out);
        assertTrue(row(out, "entrymaterialid=2,", "commonusedleft=2,", "commonusedright=2, qtydiffer=0"), out);
        assertTrue(row(out, "entrymaterialid=3,", "commonusedleft=1,", "commonusedright=3, qtydiffer=2"), out);
        // Material 8 exists only on the left, so it has no right usage and the difference equals
        // its usage of 1.
        assertTrue(row(out, "entrymaterialid=8,", "productmaterialid=1,", "commonusedleft=1, qtydiffer=1"), out);
        assertTrue(row(out, "entrymaterialid=10,", "productmaterialid1=9,", "commonusedright=1, qtydiffer=1"), out);
        assertTrue(out.contains("query: 7 rows"), out);
        assertTrue(row(out, "entrymaterialid=4,", "commonusedleft=7, productmaterialid1=9, commonusedright=9, qtydiffer=2"), out);
        assertTrue(row(out, "entrymaterialid=6,", "commonusedleft=4, productmaterialid1=9, commonusedright=4, qtydiffer=0"), out);
        // each side uses its own demand for step quantities
        out = run("set demandcount 10", "query", "show");
        // The left usage of 2 times 10 gives 20. The right stays at 2, so the difference is 18.
        assertTrue(row(out, "entrymaterialid=2,", "commonusedleft=20,", "commonusedright=2, qtydiffer=18"), out);
        assertTrue(row(out, "entrymaterialid=10,", "entryqtytype=C", "commonusedright=1, qtydiffer=1"), out);
    }

    @Test
    void aQueryWithOneSideMissingIsRefused() throws Exception {
        // Two tips name the empty right material and the zero left demand; the query is refused
        // and the report stays empty.
        String out = run("set material1 null", "set demandcount 0", "query", "show");
        assertTrue(out.contains("BOM二 : 产品编码不能为空。"), out);
        assertTrue(out.contains("BOM一 : 需求数量必须大于0。"), out);
        assertTrue(out.contains("query refused"), out);
        assertTrue(out.contains("report rows: 0"), out);
    }

    @Test
    void differencesOnlyKeepsTheRowsThatDifferInTheChosenItems() throws Exception {
        // With the validity date compared, only the one-sided rows 8 and 10 differ. Row 3 differs
        // only in quantity, so it is dropped.
        String out = run("set isvaliddate true", "set isdisplaydiffer true", "query", "show");
        assertTrue(out.contains("query: 2 rows"), out);
        assertTrue(row(out, "entrymaterialid=8,"), out);
        assertTrue(row(out, "entrymaterialid=10,"), out);
        assertFalse(row(out, "entrymaterialid=3,"), out);
        // With the standard quantity compared, only row 3 (1 against 3) remains.
        out = run("set isstandardqty true", "set isdisplaydiffer true", "query", "show");
        assertTrue(out.contains("query: 1 rows"), out);
        assertTrue(row(out, "entrymaterialid=3,", "qtydiffer=2"), out);
    }
}
