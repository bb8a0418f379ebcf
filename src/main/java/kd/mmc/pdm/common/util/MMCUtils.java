/*
 * Public readers pass their key through modelValue (for an IDataModel, by header or entry row) or
 * value (for a DynamicObject), then convert the raw value with the shared private helpers text,
 * object, integer and decimal, so every type reads the same way whatever its source. The DataSet
 * helpers go both ways: parseToList reads a copy of a DataSet into ordered maps, and
 * parseToDataSet wraps each map in a MapRow and appends it to a builder made from the given
 * RowMeta.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Null-safe readers of model and data-object values, emptiness tests and DataSet/list
 * conversions. A null model or object reads as empty: "" for text, 0 for numbers, false, null
 * for objects and dates, unless a default is given.
 */
public final class MMCUtils {
    private MMCUtils() {
    }

    // ---- model values

    private static Object modelValue(IDataModel dm, String key, int row) {
        // A null model or key gives null here, which each converter then turns into its empty
        // value or the caller's default.
        if (dm == null || key == null) {
            return null;
        }
        // A negative row picks the header-field overload; for example -1 reads dm.getValue(key),
        // and 2 reads the value of the entry row at index 2.
        return row < 0 ? dm.getValue(key) : dm.getValue(key, row);
    }

    public static String getDataModelStringData(IDataModel dm, String key) {
        // A BigDecimal is written with toPlainString, so 1E+3 gives "1000"; a DynamicObject gives
        // the text of its pk.
        return text(modelValue(dm, key, -1), "");
    }

    public static String getDataModelStringData(IDataModel dm, String key, int row) {
        return text(modelValue(dm, key, row), "");
    }

    /** The value's text, or {@code dflt} when it is null or empty. */
    public static String getDataModelStringData(IDataModel dm, String key, String dflt) {
        return text(modelValue(dm, key, -1), dflt);
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key) {
        return object(modelValue(dm, key, -1));
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int row) {
        return object(modelValue(dm, key, row));
    }

    public static int getDataModelIntegerData(IDataModel dm, String key) {
        return integer(modelValue(dm, key, -1));
    }

    public static Date getDataModelDateData(IDataModel dm, String key, int row) {
        Object v = modelValue(dm, key, row);
        // Only a Date instance is returned; a date held as text or as a number gives null, with no
        // parsing.
        return v instanceof Date ? (Date) v : null;
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, int row, BigDecimal dflt) {
        BigDecimal v = decimal(modelValue(dm, key, row));
        return v == null ? dflt : v;
    }

    // ---- data-object values

