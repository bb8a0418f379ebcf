// Stand-in for the host platform (kd.bos): the form runtime's entry point. It opens forms from their
// metadata, keeps the open views by page id, and is what the runner and the tests drive.
//
// Form metadata read by the form runtime (src/main/resources/forms/<formId>.json, through standin.Meta.form):
//   "type"          bill | list | report | dynamic (default dynamic; a ListShowParameter without metadata gives a list)
//   "entity"        bill/dynamic: the entity the model edits (default: the form id);
//                   list: the entity whose records it shows (default: the ListShowParameter's billFormId, else the form id)
//   "plugins"       plug-in class names, instantiated in order, one instance per view
//   "dataPlugin"    report only: an AbstractReportListDataPlugin or AbstractReportTreeDataPlugin class name
//   "treePlugin"    report only: an AbstractReportTreeDataPlugin shown as a tree beside the list of "dataPlugin";
//                   the list is queried with the first node's id, and again on a click on a node (runner "node N")
//   "fields", "entries"  read by standin.Meta for the model's type (a report's fields are its filter fields)
//   "controls"      key -> type name (Button, Label, EntryGrid, SubEntryGrid, Tab, BasedataEdit, BizBasedataEdit,
//                   TextEdit, DateRangeEdit, ProgressBar, AttachmentPanel, BillList, ReportList, ReportFilter, Control,
//                   or a class name), optionally "Type:arg": the entry of a grid ("EntryGrid:pentry"), the two date
//                   fields of a DateRangeEdit ("DateRangeEdit:start,end"), the operation a button runs after its click
//                   listeners ("Button:exec"). Undeclared keys: an entry gives an
//                   EntryGrid, a basedata field a BasedataEdit, another field a TextEdit, billlistap/reportlistap/
//                   reportfilterap their list/report controls, anything else a plain Control.
//   "operations"    operation key -> type (save, submit, audit, ..., donothing, refresh, close, new,
//                   deleteentry:<entry> / insertentry:<entry> for the selected rows / before the focused row); a key not
//                   listed runs as its own type. A toolbar item whose key is listed runs the operation after itemClick.
//   "defaults"      head field -> value, set on new data (without events); an entry field's value goes on each new row
//   "columns"       report: column keys, or {"key": group, "children": [keys]} for a column group
//   "filterColumns" list: common filter field -> list of default values ("@org": the current org)
//   "listEntry"     list: an entry of the entity; the list shows one row per entry row (the selected row's entry pk)
//   "mustInput"     fields ("field" or "entry.field") that must not be empty before an operation (save and submit: after
//                   the form's beforeDoOperation), and on save or submit through OperationServiceHelper
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

public final class Host {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    /** Views in the order they were opened (open ones only). */
    private static final List<FormView> ORDER = new CopyOnWriteArrayList<>();

    private Host() {
    }

    /** Opens a form as a new top page; "pkid" among the params loads that record, the rest become custom params. */
    public static FormView open(String formId, Map<String, Object> customParams) {
        JSONObject meta = Meta.form(formId);
        String type = meta == null ? null : meta.getString("type");
        FormShowParameter p;
        Object pk = customParams == null ? null : customParams.get("pkid");
        if ("list".equals(type)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.getString("entity"));
            p = lp;
        } else if ("report".equals(type)) {
            p = new ReportShowParameter();
        } else if (pk != null || "bill".equals(type)) {
            BillShowParameter bp = new BillShowParameter();
            if (pk != null) bp.setPkId(pk instanceof String ? toPk((String) pk) : pk);
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            for (Map.Entry<String, Object> e : customParams.entrySet()) {
                if (!"pkid".equals(e.getKey())) p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return show(p, null);
    }

    private static Object toPk(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** Builds a view for a show parameter (a child of parent when given) and fires its open events. */
    public static FormView show(FormShowParameter p, FormView parent) {
        FormView existing = VIEWS.get(p.getPageId());
        if (existing != null && !existing.isClosed()) {
            ORDER.remove(existing);
            ORDER.add(existing);
            return existing;
        }
        String formId = p.getFormId();
        JSONObject meta = Meta.form(formId);
        if (p instanceof ListShowParameter) {
            // a list: its own list metadata, else "<billFormId>_list", else a plain list of the bill's entity
            String bill = ((ListShowParameter) p).getBillFormId();
            if (meta == null || !"list".equals(meta.getString("type"))) meta = bill == null ? null : Meta.form(bill + "_list");
            if (formId == null || (meta == null && Meta.form(formId) != null)) formId = bill;
        }
        if (parent != null) p.setParentPageId(parent.getPageId());
        // custom params travel to the page as JSON: a collection arrives as a JSONArray
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            if (e.getValue() instanceof java.util.Collection) e.setValue(com.alibaba.fastjson.JSON.toJSON(e.getValue()));
        }
        FormView v = new FormView(formId, meta, p, parent);
        VIEWS.put(p.getPageId(), v);
        ORDER.add(v);
        if (parent != null) parent.children.add(v);
        v.build();
        v.open();
        return v;
    }

    static void unregister(FormView v) {
        VIEWS.remove(v.getPageId(), v);
        ORDER.remove(v);
        kd.bos.mvc.cache.PageCache.release(v.getPageId());
    }

    /** The open view with this page id, or null. */
    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** The page the user looks at: the last opened view that is not embedded in a container; null when none is open. */
    public static FormView top() {
        for (int i = ORDER.size() - 1; i >= 0; i--) {
            FormView v = ORDER.get(i);
            if (!v.isClosed() && v.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) return v;
        }
        return null;
    }

    /** The view with an open confirm, the latest first (the user answers that one); null when none. */
    public static FormView confirming() {
        for (int i = ORDER.size() - 1; i >= 0; i--) {
            if (ORDER.get(i).getConfirm() != null) return ORDER.get(i);
        }
        return null;
    }

    /** All open views, oldest first. */
    public static List<FormView> views() {
        return new ArrayList<>(ORDER);
    }

    /** Forgets every view (tests). */
    public static void reset() {
        for (FormView v : new ArrayList<>(ORDER)) unregister(v);
        VIEWS.clear();
        ORDER.clear();
    }
}
