// Stand-in for the host platform (kd.bos): whether a report column sorts and filters.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnName;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnName) { this.columnName = columnName; }

    public String getColumnName() { return columnName; }

    public void setSort(boolean sort) { this.sort = sort; }

    public void setFilter(boolean filter) { this.filter = filter; }
}
