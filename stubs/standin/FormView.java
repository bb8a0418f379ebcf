// Stand-in for the host platform (kd.bos): the form view (IFormView, IListView, IReportView) built by
// standin.Host from the form metadata; it holds the plug-ins, model, controls and page cache, fires the
// plug-in events in the host's order, runs operations, child forms, confirms, list and report queries,
// and records what it shows (messages, notifications, confirms, states, opened forms, downloads).
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView, IListView, IReportView {
    /** A confirm waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        /** Custom buttons (result value -> label), or null. */
        Map<Integer, String> buttons;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.listener = listener;
        }
    }

    final String formId;
    final JSONObject meta;
    final String kind;
    final FormShowParameter param;
    final FormView parent;
    private final PageCache pageCache;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    Object dataPlugin;
    Object treePlugin;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private OperationStatus status;
    private boolean closed;
    private Object returnData;
    final List<FormView> children = new ArrayList<>();

    // what the view shows
    private final List<String> log = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Confirm confirm;
    private boolean loading;
    private String lookupField;

    // list state
    private final List<DynamicObject> listRows = new ArrayList<>();
    /** With a "listEntry" in the metadata: the entry row of each list row (null for a head without rows). */
    private final List<DynamicObject> listEntryRows = new ArrayList<>();
    private int[] listSelection = new int[0];
    private int listFocus = -1;
    private QFilter listFilter;
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    // report state
    private ReportQueryParam queryParam = new ReportQueryParam();
    private final List<Map<String, Object>> reportRows = new ArrayList<>();
    private List<AbstractReportColumn> reportColumns = new ArrayList<>();
    private final List<TreeNode> treeNodes = new ArrayList<>();

    FormView(String formId, JSONObject meta, FormShowParameter param, FormView parent) {
        this.formId = formId;
        this.meta = meta == null ? new JSONObject() : meta;
        this.param = param;
        this.parent = parent;
        String k = this.meta.getString("type");
        if (param instanceof ListShowParameter) k = "list";
        if (k == null) k = "dynamic";
        this.kind = k;
        this.pageCache = new PageCache(param.getPageId());
        this.model = new FormModel(this, modelEntity());
    }

    private String modelEntity() {
        if ("bill".equals(kind) || "dynamic".equals(kind)) {
            String e = meta.getString("entity");
            return e != null ? e : formId;
        }
        return formId;
    }

    /** The entity a list shows (or a bill edits). */
    public String getEntity() {
        String e = meta.getString("entity");
        if (e == null && param instanceof ListShowParameter) e = ((ListShowParameter) param).getBillFormId();
        return e != null ? e : formId;
    }

    public String getFormId() { return formId; }

    public boolean isClosed() { return closed; }

    // ---- building and opening ----

    void build() {
        JSONObject cs = meta.getJSONObject("controls");
        if (cs != null) {
            for (String key : cs.keySet()) controls.put(key.toLowerCase(), makeControl(key, cs.getString(key)));
        }
        JSONArray ps = meta.getJSONArray("plugins");
        if (ps != null) {
            for (Object cn : ps) {
                AbstractFormPlugin p = (AbstractFormPlugin) instantiate(String.valueOf(cn));
                p.setView(this);
                plugins.add(p);
            }
        }
        if (meta.getString("dataPlugin") != null) dataPlugin = instantiate(meta.getString("dataPlugin"));
        if (meta.getString("treePlugin") != null) treePlugin = instantiate(meta.getString("treePlugin"));
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className + ": " + e, e);
        }
    }

    /** Fires the open events: initialize, registerListener, new or loaded data, bind. */
    void open() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk instanceof String) {
            String t = ((String) pk).trim();
            pk = t.isEmpty() ? null : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : t;
        }
        status = param.getStatus() != null ? param.getStatus() : (pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        param.setStatus(status);
        EventObject ev = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(ev));
        if ("list".equals(kind)) {
            JSONObject fc = meta.getJSONObject("filterColumns");
            if (fc != null) {
                for (String f : fc.keySet()) {
                    JSONArray d = fc.getJSONArray(f);
                    List<Object> dv = new ArrayList<Object>();
                    if (d != null) for (Object o : d) dv.add("@org".equals(o) ? (Object) kd.bos.context.RequestContext.get().getOrgId() : o);
                    filterColumns.add(new FilterColumn(f, dv));
                }
            }
            FilterContainerInitArgs fa = new FilterContainerInitArgs(this, filterColumns);
            fireList(p -> p.filterContainerInit(fa));
            for (FilterColumn c : filterColumns) {
                controlFilters.getFilters().put(c.getFieldName(), new ControlFilter(new ArrayList<Object>(c.getDefaultValues())));
            }
            cacheUseOrg();
        }
        boolean loaded = false;
        if (pk != null && ("bill".equals(kind) || "dynamic".equals(kind))) loaded = model.load(pk);
        if (loaded) {
            fire(p -> p.afterLoadData(ev));
        } else {
            model.createNewData();
            applyDefaults();
            fire(p -> p.afterCreateNewData(ev));
        }
        if ("report".equals(kind)) fireReport(p -> p.initDefaultQueryParam(queryParam));
        fire(p -> p.beforeBindData(ev));
        fire(p -> p.afterBindData(ev));
        if ("list".equals(kind)) refresh();
        if ("report".equals(kind)) {
            List<SortAndFilterEvent> cols = new ArrayList<>();
            for (AbstractReportColumn c : columnsFromMeta()) cols.add(new SortAndFilterEvent(c.getFieldKey()));
            fireReport(p -> p.setSortAndFilter(cols));
        }
    }

    private void applyDefaults() {
        JSONObject d = meta.getJSONObject("defaults");
        if (d == null) return;
        model.beginInit();
        try {
            for (String f : d.keySet()) if (model.entryOf(f).isEmpty()) model.setValue(f, d.get(f));
        } finally {
            model.endInit();
        }
        model.setDataChanged(false);
    }

    void fire(Consumer<AbstractFormPlugin> call) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) call.accept(p);
    }

    private void fireList(Consumer<AbstractListPlugin> call) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) if (p instanceof AbstractListPlugin) call.accept((AbstractListPlugin) p);
    }

    private void fireReport(Consumer<AbstractReportFormPlugin> call) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) if (p instanceof AbstractReportFormPlugin) call.accept((AbstractReportFormPlugin) p);
    }

    public void firePropertyChanged(PropertyChangedArgs e) { fire(p -> p.propertyChanged(e)); }

    public void fireAfterAddRow(AfterAddRowEventArgs e) { fire(p -> p.afterAddRow(e)); }

    // ---- controls ----

    private Control makeControl(String key, String spec) {
        String type = spec == null ? "Control" : spec;
        String arg = null;
        int colon = type.indexOf(':');
        if (colon > 0) {
            arg = type.substring(colon + 1);
            type = type.substring(0, colon);
        }
        Control c = newControl(type);
        c.init(this, key, arg);
        return c;
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Button": return new kd.bos.form.control.Button();
            case "Label": return new kd.bos.form.control.Label();
            case "EntryGrid": return new kd.bos.form.control.EntryGrid();
            case "SubEntryGrid": return new kd.bos.form.control.SubEntryGrid();
            case "ProgressBar": return new ProgressBar();
            case "AttachmentPanel": return new kd.bos.form.control.AttachmentPanel();
            case "Tab": return new Tab();
            case "BillList": return new kd.bos.list.BillList();
            case "ReportList": return new kd.bos.report.ReportList();
            case "ReportFilter": return new kd.bos.report.filter.ReportFilter();
            case "BasedataEdit": return new kd.bos.form.field.BasedataEdit();
            case "BizBasedataEdit": return new kd.bos.form.field.BizBasedataEdit();
            case "TextEdit": return new kd.bos.form.field.TextEdit();
            case "DateRangeEdit": return new kd.bos.form.field.DateRangeEdit();
            case "FieldEdit": return new kd.bos.form.field.FieldEdit();
            case "Control": return new Control();
            default: return (Control) instantiate(type);
        }
    }

    /** A control by key: declared in the metadata, else one fitting the key (entry grid, field editor, list, report), else a plain Control. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) return null;
        Control c = controls.get(key.toLowerCase());
        if (c == null) {
            String type = "Control";
            if (model.isEntry(key)) {
                String parentEntry = model.parentOf(key);
                type = parentEntry != null && !parentEntry.isEmpty() ? "SubEntryGrid" : "EntryGrid";
            } else if ("billlistap".equalsIgnoreCase(key)) {
                type = "BillList";
            } else if ("reportlistap".equalsIgnoreCase(key)) {
                type = "ReportList";
            } else if ("reportfilterap".equalsIgnoreCase(key)) {
                type = "ReportFilter";
            } else if (model.getDataEntity() != null) {
                DynamicProperty p = findProperty(key);
                if (p != null) type = "basedata".equals(p.getKind()) ? "BasedataEdit" : "TextEdit";
            } else {
                String k = metaFieldType(meta, key);
                if (k != null) type = k.equals("entry") ? "EntryGrid" : k.startsWith("basedata") ? "BasedataEdit" : "TextEdit";
            }
            c = makeControl(key, type);
            controls.put(key.toLowerCase(), c);
        }
        return (T) c;
    }

    /** Before the model has data (registerListener): a field's type in the metadata, "entry" for an entry, or null. */
    private static String metaFieldType(JSONObject m, String key) {
        JSONObject fs = m.getJSONObject("fields");
        if (fs != null && fs.getString(key) != null) return fs.getString(key);
        JSONObject es = m.getJSONObject("entries");
        if (es == null) return null;
        for (String e : es.keySet()) {
            if (e.equalsIgnoreCase(key)) return "entry";
            String t = metaFieldType(es.getJSONObject(e), key);
            if (t != null) return t;
        }
        return null;
    }

    private DynamicProperty findProperty(String key) {
        if (model.getDataEntity() == null) return null;
        String e = model.entryOf(key);
        DynamicObjectType t = e.isEmpty() ? model.getDataEntity().getDynamicObjectType()
                : model.getEntryEntity(e).getDynamicObjectType();
        return t == null ? null : t.getProperty(key);
    }

    private List<Object> listeners(String key, String kind) {
        Control c = controls.get(key.toLowerCase());
        return c == null ? new ArrayList<Object>() : c.getListeners(kind);
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public FormShowParameter getFormShowParameter() { return param; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public String getPageId() { return param.getPageId(); }

    @Override
    public IFormView getView(String pageId) { return Host.view(pageId); }

    @Override
    public IFormView getParentView() { return parent; }

    /**
     * Does nothing in this stub, whereas the host platform sends the given view's pending client
     * actions to that view's page, so that changes made to another view, often the parent, reach
     * its browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setStatus(OperationStatus status) { this.status = status; }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // Only records the flag per key for describe(); nothing here greys out a control. The host
        // platform locks or unlocks the control on the client, and userSetValue still accepts
        // edits to a disabled key.
        for (String k : keys) enabled.put(k, enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // Same as above, keyed "key#row". Example: key "qty" and row 2 give "qty#2", which
        // describe() lists under enabled.
        for (String k : keys) enabled.put(k + "#" + row, enable);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        // Only records the flag per key for describe(); the host platform hides or shows the
        // control on the client page.
        for (String k : keys) visible.put(k, show);
    }

    /**
     * Empty in this stub, as are the other updateView overloads. The host platform pushes the
     * model's current values to the client controls; here describe() reads the model directly, so
     * nothing is lost by skipping the refresh.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int col) {
    }

    /**
     * The text argument is ignored and only a flag is set. The host platform shows a loading mask
     * with that text on the page.
     */
    @Override
    public void showLoading(LocaleString text) { loading = true; }

    @Override
    public void hideLoading() { loading = false; }

    public void record(String line) {
        synchronized (log) {
            log.add(line);
        }
    }

    private void notify(String kindName, String msg) {
        notifications.add(kindName + ": " + msg);
        record(kindName + ": " + msg);
    }

    @Override
    public void showTipNotification(String msg) { notify("tip", msg); }

    @Override
    public void showSuccessNotification(String msg) { notify("success", msg); }

    /**
     * The display time in ms is ignored, so this acts the same as the one-argument form.
     */
    @Override
    public void showSuccessNotification(String msg, Integer ms) { notify("success", msg); }

    @Override
    public void showErrorNotification(String msg) { notify("error", msg); }

    @Override
    public void showMessage(String msg) { showMessage(msg, null, MessageTypes.Default); }

    /**
     * The message type is ignored. The message and any detail are kept as one string joined by " |
     * ".
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        String m = detail == null || detail.isEmpty() ? msg : msg + " | " + detail;
        messages.add(m);
        record("message: " + m);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        showConfirm(msg, detail, options, type, listener, buttons, null);
    }

    /**
     * The confirm type and customData are ignored. No dialog appears; the confirm waits in the
     * confirm field until answer() is called. A second showConfirm before an answer replaces the
     * first, so only the latest is answered.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons, String customData) {
        confirm = new Confirm(msg, detail, options, listener);
        confirm.buttons = buttons;
        record("confirm: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail)
                + (buttons == null ? "" : " " + buttons));
    }

    /** The confirm waiting for an answer, or null. */
    public Confirm getConfirm() { return confirm; }

    /** Answers the open confirm: yes gives Yes (OK for OK/Cancel boxes), no gives No (Cancel). */
    public void answer(boolean yes) {
        Confirm c = confirm;
        if (c == null) throw new IllegalStateException("no confirm is open on " + formId);
        MessageBoxResult r = c.options == MessageBoxOptions.OKCancel || c.options == MessageBoxOptions.OK
                ? (yes ? MessageBoxResult.OK : MessageBoxResult.Cancel) : (yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        // custom buttons: yes is the one with the Yes value (6), no the Cancel one (2)
        if (c.buttons != null && c.buttons.containsKey(6)) r = yes ? MessageBoxResult.Yes : MessageBoxResult.Cancel;
        answer(r);
    }

    public void answer(MessageBoxResult result) {
        Confirm c = confirm;
        confirm = null;
        record("answer: " + result);
        if (c == null || c.listener == null) return;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result);
        if (c.listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) c.listener.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
        java.io.File file = kd.bos.cache.TempFileCache.fileOf(url);
        record("download: " + url + (file == null ? "" : " (file " + file + ")"));
    }

    @Override
    public void showForm(FormShowParameter p) {
        FormView child = Host.show(p, this);
        record("open: " + child.formId + " (" + child.getPageId() + ")");
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        record("return to parent: " + data);
    }

    /** Closes the view unless a plug-in cancels beforeClosed; the parent gets closedCallBack. Returns whether it closed. */
    public boolean tryClose() {
        if (closed) return true;
        BeforeClosedEvent be = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(be));
        if (be.isCancel()) {
            record("close cancelled");
            return false;
        }
        for (FormView c : new ArrayList<>(children)) {
            // Only children opened InContainer are released with this view. Children opened in
            // their own tab or modal window stay registered and open.
            if (!c.closed && c.param.getOpenStyle().getShowType() == ShowType.InContainer) c.release();
        }
        release();
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null && parent != null && !parent.closed) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            if (cb.getPlugin() instanceof AbstractFormPlugin && parent.plugins.contains(cb.getPlugin())) {
                ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(ce);
            } else {
                parent.fire(p -> p.closedCallBack(ce));
            }
        }
        return true;
    }

    private void release() {
        closed = true;
        EventObject ev = new EventObject(this);
        fire(p -> p.pageRelease(ev));
        Host.unregister(this);
    }

    @Override
    public void close() { tryClose(); }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, OperateOption.create()); }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("operations");
        String type = ops != null && ops.getString(operateKey) != null ? ops.getString(operateKey) : operateKey;
        // The prefix "deleteentry:" and "insertentry:" are each 12 characters long, so
        // substring(12) is the entry key and substring(0, 11) the bare type. Example:
        // "deleteentry:items" gives entry "items" and type "deleteentry".
        if (type.startsWith("deleteentry:") || type.startsWith("insertentry:")) {
            option.setVariableValue("entry", type.substring(12));
            type = type.substring(0, 11);
        }
        // required fields: save and submit check them in the operation, after the form's beforeDoOperation
        boolean late = "save".equals(type) || "submit".equals(type);
        if (!late && !checkRequired(type)) return null;
        FormOperate op = new FormOperate(operateKey, type, option);
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(be));
        if (be.isCancel()) {
            record("op " + operateKey + ": cancelled");
            return null;
        }
        if (late && !checkRequired(type)) return null;
        OperationResult r = runOperation(operateKey, type, op.getOption());
        if (r != null) record("op " + operateKey + ": " + describe(r) + (op.getOption().getVariables().isEmpty() ? "" : " " + op.getOption().getVariables()));
        String shown = r == null ? null : describe(r);
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(op, operateKey, r);
        fire(p -> p.afterDoOperation(ae));
        // a result a plug-in rewrote in afterDoOperation is what the user sees
        if (r != null && !describe(r).equals(shown)) record("op " + operateKey + " result: " + describe(r));
        return r;
    }

    /** Whether the form metadata's required fields are filled; a tip names the first empty one. */
    private boolean checkRequired(String type) {
        String missing = "close".equals(type) || "refresh".equals(type) || "new".equals(type) || model.getDataEntity() == null
                ? null : Meta.missingRequired(formId, model.getDataEntity());
        if (missing != null) showTipNotification(missing);
        return missing == null;
    }

    private static String describe(OperationResult r) {
        StringBuilder sb = new StringBuilder(r.isSuccess() ? "ok" : "failed");
        if (!r.getSuccessPkIds().isEmpty()) sb.append(' ').append(r.getSuccessPkIds());
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) sb.append(" | ").append(i.getMessage());
        return sb.toString();
    }

    /** Operation types run through the data services; any other type does nothing but its events. */
    private static final Set<String> SERVICE_OPS = new HashSet<>(java.util.Arrays.asList(
            "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable", "savetobomorder"));

    private OperationResult runOperation(String key, String type, OperateOption option) {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        switch (type) {
            case "donothing":
                return r;
            case "close":
                close();
                return r;
            case "refresh":
                if ("list".equals(kind)) refresh();
                else if ("report".equals(kind)) query();
                else if (model.getDataEntity() != null && isStored()) model.load(model.getDataEntity().getPkValue());
                return r;
            case "deleteentry": {
                // "deleteentry:<entry>" in the metadata: deletes the grid's selected rows
                String entry = option.containsVariable("entry") ? option.getVariableValue("entry") : null;
                int[] rows = model.getSelectedRows(entry);
                model.deleteEntryRows(entry, rows);
                return r;
            }
            case "insertentry": {
                // "insertentry:<entry>" in the metadata: inserts a row before the grid's focused row
                String entry = option.getVariableValue("entry");
                model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry)));
                return r;
            }
            case "new":
            case "addnew":
                model.createNewData();
                applyDefaults();
                status = OperationStatus.ADDNEW;
                fire(p -> p.afterCreateNewData(new EventObject(this)));
                return r;
            default:
        }
        // A service operation on a report returns plain success without touching data. Any type
        // outside SERVICE_OPS also ends here after its events, unlike the host, where each
        // operation type runs its configured service.
        if (!SERVICE_OPS.contains(type) || "report".equals(kind)) return r;
        if ("list".equals(kind)) {
            Object[] pks = getSelectedRows().getPrimaryKeyValues();
            if (pks.length == 0) {
                showTipNotification("请选择要执行的数据。");
                r.setSuccess(false);
                return r;
            }
            r = OperationServiceHelper.executeOperate(type, getEntity(), pks, option);
            refresh();
            return r;
        }
        DynamicObject d = model.getDataEntity();
        // Submitting a bill that is not stored yet saves it first, so executeOperate finds a
        // primary key. A plain save stops after the save and never calls executeOperate.
        if ("save".equals(type) || ("submit".equals(type) && !isStored())) {
            SaveServiceHelper.save(new DynamicObject[] { d });
            r.addSuccessPkId(d.getPkValue());
            model.setDataChanged(false);
            status = OperationStatus.EDIT;
            if ("save".equals(type)) return r;
        }
        r = OperationServiceHelper.executeOperate(type, model.getEntity(), new DynamicObject[] { d }, option);
        if (r != null && r.isSuccess() && isStored()) model.load(d.getPkValue());
        return r;
    }

    private boolean isStored() {
        DynamicObject d = model.getDataEntity();
        return d != null && Store.get().find(model.getEntity(), d.getPkValue()) != null;
    }

    // ---- user actions (the runner's commands) ----

    /** A user's edit: a basedata field goes through beforeF7Select (a cancel or a value outside the lookup's filters refuses it), then setValue and afterF7Select. */
    public void userSetValue(String key, Object value, int row) {
        DynamicProperty p = findProperty(key);
        if (p != null && "basedata".equals(p.getKind()) && value != null) {
            if (row >= 0 && !model.entryOf(key).isEmpty()) model.setEntryCurrentRowIndex(model.entryOf(key), row);
            ListShowParameter lookup = beforeF7Select(key, p, row);
            if (lookup == null) return;
            DynamicObject rec = FormModel.resolve(p.getRefEntity(), value);
            if (rec != null) {
                ListFilterParameter f = lookup.getListFilterParameter();
                DynamicObject stored = Store.get().find(p.getRefEntity(), rec.getPkValue());
                if (stored != null && !Query.test(stored, f.allFilters().toArray(new QFilter[0]))) {
                    record("lookup " + key + ": " + value + " is not offered");
                    return;
                }
            }
            model.setValue(key, rec, row);
            AfterF7SelectEvent ae = new AfterF7SelectEvent(getControl(key), rec, row);
            for (Object l : listeners(key, "afterf7")) ((AfterF7SelectListener) l).afterF7Select(ae);
            return;
        }
        if ("list".equals(kind) && controlFilters.getFilters().containsKey(key)) {
            List<Object> vals = new ArrayList<>();
            if (value != null) vals.add(value);
            controlFilters.getFilters().put(key, new ControlFilter(vals));
            cacheUseOrg();
            refresh();
            return;
        }
        model.setValue(key, value, row);
    }

    /** A user's click on a basedata field's lookup button: beforeF7Select, then the lookup list opens as a child
     *  (select rows and "pick" hand them to the close callback the plug-in set; without one the first picked sets the field). */
    public void openLookup(String key, int row) {
        DynamicProperty p = findProperty(key);
        if (p == null || !"basedata".equals(p.getKind())) throw new IllegalArgumentException(key + " is no basedata field");
        if (row >= 0 && !model.entryOf(key).isEmpty()) model.selectRows(model.entryOf(key), new int[] { row });
        ListShowParameter show = beforeF7Select(key, p, row);
        if (show == null) return;
        if (show.getCloseCallBack() == null) lookupField = key + "#" + row;
        showForm(show);
    }

    /** Fires beforeF7Select on a basedata field's lookup: the list it shows (the one a listener set, else a list of the
     *  field's entity), or null when a listener cancels it. */
    private ListShowParameter beforeF7Select(String key, DynamicProperty p, int row) {
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(p.getRefEntity());
        BeforeF7SelectEvent be = new BeforeF7SelectEvent(getControl(key), p, row < 0 ? 0 : row, lp);
        for (Object l : listeners(key, "beforef7")) ((BeforeF7SelectListener) l).beforeF7Select(be);
        if (be.isCancel()) {
            record("lookup " + key + ": cancelled");
            return null;
        }
        return be.getFormShowParameter() instanceof ListShowParameter ? (ListShowParameter) be.getFormShowParameter() : lp;
    }

    /** A lookup list's OK: hands the selected rows to the parent and closes. */
    public void pickSelected() {
        returnDataToParent(getSelectedRows());
        String f = parent == null ? null : parent.lookupField;
        if (f != null && getSelectedRows().size() > 0) {
            parent.lookupField = null;
            parent.model.setValue(f.substring(0, f.indexOf('#')), getSelectedRows().get(0).getPrimaryKeyValue(), Integer.parseInt(f.substring(f.indexOf('#') + 1)));
        }
        close();
    }

    public int addRow(String entry) { return model.createNewEntryRow(entry); }

    /** A user's row delete: beforeDeleteEntry first, which may cancel it. */
    public boolean deleteRow(String entry, int row) {
        BeforeDeleteEntryEventArgs e = new BeforeDeleteEntryEventArgs(entry, new int[] { row });
        fire(p -> p.beforeDeleteEntry(e));
        if (e.isCancel()) return false;
        model.deleteEntryRow(entry, row);
        return true;
    }

    /** A user's click on a grid row: focus, selection and entryRowClick. */
    public void rowClick(String entry, int row) {
        selectGridRows(entry, new int[] { row });
        Control grid = getControl(entry);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (Object l : grid.getListeners("rowclick")) ((RowClickEventListener) l).entryRowClick(e);
    }

    public void selectGridRows(String entry, int[] rows) {
        model.selectRows(entry, rows);
    }

    /** A user's click on a control: beforeClick then click to its click listeners, then a button's operation ("Button:op"). */
    public void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent be = new BeforeClickEvent(c);
        List<Object> ls = c.getListeners("click");
        for (Object l : ls) ((ClickListener) l).beforeClick(be);
        if (be.isCancel()) return;
        EventObject e = new EventObject(c);
        for (Object l : ls) ((ClickListener) l).click(e);
        JSONObject cs = meta.getJSONObject("controls");
        String spec = cs == null ? null : cs.getString(key);
        if (spec != null && spec.startsWith("Button:") && !closed) invokeOperation(spec.substring(7));
    }

    /** A user's click on a toolbar item: itemClick to the toolbars' item listeners, then the item's operation if the metadata has one. */
    public void itemClick(String itemKey) {
        Set<Object> done = new HashSet<>();
        for (Control c : new ArrayList<>(controls.values())) {
            ItemClickEvent e = new ItemClickEvent(c, itemKey, itemKey);
            for (Object l : c.getListeners("item")) if (done.add(l)) ((ItemClickListener) l).itemClick(e);
        }
        JSONObject ops = meta.getJSONObject("operations");
        if (ops != null && ops.containsKey(itemKey) && !closed) invokeOperation(itemKey);
    }

    /** A user's click on a tab page. */
    public void selectTab(String tabKey, String pageKey) {
        Tab t = getControl(tabKey);
        t.activeTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(t, pageKey);
        for (Object l : t.getListeners("tab")) ((TabSelectListener) l).tabSelected(e);
    }

    /** A user's click on a hyperlink: in a list the list's billListHyperLinkClick (opening the bill unless cancelled), else the grid's listeners. */
    public void hyperlink(String field, int row) {
        if ("list".equals(kind)) {
            Control list = getControl("billlistap");
            listFocus = row;
            ListSelectedRow cur = row >= 0 && row < listRows.size() ? selectedRow(row) : null;
            BillListHyperLinkClickEvent le = new BillListHyperLinkClickEvent(list, field, row, cur);
            HyperLinkClickArgs args = new HyperLinkClickArgs(le);
            fireList(p -> p.billListHyperLinkClick(args));
            for (Object l : list.getListeners("hyperlink")) ((HyperLinkClickListener) l).hyperLinkClick(le);
            if (!args.isCancel() && cur != null && !closed) {
                BillShowParameter bp = new BillShowParameter();
                bp.setFormId(getEntity());
                bp.setPkId(cur.getPrimaryKeyValue());
                bp.setStatus(OperationStatus.VIEW);
                showForm(bp);
            }
            return;
        }
        String e = model.entryOf(field);
        if (e.isEmpty() && embeddedList() != null) {
            listFocus = row;
            Control list = getControl("billlistap");
            HyperLinkClickEvent le = new HyperLinkClickEvent(list, field, row);
            for (Object l : list.getListeners("hyperlink")) ((HyperLinkClickListener) l).hyperLinkClick(le);
            return;
        }
        Control grid = "report".equals(kind) && e.isEmpty() ? getControl("reportlistap") : getControl(e.isEmpty() ? field : e);
        if (!e.isEmpty() && row >= 0) model.setEntryCurrentRowIndex(e, row);
        HyperLinkClickEvent he = new HyperLinkClickEvent(grid, field, row);
        for (Object l : grid.getListeners("hyperlink")) ((HyperLinkClickListener) l).hyperLinkClick(he);
    }

    /** Hands a local file to an upload control: it goes into the temp file cache, whose url the control gets. */
    public void uploadFile(String key, java.io.File file) throws java.io.IOException {
        String url;
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            // The uploaded file is kept in the temp file cache for 7200 seconds. The url returned
            // is what the control's upload listeners receive.
            url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 7200);
        }
        List<String> urls = new ArrayList<>();
        urls.add(url);
        upload(key, urls, file.getName());
    }

    private void upload(String key, List<String> urls, String fileName) {
        Object[] arr = new Object[urls.size()];
        for (int i = 0; i < arr.length; i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            String u = urls.get(i);
            // The query string is stripped before the name is taken. Example:
            // "/a/b/report.xlsx?x=1" gives name "report.xlsx" and type "xlsx". A name without a
            // dot gets an empty type.
            String path = u.replaceAll("\\?.*$", "");
            String name = fileName != null ? fileName : path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            m.put("type", dot >= 0 ? name.substring(dot + 1) : "");
            m.put("url", u);
            m.put("name", name);
            arr[i] = m;
        }
        Control c = getControl(key);
        UploadEvent e = new UploadEvent(c, arr);
        for (Object l : c.getListeners("upload")) ((UploadListener) l).afterUpload(e);
    }

    /** Polls the started progress bars once (onProgress to their listeners); returns whether one still runs. */
    public boolean pollProgress() {
        boolean running = false;
        for (Control c : new ArrayList<>(controls.values())) {
            if (!(c instanceof ProgressBar) || !((ProgressBar) c).isRunning() || closed) continue;
            ProgressEvent e = new ProgressEvent(c);
            for (Object l : c.getListeners("progress")) ((ProgresssListener) l).onProgress(e);
            ((ProgressBar) c).setPercent(e.getProgress(), e.getText());
            running |= ((ProgressBar) c).isRunning() && !closed;
        }
        return running;
    }

    // ---- list ----

    /** Reloads the list rows: the entity's records that pass the list filter, the show parameter's filters and the filter fields. */
    @Override
    public void refresh() {
        if ("report".equals(kind)) {
            query();
            return;
        }
        if (!"list".equals(kind) && embeddedList() == null) return;
        List<QFilter> fs = new ArrayList<>();
        if (listFilter != null) fs.add(listFilter);
        if (param instanceof ListShowParameter) fs.addAll(((ListShowParameter) param).getListFilterParameter().allFilters());
        for (Map.Entry<String, ControlFilter> f : controlFilters.getFilters().entrySet()) {
            List<Object> v = f.getValue().getValue();
            // base data visibility by use org is not modelled: the use-org filter lists every record
            if (v.isEmpty() || "useorg.id".equals(f.getKey())) continue;
            fs.add(v.size() == 1 ? new QFilter(f.getKey(), "=", v.get(0)) : new QFilter(f.getKey(), "in", v));
        }
        Object focusPk = getFocusRowPkId();
        listRows.clear();
        listRows.addAll(Query.heads("list".equals(kind) ? getEntity() : embeddedList(), fs.toArray(new QFilter[0]), "id"));
        listEntryRows.clear();
        String le = meta.getString("listEntry");
        if (le != null) {
            // one list row per entry row of the head, as a list showing entry fields does
            List<DynamicObject> heads = new ArrayList<>(listRows);
            listRows.clear();
            for (DynamicObject h : heads) {
                List<DynamicObject> es = new ArrayList<DynamicObject>(h.getDynamicObjectCollection(le));
                if (es.isEmpty()) es.add(null);
                for (DynamicObject er : es) {
                    listRows.add(h);
                    listEntryRows.add(er);
                }
            }
        }
        listSelection = new int[0];
        listFocus = -1;
        for (int i = 0; focusPk != null && i < listRows.size(); i++) if (focusPk.equals(listRows.get(i).getPkValue())) listFocus = i;
    }

    /** The entity of a list embedded in a bill or dynamic form (control "billlistap": "BillList:entity"), else null. */
    private String embeddedList() {
        JSONObject cs = meta.getJSONObject("controls");
        String spec = cs == null ? null : cs.getString("billlistap");
        return spec != null && spec.startsWith("BillList:") ? spec.substring(9) : null;
    }

    public void setListFilter(QFilter f) { listFilter = f; }

    /** The list keeps its use-org filter's value in the page cache under "useOrg" ("" when it has none). */
    private void cacheUseOrg() {
        ControlFilter f = controlFilters.getFilters().get("useorg.id");
        if (f != null) pageCache.put("useOrg", f.getValue().isEmpty() ? "" : String.valueOf(f.getValue().get(0)));
    }

    public ControlFilters getControlFilters() { return controlFilters; }

    /** Selects list rows (indexes into the shown rows); the first becomes the focus row. */
    public void selectListRows(int[] rows) {
        listSelection = rows.clone();
        listFocus = rows.length > 0 ? rows[0] : -1;
    }

    private ListSelectedRow selectedRow(int i) {
        DynamicObject r = listRows.get(i);
        DynamicObject er = i < listEntryRows.size() ? listEntryRows.get(i) : null;
        return new ListSelectedRow(r.getPkValue(), er == null ? null : er.getPkValue(), r.getString("number") != null ? r.getString("number") : r.getString("billno"), i);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : listSelection) if (i >= 0 && i < listRows.size()) c.add(selectedRow(i));
        return c;
    }

    public Object getFocusRowPkId() {
        return listFocus >= 0 && listFocus < listRows.size() ? listRows.get(listFocus).getPkValue() : null;
    }

    // ---- report ----

    private List<AbstractReportColumn> columnsFromMeta() {
        List<AbstractReportColumn> out = new ArrayList<>();
        JSONArray cols = meta.getJSONArray("columns");
        if (cols == null) return out;
        for (Object o : cols) {
            if (o instanceof JSONObject) {
                JSONObject g = (JSONObject) o;
                ReportColumnGroup grp = new ReportColumnGroup(g.getString("key"));
                JSONArray ch = g.getJSONArray("children");
                if (ch != null) for (Object c : ch) grp.getChildren().add(new ReportColumn(String.valueOf(c)));
                out.add(grp);
            } else {
                out.add(new ReportColumn(String.valueOf(o)));
            }
        }
        return out;
    }

    /** Runs the report: filter values from the model, verifyQuery, beforeQuery, the data plug-in's query, processRowData, afterQuery. Returns whether it ran. */
    public boolean query() {
        FilterInfo fi = new FilterInfo();
        DynamicObject d = model.getDataEntity();
        if (d != null) {
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                // Collection properties (entries) are left out of the filter. Only the head's
                // simple and reference fields reach FilterInfo.
                if (p instanceof DynamicProperty && ((DynamicProperty) p).isCollection()) continue;
                fi.put(p.getName(), d.get(p.getName()));
            }
        }
        queryParam.setFilter(fi);
        queryParam.setMessage(null);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                record("query refused");
                return false;
            }
        }
        fireReport(p -> p.beforeQuery(queryParam));
        reportRows.clear();
        treeNodes.clear();
        reportStep(() -> {
            if (treePlugin != null) treeQuery((AbstractReportTreeDataPlugin) treePlugin);
            if (dataPlugin instanceof AbstractReportListDataPlugin) {
                // beside a tree the first node is focused and the list shows its rows
                listQuery(treePlugin != null && !treeNodes.isEmpty() ? treeNodes.get(0).getId() : null);
            } else if (dataPlugin instanceof AbstractReportTreeDataPlugin) {
                treeQuery((AbstractReportTreeDataPlugin) dataPlugin);
            }
        });
        FormatShowFilterEvent fe = new FormatShowFilterEvent(fi.getValues().toString());
        fireReport(p -> p.formatDisplayFilterField(fe));
        fireReport(p -> p.afterQuery(queryParam));
        if (queryParam.getMessage() != null && !queryParam.getMessage().isEmpty()) showTipNotification(queryParam.getMessage());
        record("query: " + (treeNodes.isEmpty() ? reportRows.size() + " rows" : treeNodes.size() + " nodes"
                + (treePlugin != null ? ", " + reportRows.size() + " rows" : "")));
        return true;
    }

    /** Runs a report plug-in's query step: a runtime exception goes through as it is, any other failure wrapped. */
    private static void reportStep(ReportStep step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("report query failed: " + t, t);
        }
    }

    private interface ReportStep {
        void run() throws Throwable;
    }

    private void treeQuery(AbstractReportTreeDataPlugin tp) throws Throwable {
        tp.setQueryParam(queryParam);
        List<TreeNode> nodes = tp.query(queryParam, null);
        if (nodes != null) treeNodes.addAll(nodes);
    }

    private void listQuery(Object selected) throws Throwable {
        // each request gets a fresh data plug-in, as the host's report service makes one per query
        dataPlugin = instantiate(meta.getString("dataPlugin"));
        AbstractReportListDataPlugin dp = (AbstractReportListDataPlugin) dataPlugin;
        dp.setQueryParam(queryParam);
        DataSet ds = dp.query(queryParam, selected);
        DynamicObjectCollection rows = toRows(ds);
        reportColumns = dp.getColumns(columnsFromMeta());
        fireReport(p -> p.processRowData("reportlistap", rows, queryParam));
        for (DynamicObject r : rows) reportRows.add(new LinkedHashMap<>(r.standinValues()));
    }

    /** A click on a node of a tree report ("treePlugin" beside the list): the list shows that node's rows. */
    public void treeNodeClick(int index) {
        TreeNode n = treeNodes.get(index);
        reportRows.clear();
        reportStep(() -> listQuery(n.getId()));
        record("node " + n.getText() + ": " + reportRows.size() + " rows");
    }

    private DynamicObjectCollection toRows(DataSet ds) {
        // Report rows are built on a new ad-hoc type named after the form. Each DataSet field name
        // becomes a property, so processRowData sees exactly the data plug-in's columns.
        DynamicObjectType t = new DynamicObjectType(formId + "_row");
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        if (ds == null) return out;
        String[] names = ds.getRowMeta().getFieldNames();
        try {
            for (Row r : ds) {
                DynamicObject o = new DynamicObject(t);
                for (String n : names) o.set(n, r.get(n));
                out.add(o);
            }
        } finally {
            try {
                ds.close();
            } catch (Exception ignored) {
                // a closed set has nothing to free
            }
        }
        return out;
    }

    // ---- what was shown ----

    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public List<String> getDownloads() { return downloads; }

    /** A text of the view: form, status, head values, entries with rows, list or report rows, states, confirm and the log. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(formId).append(" [").append(kind).append("] page ").append(getPageId())
                .append(" status ").append(status).append(closed ? " CLOSED" : "").append('\n');
        DynamicObject d = model.getDataEntity();
        if (d != null && !"list".equals(kind)) {
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).isCollection()) continue;
                Object v = d.standinValues().get(p.getName().toLowerCase());
                if (v != null) sb.append("  ").append(p.getName()).append(" = ").append(text(v)).append('\n');
            }
            for (String e : model.entries()) {
                String pe = model.parentOf(e);
                DynamicObjectCollection rows = model.getEntryEntity(e);
                sb.append("  entry ").append(e).append(pe != null && !pe.isEmpty() ? " (in " + pe + " row " + (model.getEntryCurrentRowIndex(pe) + 1) + ")" : "")
                        .append(": ").append(rows.size()).append(" rows, focus ").append(model.getEntryCurrentRowIndex(e) + 1)
                        .append(", selected ").append(java.util.Arrays.toString(plus1(model.getSelectedRows(e)))).append('\n');
                for (int i = 0; i < rows.size(); i++) sb.append("    ").append(i + 1).append(": ").append(rowText(rows.get(i))).append('\n');
            }
        }
        if ("list".equals(kind) || embeddedList() != null) {
            sb.append("  list ").append("list".equals(kind) ? getEntity() : embeddedList()).append(": ").append(listRows.size()).append(" rows, selected ")
                    .append(java.util.Arrays.toString(plus1(listSelection))).append('\n');
            for (int i = 0; i < listRows.size(); i++) {
                DynamicObject er = i < listEntryRows.size() ? listEntryRows.get(i) : null;
                sb.append("    ").append(i + 1).append(": ").append(rowText(listRows.get(i))).append(er == null ? "" : " | " + rowText(er)).append('\n');
            }
            if ("list".equals(kind)) {
                List<String> fs = new ArrayList<>();
                for (Map.Entry<String, ControlFilter> f : controlFilters.getFilters().entrySet()) fs.add(f.getKey() + "=" + f.getValue().getValue());
                sb.append("  filters: ").append(fs).append('\n');
            }
        }
        if ("report".equals(kind)) {
            if (!reportColumns.isEmpty()) sb.append("  columns: ").append(columnText(reportColumns)).append('\n');
            sb.append("  report rows: ").append(reportRows.size()).append('\n');
            List<String> shown = new ArrayList<>();
            columnKeys(reportColumns, shown);
            for (int i = 0; i < reportRows.size(); i++) sb.append("    ").append(i + 1).append(": ").append(mapText(gridValues(reportRows.get(i), shown))).append('\n');
            for (int i = 0; i < treeNodes.size(); i++) sb.append("    node ").append(i + 1).append(": ").append(treeNodes.get(i)).append('\n');
        }
        if (!visible.isEmpty()) sb.append("  visible: ").append(visible).append('\n');
        if (!enabled.isEmpty()) sb.append("  enabled: ").append(enabled).append('\n');
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.form.control.Label && ((kd.bos.form.control.Label) c).getText() != null) {
                sb.append("  label ").append(c.getKey()).append(": ").append(((kd.bos.form.control.Label) c).getText()).append('\n');
            } else if (c instanceof ProgressBar && ((ProgressBar) c).isRunning()) {
                sb.append("  progress ").append(c.getKey()).append(": ").append(((ProgressBar) c).getPercent()).append("% ")
                        .append(((ProgressBar) c).getText()).append('\n');
            } else if (c instanceof Tab && ((Tab) c).getCurrentTab() != null) {
                sb.append("  tab ").append(c.getKey()).append(": ").append(((Tab) c).getCurrentTab()).append('\n');
            }
        }
        if (!param.getCustomParams().isEmpty()) sb.append("  params: ").append(param.getCustomParams()).append('\n');
        if (confirm != null) sb.append("  open confirm: ").append(confirm.message).append(" [").append(confirm.options).append("]\n");
        for (String l : getLog()) sb.append("  > ").append(l).append('\n');
        return sb.toString();
    }

    private static int[] plus1(int[] rows) {
        int[] out = new int[rows.length];
        for (int i = 0; i < rows.length; i++) out[i] = rows[i] + 1;
        return out;
    }

    private static String columnText(List<AbstractReportColumn> cols) {
        List<String> out = new ArrayList<>();
        for (AbstractReportColumn c : cols) {
            out.add(c instanceof ReportColumnGroup ? c.getFieldKey() + "(" + columnText(((ReportColumnGroup) c).getChildren()) + ")" : c.getFieldKey());
        }
        return String.join(", ", out);
    }

    private static void columnKeys(List<AbstractReportColumn> cols, List<String> out) {
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) columnKeys(((ReportColumnGroup) c).getChildren(), out);
            else out.add(c.getFieldKey().toLowerCase());
        }
    }

    /** A report row as its grid shows it: only the columns' values when the form declares columns. */
    private static Map<String, Object> gridValues(Map<String, Object> row, List<String> cols) {
        if (cols.isEmpty()) return row;
        Map<String, Object> m = new LinkedHashMap<>();
        for (String c : cols) m.put(c, row.get(c));
        return m;
    }

    private static String rowText(DynamicObject r) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : r.standinValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection
                    && !(e.getValue() instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) continue;
            m.put(e.getKey(), e.getValue());
        }
        return mapText(m);
    }

    private static String mapText(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getValue() == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append('=').append(text(e.getValue()));
        }
        return sb.toString();
    }

    /** A value as text: a reference as its number (or id), a date as yyyy-MM-dd[ HH:mm:ss], a decimal plainly. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object num = o.get("number");
            return num != null ? String.valueOf(num) : "#" + o.getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> out = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                Object b = o.get("fbasedataid");
                out.add(b != null ? text(b) : "{" + rowText(o) + "}");
            }
            return out.toString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            // Dates at midnight print as "yyyy-MM-dd" only. Example: 2020-03-05 00:00:00 gives
            // "2020-03-05", while 2020-03-05 08:30:00 keeps its time.
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        return String.valueOf(v);
    }
}
