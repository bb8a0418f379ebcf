// Stand-in for the host platform (kd.bos): turns a filter condition into filter text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

/**
 * Compare types are the operator written out ("=", "!=", ">", ">=", "<", "<=", "like", "in",
 * "not in", "is null", "is not null"); any other code is kept as it is between field and values.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreRight) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean ignoreRight) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            sb.append(r.getLeftBracket() == null ? "" : r.getLeftBracket());
            String cp = r.getCompareType() == null ? "=" : r.getCompareType().trim();
            sb.append(r.getFieldName()).append(' ').append(cp);
            List<String> vals = new ArrayList<>();
            if (r.getValue() != null) {
                for (FilterValue v : r.getValue()) vals.add(literal(v.getValue()));
            }
            if (cp.endsWith("in")) {
                sb.append(" (").append(String.join(",", vals)).append(')');
            } else if (!vals.isEmpty()) {
                sb.append(' ').append(vals.get(0));
            }
            sb.append(r.getRightBracket() == null ? "" : r.getRightBracket());
            if (i < rows.size() - 1) sb.append("1".equals(r.getLogic()) ? " or " : " and ");
        }
        filterString = sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public String getFilterString() { return filterString; }
}
