// Stand-in for the host platform (kd.bos): the column types of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType ObjectType = new DataType("Object");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a value; null and unknown kinds give ObjectType. */
    public static DataType of(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Long) return LongType;
        if (v instanceof BigDecimal || v instanceof BigInteger || v instanceof Double || v instanceof Float) return BigDecimalType;
        if (v instanceof String || v instanceof Character) return StringType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof java.sql.Timestamp) return TimestampType;
        if (v instanceof Date) return DateType;
        return ObjectType;
    }

    @Override
    public String toString() {
        return name;
    }
}
