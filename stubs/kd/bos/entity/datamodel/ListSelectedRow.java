// Stand-in for the host platform (kd.bos): one selected list row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String number;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String number, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.number = number;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }

    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }

    public String getNumber() { return number; }

    @Override
    public String toString() { return "row " + (rowKey + 1) + " (" + primaryKeyValue + ")"; }
}
