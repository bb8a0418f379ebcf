// Stand-in for the host platform (kd.bos): a tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) { listen("tab", listener); }

    public String getCurrentTab() { return currentTab; }

    /** Selects a page without events (the host fires tabSelected on a user's choice). */
    public void activeTab(String tabKey) { this.currentTab = tabKey; }
}
