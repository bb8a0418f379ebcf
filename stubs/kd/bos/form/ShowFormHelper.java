// Stand-in for the host platform (kd.bos): builds list show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        return createShowListForm(formId, multiSelect, 0);
    }

    /** The int (the lookup's show style) is kept nowhere: the stand-in shows lists one way. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setFormId("bos_listf7");
        p.setMultiSelect(multiSelect);
        return p;
    }
}
