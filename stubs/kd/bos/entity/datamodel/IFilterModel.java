// Stand-in for the host platform (kd.bos): a form's filter scheme model.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public interface IFilterModel {
    void setFormId(String formId);

    List<FilterScheme> getSchemeList();
}
