/*
 * Runs an upload dialog that turns an Excel file into BOM batch search data and hands that data
 * back to the opening form. An upload fires afterUpload, and parsingFiles fetches the file from
 * the temp-file cache, passes it to BomBatchImportUtils.dealWorkbookDatas and stores the result
 * string in the page cache under "excelimportdata". The OK button reads that cache entry, returns
 * it to the parent with the dialog's custom params and closes the dialog, so a file has to be
 * uploaded before OK does anything. The download button builds a one-sheet template whose header
 * columns, and for back search an added tip row, depend on the custom param "bombatchquerytype".
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BomBatchSearchImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final String BTNDOWNLOAD = "btndownload";
    private static final String BTNOK = "imbtnok";
    private static final String FILEIMPORT = "fileimport";
    /**
     * This is the page cache key for the parsed data and also the key in the map returned to the
     * parent, which reads the same name.
     */
    private static final String EXCELIMPORTDATA = "excelimportdata";
    private static Log log = LogFactory.getLog(BomBatchSearchImportPlugin.class);

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens for clicks on the OK and template download buttons, and for uploads to the
        // attachment panel.
        this.addClickListeners(new String[]{"imbtnok", "btndownload"});
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("fileimport");
        attachmentPanel.addUploadListener(this);
    }

    private String getExcelDataJsonObject() {
        // This is null until an upload has been parsed successfully, and an empty string if
        // parsing returned no result.
        return (String)this.getView().getPageCache().get("excelimportdata");
    }

    private boolean isBatchForwardSearch() {
        String type = (String)this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
        // The match ignores case. If the param is missing or has another value, both this and
        // isBatchBackSearch are false.
        return "bombatchforwardsearch".equalsIgnoreCase(type);
    }

    private boolean isBatchBackSearch() {
        String type = (String)this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
        return "bombatchbacksearch".equalsIgnoreCase(type);
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if ("imbtnok".equals(key)) {
            String excelData = this.getExcelDataJsonObject();
            // StringUtils.isEmpty treats both null and empty as missing, so OK pressed before a
            // successful upload shows a tip and keeps the dialog open.
            if (StringUtils.isEmpty(excelData)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u672a\u83b7\u53d6\u5230Excel\u6570\u636e,\u8bf7\u5148\u4e0a\u4f20Excle\u6587\u4ef6\u3002", "BomBatchSearchImportPlugin_01", "mmc-pdm-formplugin", new Object[0]));
                return;
            }

            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            Map<String, Object> param = showParam.getCustomParams();
            // The map returned to the parent holds the dialog's custom params, including the query
            // type, together with the import data.
            param.put("excelimportdata", excelData);
            view.returnDataToParent(param);
            view.close();
        } else if ("btndownload".equals(key)) {
            this.downExcelModel();
        }

    }

    private void downExcelModel() {
        String excelName = "";
        // The template name depends on the query type. If the type is neither forward nor back,
        // the name stays empty and the headers fall to the back-search layout in
        // getEntryHeadNames.
        if (this.isBatchForwardSearch()) {
            excelName = ResManager.loadKDString("BOM\u6279\u91cf\u6b63\u67e5\u6570\u636e\u8f93\u5165\u6a21\u677f.xlsx", "BomBatchForwardSearchFormPlugin_18", "mmc-pdm-formplugin", new Object[0]);
        } else if (this.isBatchBackSearch()) {
            excelName = ResManager.loadKDString("BOM\u6279\u91cf\u53cd\u67e5\u6570\u636e\u8f93\u5165\u6a21\u677f.xlsx", "BomBatchBackSearchFormPlugin_07", "mmc-pdm-formplugin", new Object[0]);
        }

        this.createExcel(excelName, this.getEntryHeadNames());
    }

    public void afterUpload(UploadEvent evt) {
        // Each uploaded file is parsed in turn, and each successful parse replaces the cached
        // value.
        for (Object url : evt.getUrls()) {
            Map<String, Object> map = (Map)url;
            this.parsingFiles((String)map.get("type"), (String)map.get("url"));
        }

    }

    private void parsingFiles(String type, String fileUrl) {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = null;

        try {
            //解析下载地址中的参数
            String[] queryParams = (new URL(fileUrl)).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(1);
            int keyIndex = 0;
            int valueIndex = 1;

            for (String queryParam : queryParams) {
                String[] pair = queryParam.split("=");
                downloadFileParams.put(pair[keyIndex], pair[valueIndex]);
            }

            String queryType = (String)this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
            String oldExcelData = this.getExcelDataJsonObject();
            // The two parsed values select the cache entry. If there is no content, the method
            // returns silently and the cached data is unchanged.
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            if (content == null) {
                return;
            }

            inputStream = content.getInputStream();
            // The data already cached and the query type are passed in along with the new workbook
            // stream, and the helper's result replaces the cached value.
            Map<String, String> resultMap = BomBatchImportUtils.dealWorkbookDatas(inputStream, oldExcelData, queryType);
            // A null error counts as none. A non-empty error shows a tip and leaves the earlier
            // cached data in place.
            String errorString = resultMap.get("errorString") == null ? "" : resultMap.get("errorString");
            if (!kd.bos.util.StringUtils.isEmpty(errorString)) {
                this.getView().showTipNotification(errorString);
                return;
            }

            this.getView().getPageCache().put("excelimportdata", resultMap.get("resultString") == null ? "" : resultMap.get("resultString"));
            return;
        } catch (Exception e) {
            // Any failure, including one from the parse or the cache, is rethrown as a
            // KDBizException that uses the original message as both the error code and the text.
            throw new KDBizException(new ErrorCode(e.getMessage(), e.getMessage()), new Object[]{e});
        } finally {
            // The stream is closed whether parsing succeeds or fails. A failure to close is only
            // logged, so it does not replace an earlier exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }

        }
    }

    private String[] getEntryHeadNames() {
        // Both layouts have five columns in the same order, except at the second position: forward
        // search uses the configure-code header and every other case uses the feature-type header.
        return this.isBatchForwardSearch() ? new String[]{this.getQueryMaterialHeadName(), this.getQueryConfigureCodeHeadName(), this.getQueryBomVersionHeadName(), this.getQueryInsteadNumHeadName(), this.getQueryQtyHeadName()} : new String[]{this.getQueryMaterialHeadName(), this.getQueryFeatureTypeHeadName(), this.getQueryBomVersionHeadName(), this.getQueryInsteadNumHeadName(), this.getQueryQtyHeadName()};
    }

    private String getQueryMaterialHeadName() {
        return ResManager.loadKDString("\u7269\u6599\u7f16\u7801", "BomBatchForwardSearchFormPlugin_08", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("\u7279\u5f81\u7c7b.\u7f16\u7801", "BomBatchBackSearchFormPlugin_06", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("\u7248\u672c\u53f7.\u7f16\u7801", "BomBatchForwardSearchFormPlugin_10", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("\u66ff\u4ee3\u53f7", "BomBatchForwardSearchFormPlugin_11", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryQtyHeadName() {
        return ResManager.loadKDString("\u9700\u6c42\u6570\u91cf", "BomBatchForwardSearchFormPlugin_12", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("\u914d\u7f6e\u53f7", "BomBatchForwardSearchFormPlugin_09", "mmc-pdm-formplugin", new Object[0]);
    }

    private void createExcel(String excelName, String[] entryHeadNames) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Throwable primaryException = null;

            try {
                // Row 0 holds the headers, one cell per name. Each cell is centred with a solid
                // fill, and each column width is set to 7000, which Apache POI measures in 1/256
                // of a character, so about 27 characters.
                XSSFWorkbook workbook = new XSSFWorkbook();
                CellStyle cellStyle = workbook.createCellStyle();
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                cellStyle.setFillForegroundColor((short)13);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                XSSFSheet sheet = workbook.createSheet("\u6279\u91cf\u5bfc\u5165\u6570\u636e");
                XSSFRow row = sheet.createRow(0);

                for(int i = 0; i < entryHeadNames.length; ++i) {
                    sheet.setColumnWidth(i, 7000);
                    XSSFCell cell = row.createCell(i, CellType.STRING);
                    cell.setCellValue(entryHeadNames[i]);
                    cell.setCellStyle(cellStyle);
                }

                // Only the back-search template gets the tip row.
                if (this.isBatchBackSearch()) {
                    this.createSheetTips(sheet, row, workbook);
                }

                workbook.write(byteArrayOutputStream);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The workbook bytes are stored in the temp-file cache under the template name,
                // and the returned URL is handed to the view for download.
                String url = tempFileCache.saveAsUrl(excelName, byteArrayInputStream, 7200);
                this.getView().download(url);
            } catch (Throwable t) {
                primaryException = t;
                // The failure is recorded so that an error from closing the stream can be attached
                // to it as a suppressed exception instead of hiding it.
                throw t;
            } finally {
                if (byteArrayOutputStream != null) {
                    if (primaryException != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        byteArrayOutputStream.close();
                    }
                }

            }
        } catch (IOException e) {
            log.error(e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    private void createSheetTips(XSSFSheet sheet, XSSFRow row, XSSFWorkbook workbook) {
        // The tip goes into column A of row index 8, the ninth row, with red text, leaving rows 1
        // to 7 free for data. Its text comes from BomBatchImportUtils.
        XSSFRow tipRow = sheet.createRow(8);
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle newStyle = workbook.createCellStyle();
        newStyle.setFont(font);
        Cell cell = tipRow.createCell(0);
        cell.setCellStyle(newStyle);
        cell.setCellValue(this.getBackSearchExcelTips());
    }

    private String getBackSearchExcelTips() {
        return BomBatchImportUtils.getBackSearchExcelTips();
    }
}
