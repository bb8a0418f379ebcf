// Stand-in for the host platform (kd.bos): a form's filter schemes, read from store entity bos_filterscheme (formid, name, scheme, isdefault).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterScheme;

public class FilterModel implements IFilterModel {
    private String formId;

    public void setFormId(String formId) { this.formId = formId; }

    public List<FilterScheme> getSchemeList() {
        List<FilterScheme> out = new ArrayList<>();
        for (DynamicObject r : standin.Store.get().all("bos_filterscheme")) {
            if (formId != null && !formId.equalsIgnoreCase(r.getString("formid"))) continue;
            FilterScheme s = new FilterScheme();
            s.setFormId(r.getString("formid"));
            s.setName(r.getString("name"));
            s.setScheme(r.getString("scheme"));
            s.setDefault(r.getBoolean("isdefault"));
            out.add(s);
        }
        return out;
    }
}
