// Stand-in for the host platform (kd.bos): a saved filter scheme of a form.
package kd.bos.entity.filter;

public class FilterScheme {
    private String formId;
    private String scheme;
    private boolean isDefault;
    private String name;

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    /** The scheme as JSON. */
    public String getScheme() { return scheme; }

    public void setScheme(String scheme) { this.scheme = scheme; }

    public boolean isDefault() { return isDefault; }

    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }

    public void setName(String name) { this.name = name; }
}
