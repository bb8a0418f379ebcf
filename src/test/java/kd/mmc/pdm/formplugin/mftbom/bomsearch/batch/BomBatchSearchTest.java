/*
 * Drives the batch BOM forward and where-used search forms through RunnerSupport scripts and
 * checks the printed report rows, tips and entry rows. FORWARD is a shared script prefix, and each
 * test appends its own steps to it with `with`. The helpers `usages` and `value` turn the last
 * printed report block into sorted "root/item=usage" strings, so the checks do not depend on row
 * order. The Excel tests write workbooks into the JUnit temp directory, run import scripts, and
 * read the downloaded template back with POI. The last test calls the report plugin's filterData
 * directly on an in-memory data set.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.TempFileCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import standin.MemDataSet;
import standin.FormView;
import standin.Host;
import standin.RunnerSupport;

/** Batch BOM forward and where-used search, and its Excel template and import. */
class BomBatchSearchTest {

    /**
     * Three query rows, each set as value then row number: 201 x1, 202 x3 and 201 x2 again. Root
     * 201 is exploded twice, so each of its items shows up in two rows, for example 201/203=2 and
     * 201/203=4.
     */
    private static final String[] FORWARD = {"load i6-bombatch.json", "open pdm_bombatchforwardsearch",
        "set searchdate 2026-01-01", "addrow queryentry", "set querymaterial 201 1", "set queryqty 1 1",
        "addrow queryentry", "set querymaterial 202 2", "set queryqty 3 2",
        "addrow queryentry", "set querymaterial 201 3", "set queryqty 2 3"};

    /**
     * JUnit gives each test its own directory and deletes it afterwards; workbook() and the
     * where-used import test write their files here.
     */
    @TempDir
    File tmp;

    /**
     * Builds a new list, so the shared FORWARD array is never changed; the result is head followed
     * by more, in order.
     */
    private static String[] with(String[] head, String... more) {
        List<String> l = new ArrayList<>(Arrays.asList(head));
        l.addAll(Arrays.asList(more));
        return l.toArray(new String[0]);
    }

    /** The report rows of the last "show" as sorted "root/item=usage" texts. */
    private static List<String> usages(String out, String root, String item) {
        List<String> res = new ArrayList<>();
        // The search starts at the last "report rows:" marker so earlier shows in the same output
        // are skipped; if no show ran, lastIndexOf gives -1 and substring throws. Row lines look
        // like four spaces, an index, a colon and the fields.
        Matcher m = Pattern.compile("(?m)^    \\d+: (.*)$").matcher(out.substring(out.lastIndexOf("report rows:")));
        while (m.find()) res.add(value(m.group(1), root) + "/" + value(m.group(1), item) + "=" + value(m.group(1), "commonused"));
        // The sort is by text, so "201/205=12" comes before "201/205=6", as in the expected lists.
        Collections.sort(res);
        return res;
    }

