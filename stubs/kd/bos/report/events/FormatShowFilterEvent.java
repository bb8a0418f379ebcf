// Stand-in for the host platform (kd.bos): the report's filter summary text.
package kd.bos.report.events;

public class FormatShowFilterEvent {
    private String formatedFilterString;

    public FormatShowFilterEvent(String text) { this.formatedFilterString = text; }

    public String getFormatedFilterString() { return formatedFilterString; }
}