    private static Object value(DynamicObject obj, String key) {
        return obj == null || key == null ? null : obj.get(key);
    }

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return value(obj, key);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null || key == null ? null : obj.getDynamicObject(key);
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return text(value(obj, key), "");
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key, String dflt) {
        return text(value(obj, key), dflt);
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // The null checks come first, so a missing object or key reads as false without calling
        // getBoolean.
        return obj != null && key != null && obj.getBoolean(key);
    }

    public static int getDynamicObjectIntegerData(DynamicObject obj, String key) {
        return integer(value(obj, key));
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        return obj == null || key == null ? null : obj.getDate(key);
    }

    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key, BigDecimal dflt) {
        BigDecimal v = decimal(value(obj, key));
        return v == null ? dflt : v;
    }

    /** A multi-language value as an OrmLocaleValue (plain text becomes the current locale's). */
    public static LocaleString getDynamicObjectLocaleStringData(DynamicObject obj, String key) {
        Object v = value(obj, key);
        // Null and an OrmLocaleValue are both returned as they are; the cast of null is allowed.
        if (v == null || v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        OrmLocaleValue out = new OrmLocaleValue();
        // A Map is copied item by item, each key turned into text with String.valueOf and each
        // null value kept as null.
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            // Any other value becomes the single item for the current locale; for example "Bolt"
            // is stored under LocaleString.CURRENT.
            out.setItem(LocaleString.CURRENT, v.toString());
        }
        return out;
    }

    /** The object's id as a Long; 0 for a null object or id. */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        // A numeric pk converts with longValue; any other pk is trimmed and parsed, so " 42 "
        // gives 42, while text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || pk.toString().trim().isEmpty() ? 0L : Long.valueOf(pk.toString().trim());
    }

    // ---- emptiness

    public static boolean isEmptyString(String s) {
        // Text of blanks only counts as empty, for example "   ".
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmptyList(List<?> list) {
        return isEmptyCollection(list);
    }

    public static boolean isEmptySet(Set<?> set) {
        return isEmptyCollection(set);
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    private static boolean isEmptyCollection(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    // ---- DataSet and lists

    /** Every row of the set as a map by field name, in field order; the set itself is not used up. */
    public static List<Map<String, Object>> parseToList(DataSet dataSet) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (dataSet == null) {
            return list;
        }
        // The field names are read once, before the copy, and set both the keys and their order in
        // every row map.
        String[] names = dataSet.getRowMeta().getFieldNames();
        // Only the copy is iterated, so the caller's DataSet can still be read afterwards; the
        // finally block closes the copy even when reading a row throws.
        DataSet copy = dataSet.copy();
        try {
            while (copy.hasNext()) {
                Row row = copy.next();
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (String name : names) {
                    map.put(name, row.get(name));
                }
                list.add(map);
            }
        } finally {
            copy.close();
        }
        return list;
    }

    /** A DataSet of {@code rowMeta}'s fields holding the maps' values (missing keys give null). */
    public static DataSet parseToDataSet(Object owner, List<Map<String, Object>> list, RowMeta rowMeta) {
        // The Algo context is named after the owner's class, or after MMCUtils when no owner is
        // given.
        String name = owner == null ? MMCUtils.class.getName() : owner.getClass().getName();
        DataSetBuilder builder = Algo.create(name).createDataSetBuilder(rowMeta);
        if (list != null) {
            for (Map<String, Object> map : list) {
                // Each map is wrapped rather than copied, so the builder reads its values by field
                // name through MapRow.get.
                builder.append(new MapRow(map));
            }
        }
        return builder.build();
    }

    /** A row over a map; names match ignoring case. */
    private static final class MapRow implements Row {
        private final Map<String, Object> map;

        MapRow(Map<String, Object> map) {
            this.map = map;
        }

        public Object get(String field) {
            // An exact key wins, and containsKey is also true for a key mapped to null, so such a
            // key returns null without the case-insensitive scan.
            if (map.containsKey(field)) {
                return map.get(field);
            }
            // The first key equal to the field name ignoring case is used, in the map's iteration
            // order; for example the field "QTY" finds the key "qty".
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        public Date getDate(String field) {
            Object v = get(field);
            // A Number is taken as epoch milliseconds; any other value that is neither null nor a
            // Date makes the cast throw ClassCastException.
            return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
        }

        public BigDecimal getBigDecimal(String field) {
            return decimal(get(field));
        }

        public Boolean getBoolean(String field) {
            Object v = get(field);
            // Only "1" or "true" in any case give true, so "yes" or "Y" read as false.
            return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf("1".equals(v.toString())
                || "true".equalsIgnoreCase(v.toString()));
        }
    }

    // ---- conversions

    private static String text(Object v, String dflt) {
        if (v == null) {
            return dflt;
        }
        String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
            : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
        // Empty text falls back to dflt, but the text is not trimmed here, so " " is returned as
        // it is.
        return s.isEmpty() ? dflt : s;
    }

    private static DynamicObject object(Object v) {
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    private static int integer(Object v) {
        if (v instanceof Number) {
            // intValue drops the fraction, so 3.9 gives 3.
            return ((Number) v).intValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0;
        }
        try {
            // Text is parsed through BigDecimal, so "12.7" gives 12 where Integer.parseInt would
            // throw, and text that is not a number gives 0.
            return new BigDecimal(v.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static BigDecimal decimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Converting through toString keeps the short decimal form, so a Double 0.1 gives 0.1
            // rather than its full binary expansion.
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        // Blank text gives null so callers use their default, while text that is not a number
        // makes the BigDecimal constructor throw NumberFormatException.
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
