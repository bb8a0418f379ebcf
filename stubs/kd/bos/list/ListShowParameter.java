// Stand-in for the host platform (kd.bos): show parameter of a list (also an F7 lookup).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p == null ? new ListFilterParameter() : p; }
}
