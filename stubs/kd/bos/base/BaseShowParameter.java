// Stand-in for the host platform (kd.bos): show parameter of a basedata or embedded bill page.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private String parentFormId;

    public void setPkId(String pkId) { super.setPkId(pkId); }

    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
}