    private static String value(String row, String name) {
        // A field matches only at the row start or after ", ", so "materialid" never matches
        // inside "rootmaterialid". The value runs to the next comma. An absent field gives null,
        // which usages prints as "null".
        Matcher m = Pattern.compile("(?:^|, )" + name + "=([^,]*)").matcher(row);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void forwardSearchListsEveryRowsExplosionInModesAAndB() throws Exception {
        String out = RunnerSupport.run(with(FORWARD, "query", "show"));
        // P1 x1: C1 2, R1 2*3, C2 1; P2 x3: C1 3, R1 3*3 and 3 directly; P1 x2: C1 4, R1 12, C2 2
        assertEquals(Arrays.asList("201/203=2", "201/203=4", "201/204=1", "201/204=2", "201/205=12", "201/205=6",
                "202/203=3", "202/205=3", "202/205=9"), usages(out, "rootmaterialid", "entrymaterialid"));
        // In mode B, the 202 row's two R1 lines (3 and 9) become one line of 12. The two 201 query
        // rows still stay apart (203=2 and 203=4), so only lines from the same query row are
        // merged.
        out = RunnerSupport.run(with(FORWARD, "set showtype B", "query", "show"));
        assertTrue(out.contains("report entity: pdm_bombatch_totalforward"), out);
        assertEquals(Arrays.asList("201/203=2", "201/203=4", "201/204=1", "201/204=2", "201/205=12", "201/205=6",
                "202/203=3", "202/205=12"), usages(out, "rootmaterialid", "entrymaterialid"));
    }

    @Test
    void forwardSearchThroughTheBatchTaskGivesTheSameRows() throws Exception {
        // The host reads this property as the parameter. The finally block clears it even if the
        // run throws, so later tests run without batch compute.
        System.setProperty("standin.param.BomBatchForwardSearch_IsBatchCompute", "true");
        String out;
        try {
            out = RunnerSupport.run(with(FORWARD, "query", "show"));
        } finally {
            System.clearProperty("standin.param.BomBatchForwardSearch_IsBatchCompute");
        }
        // The count matches the nine rows of mode A, and 202/205=9 shows that rows are not merged.
        assertEquals(9, usages(out, "rootmaterialid", "entrymaterialid").size());
        assertTrue(usages(out, "rootmaterialid", "entrymaterialid").contains("202/205=9"));
    }

    @Test
    void forwardRowsWithoutMaterialOrQuantityOrBomAreRefused() throws Exception {
        // Row 4 is queried four times: with no material, with C2 (204) but no quantity, with
        // quantity -1, and with quantity 1. Each query produces one of the four tips checked
        // below.
        String out = RunnerSupport.run(with(FORWARD, "addrow queryentry", "query", "set querymaterial 204 4", "query",
                "set queryqty -1 4", "query", "set queryqty 1 4", "query"));
        assertTrue(out.contains("tip: 请填写第[4]行分录的物料编码."), out);
        assertTrue(out.contains("tip: 请填写第[4]行分录的需求数量."), out);
        assertTrue(out.contains("tip: 第[4]行分录的需求数量必须大于0."), out);
        // C2 has no BOM: its row is named in the message, the other rows are still listed
        assertTrue(out.contains("tip: 第[4]行分录物料[C2]没有符合条件的BOM数据。"), out);
        // The last query still lists the nine rows of the three valid query rows, and nothing is
        // printed after it.
        assertTrue(out.endsWith("query: 9 rows\n"), out);
    }

    @Test
    void whereUsedListsTheParentsOfAMaterialRowAndAFeatureTypeRow() throws Exception {
        // Row 1 asks where 205 (R1) is used, with quantity 2. Row 2 gives only feature type 50,
        // with quantity 1.
        String[] back = {"load i6-bombatch.json", "open pdm_bombatchbacksearch", "set searchdate 2026-01-01",
            "addrow queryentry", "set querymaterial 205 1", "set queryqty 2 1",
            "addrow queryentry", "set queryfeaturetype 50 2", "set queryqty 1 2"};
        String out = RunnerSupport.run(with(back, "query", "show"));
        // R1 x2: in C1 (3 each) = 6, C1 in P1 (2 each) = 12 and in P2 = 6, R1 directly in P2 = 2; FT1 in P2
        assertEquals(Arrays.asList("0/202=1", "205/201=12", "205/202=2", "205/202=6", "205/203=6"),
                usages(out, "rootmaterialid", "materialid"));
        // The feature-type row carries root material 0 and root feature type 50, which is why
        // "0/202=1" appears in the material list.
        assertTrue(usages(out, "rootfeaturetype", "materialid").contains("50/202=1"));
        // Mode C keeps only the top parents. The two 205/202 lines (2 and 6) merge into 8, and the
        // intermediate 205/203 line drops out.
        out = RunnerSupport.run(with(back, "set showtype C", "query", "show"));
        assertTrue(out.contains("report entity: pdm_bombatch_endlevelback"), out);
        assertEquals(Arrays.asList("0/202=1", "205/201=12", "205/202=8"), usages(out, "rootmaterialid", "materialid"));
    }

    @Test
    void whereUsedRowTakesAMaterialOrAFeatureTypeNotBoth() throws Exception {
        // Row 1 gets a feature type first and then a material; the material is refused. Row 2 gets
        // only a quantity.
        String out = RunnerSupport.run("load i6-bombatch.json", "open pdm_bombatchbacksearch", "set searchdate 2026-01-01",
                "addrow queryentry", "set queryfeaturetype 50 1", "set querymaterial 201 1", "addrow queryentry",
                "set queryqty 1 1", "set queryqty 1 2", "query", "show");
        assertTrue(out.contains("tip: 当前第[1]行数据已存在特征类,不允许同时输入物料编码数据."), out);
        // Row 1 keeps FT1 and never shows P1.
        assertTrue(out.contains("1: id=") && out.contains("queryfeaturetype=FT1") && !out.contains("querymaterial=P1"), out);
        assertTrue(out.contains("tip: 第[2]行数据物料编码与特征类查询必录其一."), out);
    }

    private File workbook(String name, String[]... rows) throws Exception {
        File f = new File(tmp, name);
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream o = new FileOutputStream(f)) {
            Sheet s = wb.createSheet("data");
            for (int i = 0; i < rows.length; i++) {
                Row r = s.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    // An empty string creates no cell, so the importer sees a blank cell rather
                    // than an empty text cell.
                    if (!rows[i][j].isEmpty()) r.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(o);
        }
        return f;
    }

    /**
     * Header order the forward template must have; it is checked cell by cell below.
     */
    private static final String[] HEAD = {"物料编码", "配置号", "版本号.编码", "替代号", "需求数量"};

    @Test
    void templateDownloadsAndAWorkbookWithUnknownNumbersIsRefusedUntilMended() throws Exception {
        // bad.xlsx holds an unknown number, X9. good.xlsx holds a blank quantity (C1) and a
        // negative one (C2).
        String bad = workbook("bad.xlsx", HEAD, new String[] {"P1", "", "", "", "2"}, new String[] {"X9", "", "", "", ""}).getPath();
        String good = workbook("good.xlsx", HEAD, new String[] {"P1", "", "", "", "2"}, new String[] {"C1", "", "", "", ""},
                new String[] {"C2", "", "", "", "-1"}).getPath();
        // Downloads the template, then uploads bad.xlsx and presses OK. Both tips appear in the
        // same run, and the dialog stays open.
        String out = RunnerSupport.run("load i6-bombatch.json", "open pdm_bombatchforwardsearch", "op importexcelentry",
                "click btndownload", "upload fileimport " + bad, "click imbtnok");
        assertTrue(out.contains("tip: 物料编码X9在基础资料中不存在。"), out);
        assertTrue(out.contains("tip: 未获取到Excel数据,请先上传Excle文件。"), out);
        // Because the import was refused, the top form after the script is still the import
        // dialog.
        FormView imp = Host.top();
        assertEquals("pdm_bomexcelimport", imp.getFormId());
        File template = TempFileCache.fileOf(imp.getDownloads().get(0));
        assertEquals("BOM批量正查数据输入模板.xlsx", template.getName());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template))) {
            Row head = wb.getSheetAt(0).getRow(0);
            for (int i = 0; i < HEAD.length; i++) assertEquals(HEAD[i], head.getCell(i).getStringCellValue());
        }
        // One row is typed before the import, so the three imported rows take seq 2 to 4.
        out = RunnerSupport.run("load i6-bombatch.json", "open pdm_bombatchforwardsearch", "addrow queryentry",
                "set querymaterial 202 1", "set queryqty 5 1", "op importexcelentry", "upload fileimport " + good,
                "click imbtnok", "show");
        // the imported rows follow the typed one; a blank or negative quantity becomes 1
        assertTrue(out.contains("2: id=") && out.contains("queryunit=PCS, queryqty=2, querymaterial=P1, seq=2"), out);
        assertTrue(out.contains("queryqty=1, querymaterial=C1, seq=3"), out);
        assertTrue(out.contains("queryqty=1, querymaterial=C2, seq=4"), out);
        assertEquals(4, Host.top().getModel().getEntryEntity("queryentry").size());
    }

    @Test
    void whereUsedImportStopsAtTheTipRowAndKeepsFeatureTypeRows() throws Exception {
        // This run is used only to download the where-used template.
        String out = RunnerSupport.run("load i6-bombatch.json", "open pdm_bombatchbacksearch", "op importexcelentry",
                "click btndownload");
        File template = TempFileCache.fileOf(Host.top().getDownloads().get(0));
        File filled = new File(tmp, "back.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(template))) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("特征类.编码", s.getRow(0).getCell(1).getStringCellValue());
            // The template's tip text sits in the first cell of row index 8.
            assertEquals(BomBatchImportUtils.getBackSearchExcelTips(), s.getRow(8).getCell(0).getStringCellValue());
            s.createRow(1).createCell(0).setCellValue("R1");
            // A numeric cell, not text, so the importer must read number cells as quantities.
            s.getRow(1).createCell(4).setCellValue(2);
            s.createRow(2).createCell(1).setCellValue("FT1");
            // P1 lies below the tip row. The import stops at the tip, so only the R1 and FT1 rows
            // arrive and the entry holds 2 rows.
            s.createRow(10).createCell(0).setCellValue("P1");
            try (OutputStream o = new FileOutputStream(filled)) {
                wb.write(o);
            }
        }
        out = RunnerSupport.run("load i6-bombatch.json", "open pdm_bombatchbacksearch", "op importexcelentry",
                "upload fileimport " + filled.getPath(), "click imbtnok", "show");
        assertTrue(out.contains("entry queryentry: 2 rows"), out);
        assertTrue(out.contains("queryunit=PCS, queryqty=2, querymaterial=R1, seq=1"), out);
        // FT1 was given no quantity, so it gets 1.
        assertTrue(out.contains("queryqty=1, queryfeaturetype=FT1, seq=2"), out);
    }

    @Test
    void importRefusesAWorkbookWithoutTheTemplatesColumnsAndAFormWithoutOrg() throws Exception {
        // This header lacks the second template column, which the first tip names.
        String wrong = workbook("wrong.xlsx", new String[] {"物料编码", "版本号.编码", "替代号", "需求数量"},
                new String[] {"P1", "", "", "1"}).getPath();
        // After the column tip, the dialog is closed, the org is cleared and the import is opened
        // again; the second tip refuses it.
        String out = RunnerSupport.run("load i6-bombatch.json", "open pdm_bombatchforwardsearch", "op importexcelentry",
                "upload fileimport " + wrong, "close", "set org null", "op importexcelentry");
        assertTrue(out.contains("tip: 表结构错误，数据列配置号不存在。"), out);
        assertTrue(out.contains("tip: 请填写使用组织。"), out);
        // Without an org no import dialog opens, so the search form stays on top.
        assertEquals("pdm_bombatchforwardsearch", Host.top().getFormId());
    }

    @Test
    void headFiltersOnBaseDataColumnsMatchByNumber() throws Exception {
        // Loads the data so the plugin can turn material numbers into ids; the runner output is
        // not used.
        RunnerSupport.run("load i6-bombatch.json");
        RowMeta meta = new RowMeta(new Field[] {new Field("materialid", DataType.LongType),
            new Field("rootmaterialid", DataType.LongType), new Field("entryqtytype", DataType.StringType)});
        // The third row has materialid 0, root 203 and type A.
        List<Object[]> rows = Arrays.asList(new Object[] {201L, 201L, "A"}, new Object[] {202L, 202L, "B"},
                new Object[] {0L, 203L, "A"});
        BomBatchForwardSearchReportPlugin plugin = new BomBatchForwardSearchReportPlugin();
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        // P2 and C1 resolve to 202 and 203. Together with type B only row 2 passes, because row 3
        // has root 203 but type A.
        param.getFilter().getHeadFilters().add(new QFilter("rootmaterialid", "in", Arrays.asList("P2", "C1")));
        param.getFilter().getHeadFilters().add(new QFilter("entryqtytype", "=", "B"));
        assertEquals(1, count(plugin.filterData(new MemDataSet(meta, rows), param, "A")));
        param.getFilter().getHeadFilters().clear();
        // Only row 3 matches, so a materialid of 0 counts as null here.
        param.getFilter().getHeadFilters().add(new QFilter("materialid", "is null", null));
        assertEquals(1, count(plugin.filterData(new MemDataSet(meta, rows), param, "A")));
        // a number no material has: mode A shows only rows without a material
        param.getFilter().getHeadFilters().clear();
        // An unknown number in mode A still leaves the one row whose material is 0.
        param.getFilter().getHeadFilters().add(new QFilter("rootmaterialid", "=", "NONE"));
        assertEquals(1, count(plugin.filterData(new MemDataSet(meta, rows), param, "A")));
        param.getFilter().getHeadFilters().set(0, new QFilter("rootmaterialid", "=", "NONE"));
        // In mode B the same unknown-number filter keeps all 3 rows.
        assertEquals(3, count(plugin.filterData(new MemDataSet(meta, rows), param, "B")));
    }

    private static int count(DataSet ds) {
        int n = 0;
        // Counts by iterating, which consumes the data set; a fresh MemDataSet is passed each
        // time.
        for (kd.bos.algo.Row r : ds) n++;
        return n;
    }
}
