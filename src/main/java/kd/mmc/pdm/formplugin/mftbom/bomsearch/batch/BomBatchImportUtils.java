/*
 * Reads the first sheet of an uploaded .xlsx workbook of batch BOM query rows and returns those
 * rows as a JSON array of base-data ids. dealWorkbookDatas checks the header row against the
 * columns required for the query type (initColumnNames, checkColumnExists). It then reads each
 * data row through getCellString and the isXxxColumn tests, gathering the distinct codes per kind.
 * Each set of codes is resolved with chkBaseDataValidity, and addToEntry turns the rows into ids,
 * appending them to earlier data in addExcelDataJsonObject. Outcomes come back in a two-key map,
 * "errorString" and "resultString"; only IOException escapes to the caller.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only static members and keeps no state between calls apart from the logger.
 */
public class BomBatchImportUtils {
	private static Log log = LogFactory.getLog(BomBatchImportUtils.class);

	/**
	 * The stream must hold an .xlsx workbook, because the result of WorkbookFactory.create is cast
	 * to XSSFWorkbook. queryType picks the required columns, and any value other than the two
	 * handled ones gives an empty column set and so an empty resultString. oldExcelData is a JSON
	 * array string of rows imported earlier, to which the new rows are appended.
	 */
	public static Map<String, String> dealWorkbookDatas(InputStream inputStream, String oldExcelData,
			String queryType) throws IOException {
		// Both keys are set up front so callers can read either one without a null check; a
		// non-empty errorString marks failure.
		Map<String, String> resultMap = new HashMap<>(16);
		resultMap.put("errorString", "");
		resultMap.put("resultString", "");

		XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(inputStream);
		XSSFSheet sheet = wb.getSheetAt(0);
		wb.close();

		if (sheet == null) {
			// getModelError holds a %1$s placeholder, which String.format fills with the detail
			// text.
			resultMap.put("errorString", String.format(getModelError(), "wb.getSheetAt(0) == null"));
			return resultMap;
		}
		XSSFRow firstRow = sheet.getRow(0);

		if (firstRow == null) {
			resultMap.put("errorString", String.format(getModelError(), "sheet.getRow(0) == null"));
			return resultMap;
		}
		// Only row index 1 is checked here, so a sheet whose second row is empty is reported as
		// having no data even if later rows hold values.
		XSSFRow secondRow = sheet.getRow(1);
		if (secondRow == null) {
			resultMap.put("errorString", String.format(getModelError(),
					ResManager.loadKDString("Excel中无数据", "BomBatchForwardSearchFormPlugin_17", "mmc-pdm-formplugin")));
			return resultMap;
		}

		// Maps each required header name to its zero-based column index, and is later used to
		// fetch the cell for that column in every row.
		Map<String, Integer> dataTypeMap = new HashMap<>(8);
		Set<String> leastAttr = initColumnNames(queryType);
		// In POI, getLastCellNum is one past the last cell index, so this loop visits every header
		// cell.
		for (int i = 0; i < firstRow.getLastCellNum(); i++) {
			String columnName = getCellString(firstRow.getCell(i));
			// Only required columns are stored in the map, so repeats are caught only among those;
			// for example, a second "替代号" column stops the import, while a repeated unrelated
			// header passes.
			if (dataTypeMap.get(columnName) != null) {
				StringBuilder fields = new StringBuilder();
				fields.append(ResManager.loadKDString("表结构错误，数据列", "BomBatchForwardSearchFormPlugin_13",
						"mmc-pdm-formplugin")).append(columnName)
						.append(ResManager.loadKDString("不允许重复。", "BomBatchForwardSearchFormPlugin_14",
								"mmc-pdm-formplugin"));
				resultMap.put("errorString", fields.toString());
				return resultMap;
			}
			if (leastAttr.contains(columnName)) {
				dataTypeMap.put(columnName, i);
			}
		}
		// Every required column must be present; the message lists all missing ones, one per line.
		String chkMsg = checkColumnExists(dataTypeMap, leastAttr);
		if (!StringUtils.isEmpty(chkMsg)) {
			resultMap.put("errorString", chkMsg);
			return resultMap;
		}

		// getLastRowNum is the zero-based index of the last row, so the loop below runs from the
		// first data row up to and including it.
		int sheetSize = sheet.getLastRowNum();
		List<Map<String, String>> dataList = new ArrayList<>(sheetSize);
		// Sets drop repeated codes so each base-data lookup asks for a given number only once.
		Set<String> materialNumberSet = new HashSet(16);// 物料编号
		Set<String> bomVersionNumberSet = new HashSet(16);// 版本号
		Set<String> insteadNumberSet = new HashSet(16);// 替代号
		Set<String> configurecodeNumberSet = new HashSet(16);// 配置编码
		Set<String> featureTypeNumberSet = new HashSet(16);// 特征类编码

		// Set once the template's hint row is met; that row and every row after it are ignored.
		boolean isLastRow = false;
		for (int i = 1; i <= sheetSize; i++) {
			XSSFRow dataRow = sheet.getRow(i);
			// Rows that POI never created come back null and are skipped.
			if (dataRow != null) {
				if (isLastRow) {
					break;
				}

				// A row is kept only if at least one code column is non-empty; quantity alone does
				// not count, so a row holding only a quantity of 5 is dropped.
				boolean isfindData = false;
				Integer.valueOf(dataRow.getRowNum());
				Map<String, String> map = new HashMap<>();
				// HashSet iteration order is not fixed, but each column writes its own key, so the
				// resulting row map is the same.
				for (String columnName : leastAttr) {

					// The index is never null here because checkColumnExists has already confirmed
					// every required column.
					Cell cells = dataRow.getCell(dataTypeMap.get(columnName).intValue());
					// 获取某一行中的某个单元格
					String cellValue = getCellString(cells);
					// Every column is tested against each kind, and its key is written even when
					// empty, so addToEntry reads "" rather than null for blank cells.
					if (isMaterialNumberColumn(columnName)) {
						if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
							// The hint text is looked for only in the material column.
							if (isTipsValue(cellValue)) {// 提示数据，则停止行数据读取
								isLastRow = true;
								break;
							}
							materialNumberSet.add(cellValue);
							isfindData = true;
						}
						map.put("querymaterial", cellValue);
					}
					if (isBomVersionNumberColumn(columnName)) {
						if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
							bomVersionNumberSet.add(cellValue);
							isfindData = true;
						}
						map.put("querybomversion", cellValue);
					}
					if (isFeatureTypeNumberColumn(columnName)) {
						if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
							featureTypeNumberSet.add(cellValue);
							isfindData = true;
						}
						map.put("queryfeaturetype", cellValue);
					}
					if (isInsteadNumberColumn(columnName)) {
						if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
							insteadNumberSet.add(cellValue);
							isfindData = true;
						}
						map.put("queryinsteadnum", cellValue);
					}
					if (isConfigureCodeNumberColumn(columnName)) {
						if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
							configurecodeNumberSet.add(cellValue);
							isfindData = true;
						}
						map.put("queryconfigurecode", cellValue);
					}
					// Quantity is neither collected for lookup nor counted as data.
					if (isQtyColumn(columnName)) {
						map.put("queryqty", cellValue);
					}
				}
				if (isLastRow) {
					break;
				}

				if (isfindData) {
					dataList.add(map);
				}
			}
		}

		// Each lookup throws KDBizException listing codes that are not found, and the first
		// failing kind stops the rest. An unparseable quantity in addToEntry also lands in the
		// catch block. Either way errorString gets the message and resultString stays "".
		try {
			Map<String, DynamicObject> confiureDyMap = checkExcelConfigureCodeDataValidity(configurecodeNumberSet);
			Map<String, DynamicObject> materialDyMap = checkExcelMaterialDataValidity(materialNumberSet);
			Map<String, DynamicObject> bomversionDyMap = checkExcelBomVersionDataValidity(bomVersionNumberSet);
			Map<String, DynamicObject> insteadnumDyMap = checkExcelInsteadNumDataValidity(insteadNumberSet);
			Map<String, DynamicObject> featureTypeDyMap = checkExcelFeatureTypeDataValidity(featureTypeNumberSet);
			String resultStr = addToEntry(dataList, confiureDyMap, materialDyMap, bomversionDyMap, insteadnumDyMap,
					featureTypeDyMap, oldExcelData);
			resultMap.put("resultString", resultStr);
		} catch (Exception e) {
			log.error(e);
			String errorMsg = PlatformUtils.getSimpleExceptionString(e);
			resultMap.put("errorString", errorMsg);
		}

		return resultMap;
	}

	// 判断，数据是否为最后的提示数据
	private static boolean isTipsValue(String objectValue) {
		// Exact, case-sensitive comparison with the localized hint, so the hint cell must match
		// the text in the current language.
		String tipsName = getBackSearchExcelTips();
		return tipsName.equals(objectValue);
	}

	// 批量反查excel填写提示
	public static String getBackSearchExcelTips() {
		// Gives the same text that isTipsValue compares against, so any writer of the hint row and
		// this reader stay in step.
		return ResManager.loadKDString("提示：特征类与物料不可以在一行中同时填写。", "BomBatchSearchFormPlugin_01", "mmc-pdm-formplugin");
	}

	/**
	 * Forward search requires the configuration code column and back search requires the feature
	 * type column instead; the other four columns are the same. The type match ignores case.
	 */
	private static Set<String> initColumnNames(String queryType) {
		Set<String> leastAttr = new HashSet();
		if ("bombatchforwardsearch".equalsIgnoreCase(queryType)) {
			leastAttr.add(getQueryMaterialHeadName());
			leastAttr.add(getQueryConfigureCodeHeadName());
			leastAttr.add(getQueryBomVersionHeadName());
			leastAttr.add(getQueryInsteadNumHeadName());
			leastAttr.add(getQueryQtyHeadName());
		} else if ("bombatchbacksearch".equalsIgnoreCase(queryType)) {
			leastAttr.add(getQueryMaterialHeadName());
			leastAttr.add(getQueryFeatureTypeHeadName());
			leastAttr.add(getQueryBomVersionHeadName());
			leastAttr.add(getQueryInsteadNumHeadName());
			leastAttr.add(getQueryQtyHeadName());
		}
		return leastAttr;
	}

	/**
	 * Numbers go through the default-locale NumberFormat, which rounds to at most three fraction
	 * digits and drops a zero fraction. For example, 12345.6789 becomes "12,345.679" and then
	 * "12345.679", and 1001.0 becomes "1001". Only comma separators are removed.
	 */
	private static String getCellString(Cell xssfCell) {
		// 将单元格内容转为字符串，数值去掉千分位分隔符
		if (xssfCell == null) {
			return "";
		}
		if (xssfCell.getCellType() == CellType.NUMERIC) {

			NumberFormat n = NumberFormat.getInstance();

			double d = xssfCell.getNumericCellValue();

			return n.format(d).replace(",", "");
		} else {
			if (xssfCell.getCellType() == CellType.BOOLEAN) {
				return String.valueOf(xssfCell.getBooleanCellValue());
			}
			// For a formula cell, POI returns the cached numeric result, or throws
			// IllegalStateException when the result is text, and the catch then reads it as a
			// string.
			if (xssfCell.getCellType() == CellType.FORMULA) {
				String value = "";
				try {
					NumberFormat n = NumberFormat.getInstance();
					double d = xssfCell.getNumericCellValue();
					value = n.format(d).replace(",", "");

				} catch (IllegalStateException e) {
					// 公式结果非数值，按文本读取
					value = String.valueOf(xssfCell.getRichStringCellValue());
				}
				// String and blank cells fall through to getStringCellValue, and a blank cell
				// gives "".
				return value;
			} else
				return xssfCell.getStringCellValue();
		}
	}

	/**
	 * Each checkExcelXxx method passes the entity to query, the fields to load and the header name
	 * that prefixes any not-found message.
	 */
	private static Map<String, DynamicObject> checkExcelBomVersionDataValidity(Set<String> bomVersionNumberSet) {
		String selectProperties = "id,number,name";
		return chkBaseDataValidity(bomVersionNumberSet, "bd_bomversion_new", selectProperties,
				getQueryBomVersionHeadName());
	}

	private static Map<String, DynamicObject> checkExcelInsteadNumDataValidity(Set<String> insteadNumSet) {
		String selectProperties = "id,number,name";
		return chkBaseDataValidity(insteadNumSet, "mpdm_replaceno", selectProperties, getQueryInsteadNumHeadName());
	}

	private static Map<String, DynamicObject> checkExcelFeatureTypeDataValidity(Set<String> featureTypeCodeSet) {
		String selectProperties = "id,number,name,basicunit";
		return chkBaseDataValidity(featureTypeCodeSet, "mpdm_featuretype", selectProperties,
				getQueryFeatureTypeHeadName());
	}

	private static Map<String, DynamicObject> checkExcelConfigureCodeDataValidity(Set<String> configureCodeSet) {
		String selectProperties = "id,number,name";
		return chkBaseDataValidity(configureCodeSet, "bd_configuredcode", selectProperties,
				getQueryConfigureCodeHeadName());
	}

	private static boolean isMaterialNumberColumn(String columnName) {
		return isSameColumn(columnName, getQueryMaterialHeadName());
	}

	private static boolean isConfigureCodeNumberColumn(String columnName) {
		return isSameColumn(columnName, getQueryConfigureCodeHeadName());
	}

	private static boolean isBomVersionNumberColumn(String columnName) {
		return isSameColumn(columnName, getQueryBomVersionHeadName());
	}

	private static boolean isInsteadNumberColumn(String columnName) {
		return isSameColumn(columnName, getQueryInsteadNumHeadName());
	}

	private static boolean isFeatureTypeNumberColumn(String columnName) {
		return isSameColumn(columnName, getQueryFeatureTypeHeadName());
	}

	private static boolean isQtyColumn(String columnName) {
		return isSameColumn(columnName, getQueryQtyHeadName());
	}

	/**
	 * Header matching here ignores case, unlike the case-sensitive set lookups in
	 * dealWorkbookDatas.
	 */
	private static boolean isSameColumn(String columnName, String names) {
		return names.equalsIgnoreCase(columnName);
	}

	private static String getQueryMaterialHeadName() {
		return ResManager.loadKDString("物料编码", "BomBatchForwardSearchFormPlugin_08", "mmc-pdm-formplugin");
	}

	private static String getQueryFeatureTypeHeadName() {
		return ResManager.loadKDString("特征类.编码", "BomBatchBackSearchFormPlugin_06", "mmc-pdm-formplugin");
	}

	private static String getQueryBomVersionHeadName() {
		return ResManager.loadKDString("版本号.编码", "BomBatchForwardSearchFormPlugin_10", "mmc-pdm-formplugin");
	}

	private static String getQueryInsteadNumHeadName() {
		return ResManager.loadKDString("替代号", "BomBatchForwardSearchFormPlugin_11", "mmc-pdm-formplugin");
	}

	private static String getQueryQtyHeadName() {
		return ResManager.loadKDString("需求数量", "BomBatchForwardSearchFormPlugin_12", "mmc-pdm-formplugin");
	}

	private static String getQueryConfigureCodeHeadName() {
		return ResManager.loadKDString("配置号", "BomBatchForwardSearchFormPlugin_09", "mmc-pdm-formplugin");
	}

	/**
	 * Returns "" when every required column was found, which the caller treats as success.
	 */
	private static String checkColumnExists(Map<String, Integer> dataTypeMap, Set<String> leastAttr) {
		StringBuilder error = new StringBuilder();
		for (String columnName : leastAttr) {
			if (dataTypeMap.get(columnName) == null) {
				error.append(ResManager.loadKDString("表结构错误，数据列", "BomBatchForwardSearchFormPlugin_13",
						"mmc-pdm-formplugin")).append(columnName)
						.append(ResManager.loadKDString("不存在。", "BomBatchForwardSearchFormPlugin_15",
								"mmc-pdm-formplugin"))
						.append("\r\n");
			}
		}
		return error.toString();
	}

	private static String getModelError() {
		return ResManager.loadKDString("文件内容错误，请使用引入的模板.错误信息:%1$s",
				"BomBatchForwardSearchFormPlugin_07", "mmc-pdm-formplugin");
	}

	/**
	 * Any code that is empty or not found becomes id 0. The unit comes from the material's
	 * baseunit, so a back-search row holding only a feature type gets unit 0. A blank quantity
	 * becomes 1, and any value at or below zero is raised to 1: "-2" gives 1, while "0.5" stays
	 * 0.5. The JSON keys match the row-map keys.
	 */
	private static String addToEntry(List<Map<String, String>> dataList, Map<String, DynamicObject> confiureDyMap,
			Map<String, DynamicObject> materialDyMap, Map<String, DynamicObject> bomversionDyMap,
			Map<String, DynamicObject> insteadnumDyMap, Map<String, DynamicObject> featureTypeDyMap,
			String oldExcelData) {

		int size = dataList.size();
		JSONArray jsonDataArray = new JSONArray(size);

		for (int i = 0; i < size; i++) {

			Map<String, String> dataMap = dataList.get(i);
			String materialNumber = dataMap.get("querymaterial");
			// Non-empty codes always resolve at this point, because chkBaseDataValidity throws on
			// any unknown number before this method runs.
			Long materialId = (kd.bos.dataentity.utils.StringUtils.isEmpty(materialNumber)
					|| materialDyMap.get(materialNumber) == null) ? 0 : materialDyMap.get(materialNumber).getLong("id");
			Long unitId = (kd.bos.dataentity.utils.StringUtils.isEmpty(materialNumber)
					|| materialDyMap.get(materialNumber) == null) ? 0
							: materialDyMap.get(materialNumber).getDynamicObject("baseunit").getLong("id");

			String bomVersionNumber = dataMap.get("querybomversion");
			Long bomVersionId = (kd.bos.dataentity.utils.StringUtils.isEmpty(bomVersionNumber)
					|| bomversionDyMap.get(bomVersionNumber) == null) ? 0
							: bomversionDyMap.get(bomVersionNumber).getLong("id");

			String configureCodeNumber = dataMap.get("queryconfigurecode");
			Long confiureCode = (kd.bos.dataentity.utils.StringUtils.isEmpty(configureCodeNumber)
					|| confiureDyMap.get(configureCodeNumber) == null) ? 0
							: confiureDyMap.get(configureCodeNumber).getLong("id");

			String insteadNumber = dataMap.get("queryinsteadnum");
			Long insteadNumId = (kd.bos.dataentity.utils.StringUtils.isEmpty(insteadNumber)
					|| insteadnumDyMap.get(insteadNumber) == null) ? 0
							: insteadnumDyMap.get(insteadNumber).getLong("id");

			String featureTypeNumber = dataMap.get("queryfeaturetype");
			Long featureTypeId = (kd.bos.dataentity.utils.StringUtils.isEmpty(featureTypeNumber)
					|| featureTypeDyMap.get(featureTypeNumber) == null) ? 0
							: featureTypeDyMap.get(featureTypeNumber).getLong("id");

			String qtys = dataMap.get("queryqty");
			BigDecimal qty = kd.bos.dataentity.utils.StringUtils.isEmpty(qtys) ? BigDecimal.ONE : new BigDecimal(qtys);
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				qty = BigDecimal.ONE;
			}
			JSONObject jsonData = new JSONObject();
			jsonData.put("querymaterial", materialId);
			jsonData.put("querybomversion", bomVersionId);
			jsonData.put("queryconfigurecode", confiureCode);
			jsonData.put("queryfeaturetype", featureTypeId);
			jsonData.put("queryinsteadnum", insteadNumId);
			jsonData.put("queryqty", qty);
			jsonData.put("queryunit", unitId);

			jsonDataArray.add(jsonData);
		}

		// The appended rows keep the order in which they were read from the sheet.
		return addExcelDataJsonObject(jsonDataArray, oldExcelData);
	}

	private static String addExcelDataJsonObject(JSONArray jsonData, String oldExcelData) {
		// When no rows were read, the result is "" and the earlier data is not returned with it.
		if ((jsonData == null) || (jsonData.isEmpty())) {
			return "";
		}
		String newJsonData = jsonData.toJSONString();
		if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oldExcelData)) {
			// oldExcelData must parse as a JSON array; new rows go after the old ones with no
			// duplicate check.
			JSONArray oldData = JSON.parseArray(oldExcelData);
			oldData.addAll(jsonData);
			newJsonData = oldData.toJSONString();
		}
		return newJsonData;
	}

	private static Map<String, DynamicObject> checkExcelMaterialDataValidity(Set<String> materialNumberSet) {
		String selectProperties = "id,number,name,baseunit";
		return chkBaseDataValidity(materialNumberSet, "bd_material", selectProperties, getQueryMaterialHeadName());
	}

	/**
	 * An empty set skips the query and returns an empty map. Otherwise all records whose number is
	 * in the set are loaded. Every number with no match is gathered into one message, one per line
	 * with the header name in front, and thrown as a KDBizException, so a non-exception return
	 * means every number resolved.
	 */
	private static Map<String, DynamicObject> chkBaseDataValidity(Set<String> numberSet, String entityName,
			String selectProperties, String baseName) {
		if (numberSet.isEmpty()) {
			return new HashMap<>(16);
		}

		// Numbers are compared exactly as they came from the sheet.
		QFilter qfilter = new QFilter("number", "in", numberSet);
		Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(entityName, selectProperties,
				new QFilter[] { qfilter });
		Map<String, DynamicObject> numberMap = convertToNumberMap(maps);
		StringBuilder error = new StringBuilder();
		for (String number : numberSet) {
			if (numberMap.get(number) == null) {
				error.append(baseName).append(number)
						.append(ResManager.loadKDString("在基础资料中不存在。", "BomBatchForwardSearchFormPlugin_16",
								"mmc-pdm-formplugin"))
						.append("\r\n");
			}
		}

		if ((error != null) && (error.length() > 0)) {
			throw new KDBizException(error.toString());
		}
		return numberMap;
	}

	/**
	 * loadFromCache keys its result by primary key, so the records are re-keyed by their "number"
	 * field; if two records share a number, only one of them is kept.
	 */
	private static Map<String, DynamicObject> convertToNumberMap(Map<Object, DynamicObject> maps) {
		if ((maps == null) || (maps.isEmpty())) {
			return new HashMap<>(16);
		}

		Map<String, DynamicObject> numberMap = new HashMap(16);
		for (Map.Entry<Object, DynamicObject> entrys : maps.entrySet()) {
			DynamicObject entry = entrys.getValue();
			numberMap.put(entry.getString("number"), entry);
		}

		return numberMap;
	}
}
