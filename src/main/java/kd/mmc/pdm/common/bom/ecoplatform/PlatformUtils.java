package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/** Helpers of the ECO platform: emptiness and difference tests, parsing, keys and messages. */
public final class PlatformUtils {
    /** Separates the parts of a union key; entry ids never contain it. */
    private static final String UNION = "_";

    private PlatformUtils() {
    }

    // ---- emptiness

    public static boolean isNullString(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** Null or 0. */
    public static boolean isNullLong(Long l) {
        return l == null || l == 0L;
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isNullJsonObject(JSONObject json) {
        return json == null || json.isEmpty();
    }

    /** Null or without rows; the set itself is left as it was. */
    public static boolean isNullDataSet(DataSet ds) {
        return ds == null || ds.isEmpty();
    }

    // ---- differences (null-safe)

    public static boolean isDiffString(String a, String b) {
        return !(a == null ? "" : a).equals(b == null ? "" : b);
    }

    public static boolean isDiffBoolean(boolean a, boolean b) {
        return a != b;
    }

    public static boolean isDiffDate(Date a, Date b) {
        if (a == null || b == null) {
            return a != b;
        }
        return a.getTime() != b.getTime();
    }

    /** Compared by id; two nulls are equal. */
    public static boolean isDiffDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a != b;
        }
        return !String.valueOf(a.getPkValue()).equals(String.valueOf(b.getPkValue()));
    }

    // ---- collections and parsing

    /** Adds {@code obj} unless the list already holds it (the same object or the same id). */
    public static void addList(List<DynamicObject> list, DynamicObject obj) {
        if (list == null || obj == null) {
            return;
        }
        for (DynamicObject o : list) {
            if (o == obj || !isDiffDynamicObject(o, obj) && !isNullString(o.getPkValue())
                && !"0".equals(String.valueOf(o.getPkValue())) && o.getDataEntityType().getName()
                .equalsIgnoreCase(obj.getDataEntityType().getName())) {
                return;
            }
        }
        list.add(obj);
    }

    public static Set<Long> ListToSet(List<?> list) {
        Set<Long> set = new LinkedHashSet<Long>();
        if (list != null) {
            for (Object o : list) {
                Long l = toLong(o);
                if (l != null) {
                    set.add(l);
                }
            }
        }
        return set;
    }

    /** Parses the text of a collection ("[a, b]" or "a,b") into its items. */
    public static Set<String> ParseStringToSet(String text) {
        Set<String> set = new LinkedHashSet<String>();
        if (text == null) {
            return set;
        }
        String s = text.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        for (String part : s.split(",")) {
            String p = part.trim();
            if (p.startsWith("\"") && p.endsWith("\"") && p.length() > 1) {
                p = p.substring(1, p.length() - 1);
            }
            if (!p.isEmpty()) {
                set.add(p);
            }
        }
        return set;
    }

    public static Set<Long> ParseStringToLongSet(String text) {
        Set<Long> set = new LinkedHashSet<Long>();
        for (String s : ParseStringToSet(text)) {
            set.add(Long.valueOf(s));
        }
        return set;
    }

    public static Set<Long> jsonArrayToSet(JSONArray array) {
        return ListToSet(array);
    }

    /** The first value of the map, or null if it is empty. */
    public static Long getFirstLongValueFromMap(Map<Long, Long> map) {
        return map == null || map.isEmpty() ? null : map.values().iterator().next();
    }

    // ---- values of grid-row maps (parsed JSON: numbers, texts, dates as millis or text)

    public static Long getLongValue(Map<String, Object> map, String key) {
        return map == null ? null : toLong(map.get(key));
    }

    public static int getIntValue(Map<String, Object> map, String key) {
        Long l = getLongValue(map, key);
        return l == null ? 0 : l.intValue();
    }

    public static String getStringValue(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : v.toString();
    }

    public static Date getDateValue(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    // ---- keys of an eco entry and its group number

    /** "entryId_groupNo"; the same inputs always give the same text. */
    public static String getUnionString(Long id, String groupNo) {
        return id + UNION + (groupNo == null ? "" : groupNo);
    }

    public static Long getEcoBomId(String union) {
        if (union == null) {
            return null;
        }
        int i = union.indexOf(UNION);
        String id = i < 0 ? union : union.substring(0, i);
        return "null".equals(id) || id.isEmpty() ? null : Long.valueOf(id);
    }

    public static String getGroupNo(String union) {
        if (union == null) {
            return null;
        }
        int i = union.indexOf(UNION);
        return i < 0 ? "" : union.substring(i + 1);
    }

    // ---- parameters, bills, messages

    /** Group numbers are off unless parameter ECN_DisableGroupNo is "false" (default "true"). */
    public static boolean isDisableGroupNo() {
        return !"false".equalsIgnoreCase(PdmParamSetHelper.getStringParamValue("ECN_DisableGroupNo"));
    }

    /** Whether engineering change bill {@code billId} (pdm_bom_eco) exists. */
    public static boolean checkBillExist(Long billId) {
        return billId != null && QueryServiceHelper.exists("pdm_bom_eco", new QFilter[] {new QFilter("id", "=", billId)});
    }

    /** Opens bill {@code billId} of form {@code formId} in a new main tab, in {@code status}. */
    public static void openBillInfoShowPage(String formId, Long billId, IFormView view, OperationStatus status) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(billId);
        param.setStatus(status);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /** The result's error and validation messages, one a line; "" when there are none. */
    public static String getErrorMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        if (result != null && result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.getMessage());
            }
        }
        return sb.toString();
    }

    /** The exception with its stack trace. */
    public static String getExceptionString(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** The exception's message, or its class name when it has none. */
    public static String getSimpleExceptionString(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
