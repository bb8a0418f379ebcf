// Stand-in for the host platform (kd.bos): picks a form's default filter scheme.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public class FilterSchemeService {
    /** The scheme marked default, else the first; null for none. */
    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
        if (schemes == null || schemes.isEmpty()) return null;
        for (FilterScheme s : schemes) if (s.isDefault()) return s;
        return schemes.get(0);
    }
}
