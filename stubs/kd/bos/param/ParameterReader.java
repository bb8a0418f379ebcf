// Stand-in for the host platform (kd.bos): a form's parameters: the bos_billparameter record with formid = the form, else an empty object.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;

public class ParameterReader {
    public static DynamicObject getBillParameter(String formId) {
        for (DynamicObject r : standin.Store.get().all("bos_billparameter")) {
            if (formId.equalsIgnoreCase(r.getString("formid"))) return r;
        }
        return new DynamicObject(standin.Meta.type("bos_billparameter"));
    }
}
