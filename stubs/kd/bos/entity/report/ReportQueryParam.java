// Stand-in for the host platform (kd.bos): what a report query gets: filter values, custom params, sort.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private String message;

    public FilterInfo getFilter() { return filter; }

    public void setFilter(FilterInfo filter) { this.filter = filter; }

    public Map<String, Object> getCustomParam() { return customParam; }

    public void setCustomParam(Map<String, Object> customParam) { this.customParam = customParam == null ? new HashMap<String, Object>() : customParam; }

    public String getSortInfo() { return sortInfo; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }
}
