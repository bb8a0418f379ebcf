// Stand-in for the host platform (kd.bos): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    /** The values of the list's filter fields. */
    public ControlFilters getControlFilters() {
        return ((standin.FormView) getView()).getControlFilters();
    }
}
