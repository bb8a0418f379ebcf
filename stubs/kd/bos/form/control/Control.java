// Stand-in for the host platform (kd.bos): a control of a form view: key, owning view, listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    /** Argument text after the type name in the metadata ("EntryGrid:pentry"), or null. */
    protected String arg;
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();

    public String getKey() { return key; }

    /** Host use: binds the control to its view. */
    public void init(IFormView view, String key, String arg) {
        this.view = view;
        this.key = key;
        this.arg = arg;
    }

    public void addClickListener(ClickListener listener) { listen("click", listener); }

    /** Host use: adds a listener of a kind (click, item, hyperlink, rowclick, tab, upload, progress, beforef7, afterf7). */
    public void listen(String kind, Object listener) {
        List<Object> l = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!l.contains(listener)) l.add(listener);
    }

    /** Host use: the listeners of a kind. */
    public List<Object> getListeners(String kind) {
        List<Object> l = listeners.get(kind);
        return l == null ? new ArrayList<Object>() : new ArrayList<Object>(l);
    }
}
