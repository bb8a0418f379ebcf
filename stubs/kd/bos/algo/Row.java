// Stand-in for the host platform (kd.bos): one row of a DataSet; getters coerce between value kinds.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);
}
