// Stand-in for the host platform (kd.bos): a date range editor over two date fields.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    /** The metadata names the fields as "DateRangeEdit:start,end"; else key + "start" / key + "end". */
    public String getStartDateFieldKey() {
        return arg != null && arg.contains(",") ? arg.split(",")[0].trim() : key + "start";
    }

    public String getEndDateFieldKey() {
        return arg != null && arg.contains(",") ? arg.split(",")[1].trim() : key + "end";
    }
}
