/*
 * Builds two DataSets from the JSON configList array: one with every row, and one with only the
 * level-1 rows. Each value is converted to the type of its RowMeta column. The instance keeps the
 * suffix and the level-1 DataSet of the last parse. getFirstDataSet therefore returns null before
 * the first call and reflects only the most recent call.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Turns a configured list (see ProductConifgListBusiness) into rows of the caller's column
 * layout. A column takes the list value of the same name (case ignored); a column ending in the
 * suffix ("1" for the right side of the compare report) takes the value of the name without it.
 * Level-1 rows carry the configuration code as their BOM's configuration code.
 */
public class BOMReportFromProConfigBusiness {

    private final String suffix;
    /**
     * Set only by parseToDataSetFromJson and replaced on each call.
     */
    private DataSet firstDataSet;

    public BOMReportFromProConfigBusiness(String suffix) {
        // A null suffix counts as empty, so no column name is ever shortened.
        this.suffix = suffix == null ? "" : suffix;
    }

    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject configList, long configCodeId) {
        JSONArray rows = configList == null ? null : configList.getJSONArray("configList");
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> first = new ArrayList<Map<String, Object>>();
        // A null configList, or one without the configList key, gives two empty DataSets.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject src = rows.getJSONObject(i);
            boolean firstLevel = "1".equals(src.getString("level"));
            Map<String, Object> row = new HashMap<String, Object>();
            for (Field field : rowMeta.getFields()) {
                String name = field.getName();
                // The suffix is stripped only when the full column name has no value of its own.
                // With suffix "1", column "qty1" on a row that has "qty" but no "qty1" reads
                // "qty".
                String base = !suffix.isEmpty() && name.endsWith(suffix) && value(src, name) == null
                        ? name.substring(0, name.length() - suffix.length()) : name;
                // On level-1 rows a configCode column takes the configCodeId argument whatever the
                // row holds; on other rows it reads the row's own value.
                Object v = firstLevel && "configCode".equalsIgnoreCase(base) ? configCodeId : value(src, base);
                row.put(name, convert(v, field.getDataType()));
            }
            all.add(row);
            if (firstLevel) {
                first.add(row);
            }
        }
        // Both DataSets are built from the same row maps; the level-1 list is a subset of the full
        // list.
        firstDataSet = MMCUtils.parseToDataSet(this, first, rowMeta);
        return MMCUtils.parseToDataSet(this, all, rowMeta);
    }

    /** The level-1 rows of the last parse. */
    public DataSet getFirstDataSet() {
        return firstDataSet;
    }

    /**
     * An exact key match wins, and then the first key equal ignoring case. A key present with a
     * null value also yields null, the same as a missing key.
     */
    private static Object value(JSONObject src, String name) {
        if (src.containsKey(name)) {
            return src.get(name);
        }
        for (Map.Entry<String, Object> e : src.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * String values are trimmed before numeric parsing, so a non-numeric string throws
     * NumberFormatException. For date columns a number is read as epoch milliseconds and other
     * values pass through unchanged. For boolean columns only "1" or "true" (any case) give true.
     */
    private static Object convert(Object v, DataType type) {
        if (v == null) {
            return null;
        }
        if (type == DataType.LongType) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (type == DataType.IntegerType) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }
        if (type == DataType.BigDecimalType) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            return v instanceof Number ? new Date(((Number) v).longValue()) : v;
        }
        if (type == DataType.BooleanType) {
            return v instanceof Boolean ? v : Boolean.valueOf("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        }
        if (type == DataType.StringType) {
            return v.toString();
        }
        return v;
    }
}
