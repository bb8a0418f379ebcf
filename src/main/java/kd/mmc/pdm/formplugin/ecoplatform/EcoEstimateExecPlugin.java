/*
 * Drives an engineering-change estimate run from a form. It defaults the scheduling org and
 * scheme, and shows the input field that matches the chosen range type. On the exec operation it
 * validates input, locks the scheme with a mutex, and has the remote runtime service create a
 * calculation log, which it fills in. It then records the range of bills or reference numbers,
 * starts the calculation and opens the log form. A pool thread polls the run's status and releases
 * the mutex when it ends. Bill numbers can be picked from a modal list, and the close callback
 * writes them back joined by semicolons.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class EcoEstimateExecPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(EcoEstimateExecPlugin.class);
    private static final String SCHEDULING_ORG = "scheduling_org";
    private static final String PDM_ECOESTIMATE_EXEC = "pdm_ecoestimate_exec";
    private static final String CACULATE_LOG = "mrp_caculate_log";
    private static final String PLANGRAMENTITY = "pdm_planprogram_eco";
    private String algoCacheId = null;
    /**
     * Set by addDataMutex and read by release, including from the background polling thread, so
     * the lock and the unlock use the same scheme key.
     */
    private String schedulingSchemeId = null;


    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Both controls route to click, but click only acts on the billnos key.
        Button runitem = this.getControl("btncalc");
        runitem.addClickListener(this);
        this.addClickListeners(new String[]{"billnos"});
    }

    /**
     * 获取规划视图中作为控制单元的组织ID
     *
     * @return
     */
    public static Set<Long> getOrgIdsByPlanView() {
        Set<Long> idSet = new HashSet();
        // Keeps only org-structure rows of one fixed view that are control units; each row adds
        // its org id, and repeated ids collapse in the set.
        QFilter viewfilter = new QFilter("view", "=", 914427355726916608L);
        QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        String selectProperties = "org,isctrlunit";
        DataSet dataSet = QueryServiceHelper.queryDataSet("PlanViewOrgHelper", "bos_org_structure", selectProperties, new QFilter[]{viewfilter, ctrlfilter}, (String) null);
        // Keeps the first failure so that a failure while closing is attached as suppressed
        // instead of replacing it; the data set is closed on both the normal and the failing path.
        Throwable e = null;
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("org");
                idSet.add(id);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return idSet;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject org = (DynamicObject) getModel().getValue(SCHEDULING_ORG);
        DynamicObject program = (DynamicObject) getModel().getValue("scheduling_scheme");
        // A default scheme is looked up only when an org is set and no scheme is chosen yet, so a
        // scheme already on the form is kept.
        if (org != null && program == null) {
            // Candidate schemes must have status C, be enabled, and be visible to the org under
            // the base-data sharing filter.
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter(PLANGRAMENTITY, org.getLong("id")));
            Map<Object, DynamicObject> masp = BusinessDataServiceHelper.loadFromCache(PLANGRAMENTITY, new QFilter[]{qFilter});
            if (masp != null && !masp.isEmpty()) {
                Iterator<Map.Entry<Object, DynamicObject>> it = masp.entrySet().iterator();
                // Takes whichever entry the map iterator yields first; with several matching
                // schemes, the choice follows map order.
                program = it.next().getValue();
                if (program != null) {
                    getModel().setValue("scheduling_scheme", program);
                    getView().updateView("scheduling_scheme");
                }
            }
        }

        // Runs on every bind so field visibility matches the stored range type; a null range type
        // is treated as A.
        String rangetype = getRangeTpe();
        setRangeTypeVisiable(rangetype);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long userId = RequestContext.get().getCurrUserId();
        // Collects the orgs where the user holds the given permission item for this form in the
        // mrp app.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, BizAppServiceHelp.getAppIdByAppNumber("mrp"), PDM_ECOESTIMATE_EXEC, "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        Set<Long> planViewOrgIds = getOrgIdsByPlanView();
        long orgid = RequestContext.get().getOrgId();
        // With specific permitted orgs, setOrgByPermission picks the default. Otherwise the
        // current org is used only with all-org permission and membership in the plan view; if
        // neither holds, the org stays empty.
        if (!orgIds.isEmpty()) {
            setOrgByPermission(orgid, orgIds, planViewOrgIds);
        } else if (result.hasAllOrgPerm() && planViewOrgIds.contains(orgid)) {
            // 有所有组织权限，并且当前组织在规划视图中
            getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        }
    }

    /**
     * 根据规划视图控制范围，得到组织默认值
     */
    public void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> planViewOrgIds) {
        // Keeps the current org only when it is both permitted and a plan-view control unit;
        // otherwise it falls back to the first permitted org, whether or not that org is in the
        // plan view. Callers must pass a non-empty orgIds list because of get(0).
        if (orgIds.contains(orgid) && planViewOrgIds.contains(orgid)) {
            getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        } else {
            getModel().setValue(SCHEDULING_ORG, orgIds.get(0));
        }
    }

    /**
     * 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        if ("scheduling_org".equals(key)) {
            // Any org change clears the scheme; afterBindData fills a default again only when data
            // is next bound.
            getModel().setValue("scheduling_scheme", (Object) null);
        }
        if ("rangetype".equals(key)) {

            // Reads only the first change entry's new value to decide which range fields to show.
            ChangeData cd = e.getChangeSet()[0];
            Object obj = cd.getNewValue();
            setRangeTypeVisiable(obj.toString());
        }
    }

    public void setRangeTypeVisiable(String value) {
        // A hides both billnos and refnos, B shows billnos only and C shows refnos only; any other
        // value leaves visibility unchanged.
        if ("A".equals(value)) {
            this.getView().setVisible(false, new String[]{"refnos", "billnos"});
        } else if ("B".equals(value)) {
            this.getView().setVisible(false, new String[]{"refnos"});
            this.getView().setVisible(true, new String[]{"billnos"});
        } else if ("C".equals(value)) {
            this.getView().setVisible(false, new String[]{"billnos"});
            this.getView().setVisible(true, new String[]{"refnos"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        // Only the exec operation is handled; a failed validation has already cancelled the event,
        // so no loading mask is shown.
        if ("exec".equals(key)) {
            if (!validate(e)) {
                return;
            }
            // The loading mask covers only the preparation step and is hidden in finally even if
            // preparation throws.
            getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等。", "EcoEstimateExecPlugin02", "mmc-pdm-formplugin")));
            try {
                beforeCalculate(e);
            } finally {
                getView().hideLoading();
            }
        }
    }

    private String getRangeTpe() {
        // Falls back to A when no range type is set, so validate and addRangeData treat an empty
        // field as the whole-range case.
        return getModel().getValue("rangetype") == null ? "A" : getModel().getValue("rangetype").toString();
    }

    private String getEcoBills() {
        // Returns an empty string instead of null so callers can test emptiness and split without
        // null checks.
        return getModel().getValue("billnos") == null ? "" : getModel().getValue("billnos").toString();
    }

    private String getRefnos() {
        return getModel().getValue("refnos") == null ? "" : getModel().getValue("refnos").toString();
    }

    /**
     * Cancels the operation and shows a tip when the range type is empty, or when type B or C has
     * no input; type A needs no range values. An unknown type falls through with empty objects and
     * is rejected with the reference-number message.
     */
    private boolean validate(BeforeDoOperationEventArgs e) {
        String rangetype = getRangeTpe();
        String msg = "";
        if ("".equals(rangetype)) {
            msg = ResManager.loadKDString("请先选择运算类型", "EcoEstimateExecPlugin04", "mmc-pdm-formplugin");
            this.getView().showTipNotification(msg);
            e.setCancel(true);
            return false;
        }
        if ("A".equals(rangetype)) {
            return true;
        }
        String objects = "";
        if ("B".equals(rangetype)) {
            objects = getEcoBills();
        } else if ("C".equals(rangetype)) {
            objects = getRefnos();
        }
        if (StringUtils.isEmpty(objects)) {
            if ("B".equals(rangetype)) {
                msg = ResManager.loadKDString("按变更单运算时，请先录入变更单号数据.", "EcoEstimateExecPlugin05", "mmc-pdm-formplugin");
            } else {
                msg = ResManager.loadKDString("按关联实施号运算时，请先录入关联实施号数据.", "EcoEstimateExecPlugin06", "mmc-pdm-formplugin");
            }
            this.getView().showTipNotification(msg);
            e.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Returns quietly when the mutex is refused. Otherwise initRuntime returns a log id that feeds
     * both writeLog and startCalc. On an exception the mutex is released before rethrowing; on
     * success it stays held until doRelease runs.
     */
    private void beforeCalculate(BeforeDoOperationEventArgs e) {
        if (!addDataMutex()) {
            return;
        }
        try {
            Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm",
                    "msplan",
                    "IMRPCalcRuntimeService",
                    "initRuntime",
                    new Object[]{CACULATE_LOG});
            writeLog(logid);
            execSchedulingScheme(logid);
        } catch (Exception exception) {
            release();
            throw exception;
        }
    }

    /**
     * Stores the scheme id in the field before locking, so release later unlocks the same key; if
     * another run holds the lock, an error is shown and false is returned.
     */
    private boolean addDataMutex() {
        StringBuilder errMsg = new StringBuilder();
        DynamicObject schedulingScheme = (DynamicObject) getModel().getValue("scheduling_scheme");
        schedulingSchemeId = schedulingScheme.getPkValue().toString();
        if (!MutexHelper.require(PLANGRAMENTITY, String.valueOf(schedulingSchemeId), "releasemutex", true, errMsg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "EcoEstimateExecPlugin01", "mmc-pdm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 触发排程方案
     *
     * @param ctxId 日志ID
     */
    private void execSchedulingScheme(long ctxId) {
        DynamicObject org = (DynamicObject) getModel().getValue(SCHEDULING_ORG);
        String title = ResManager.loadKDString("工程变更评估", "EcoEstimateExecPlugin03", "mmc-pdm-formplugin");
        // startCalc receives the log id, the org id and name, this form's id and the title, and
        // returns the id that showLogForm opens and polls.
        Long evntid = (Long) DispatchServiceHelper.invokeBizService("mpscmm",
                "msplan",
                "IMRPCalcRuntimeService",
                "startCalc",
                new Object[]{ctxId,
                        null,
                        org.getLong("id"),
                        org.getString("name"),
                        this.getView().getFormShowParameter().getFormId(),
                        title, CACULATE_LOG});
        showLogForm(evntid);
    }


    /**
     * Fills the log record created by initRuntime with org, scheme, plan date, creator, start time
     * and run type ECO, then saves it. The algo cache id is stored under the log id first, and the
     * range entries are written after the save.
     */
    private DynamicObject writeLog(Long ctxId) {
        putAlgoCacheId(ctxId);
        String title = ResManager.loadKDString("工程变更评估", "EcoEstimateExecPlugin03", "mmc-pdm-formplugin");
        DynamicObject schedulingScheme = (DynamicObject) getModel().getValue("scheduling_scheme");
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, CACULATE_LOG);
        DynamicObject org = (DynamicObject) getModel().getValue(SCHEDULING_ORG);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", PLANGRAMENTITY);
        caculateLog.set("plandate", getModel().getValue("plandate"));
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("runtype", "ECO");
        SaveServiceHelper.update(caculateLog);
        // Runs after the save so the range record can copy the log's number and id.
        addRangeData(caculateLog);
        return caculateLog;
    }

    /**
     * Builds one range record per run: for B each non-empty bill number becomes an entry, and for
     * C each reference number is parsed as a long. Full-width semicolons are normalised first, so
     * "E01；E02;;E03" yields entries E01, E02 and E03. A reference number that is not a plain
     * integer throws NumberFormatException.
     */
    private void addRangeData(DynamicObject caculateLog) {
        String rangetype = getRangeTpe();
        // Blank and A types carry no range, so no record is written.
        if ("".equals(rangetype) || "A".equals(rangetype)) {
            return;
        }
        String ecobills = "";
        String refnos = "";
        String[] ecobillArray = null;
        String[] refnoArray = null;
        DynamicObject runrange = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimate_runrange");
        runrange.set("billno", caculateLog.getString("number"));
        runrange.set("runlogid", caculateLog.getLong("id"));
        runrange.set("exectype", rangetype);
        DynamicObjectCollection entrycoll = runrange.getDynamicObjectCollection("entryentity");
        if ("B".equals(rangetype)) {
            ecobills = getEcoBills();
            ecobills = ecobills.replace("；", ";");
            ecobillArray = ecobills.split(";");
            for (int i = 0; i < ecobillArray.length; i++) {
                String ecoBill = ecobillArray[i];
                if (!StringUtils.isEmpty(ecoBill)) {
                    DynamicObject entry = entrycoll.addNew();
                    entry.set("ecobillno", ecoBill);
                }
            }
        } else if ("C".equals(rangetype)) {
            refnos = getRefnos();
            refnos = refnos.replace("；", ";");
            refnoArray = refnos.split(";");
            for (int i = 0; i < refnoArray.length; i++) {
                String refno = refnoArray[i];
                if (!StringUtils.isEmpty(refno)) {
                    DynamicObject entry = entrycoll.addNew();
                    entry.set("refno", Long.parseLong(refno));
                }
            }
        }
        SaveServiceHelper.update(runrange);
    }

    /**
     * Copies the caller's algoCacheId custom parameter into the shared cache under the log id;
     * nothing is written when the parameter is absent or empty.
     */
    private void putAlgoCacheId(Long ctxId) {
        FormShowParameter param = this.getView().getFormShowParameter();
        String algoCacheId = (String) param.getCustomParam("algoCacheId");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(algoCacheId)) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACULATE_LOG);
            cache.put(ctxId.toString(), "algoCacheId", algoCacheId);
        }
    }

    /**
     * Returns the cached data set for the field's algoCacheId, or null when the id is empty or the
     * lookup throws; errors are only logged.
     */
    private CachedDataSet testAlgoCache() {
        CachedDataSet cachedDataSet = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(algoCacheId)) {
            try {
                cachedDataSet = Algo.getCacheDataSet(algoCacheId);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return cachedDataSet;
    }

    /**
     * Closes this form and opens the log bill for the returned id in a new main tab. It then
     * passes the mutex release to a pool thread so the UI does not wait for the run.
     */
    private void showLogForm(Long id) {
        this.getView().close();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pdm_ecocal_log");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("forward", "eco");
        formShowParameter.setCaption(this.getView().getFormShowParameter().getFormName());
        this.getView().showForm(formShowParameter);
        ThreadPools.executeOnce("EcoEstimateExecPlugin", () -> {
            doRelease(id);
        });
    }

    /**
     * Polls every three seconds while the status is D and stops after 10001 polls (about 8 hours
     * 20 minutes). It then releases the mutex whether the run finished or polling timed out. An
     * empty status from a missing record also ends the loop.
     */
    private void doRelease(Long id) {
        String status = getCalcStatus(id);
        int i = 0;
        while ("D".equals(status)) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
            status = getCalcStatus(id);
            if (i > 10000) {
                break;
            }
        }
        release();
    }

    private void release() {
        // Uses the scheme id recorded by addDataMutex, so it must run after that method on the
        // same plugin instance.
        MutexHelper.release(PLANGRAMENTITY, "releasemutex", String.valueOf(schedulingSchemeId));
    }


    /**
     * Returns the record's calculatestatus, or an empty string when no row matches.
     */
    private String getCalcStatus(Long id) {
        String status = "";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mrp_caculate_log", "calculatestatus", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("calculatestatus");
        }
        return status;
    }

    @Override
    public void click(EventObject event) {
        super.click(event);

        // Ignores events without a view or without a control key, so only keyed controls reach the
        // branch below.
        if (event == null) {
            return;
        }
        Object srcObj = event.getSource();
        Control srcC = (srcObj instanceof Control) ? ((Control) srcObj) : null;
        String srcKey = (srcC == null) ? null : (srcC.getKey());
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        if (StringUtils.isBlank(srcKey)) {
            return;
        }
        if ("billnos".equalsIgnoreCase(srcKey)) {
            // Opens the ecobill picker as a modal multi-select list; the callback carries srcKey
            // so closedCallBack can tell which picker closed.
            ListShowParameter formShowParameterecobill = ShowFormHelper.createShowListForm("pdm_ecobill_f7", false, 2);
            OpenStyle openStyle = formShowParameterecobill.getOpenStyle();

            formShowParameterecobill.setMultiSelect(true);

            openStyle.setShowType(ShowType.Modal);

            ListShowParameter listShowPrams = (formShowParameterecobill instanceof ListShowParameter) ? formShowParameterecobill : null;

            if (listShowPrams == null) {
                return;
            }
            listShowPrams.getListFilterParameter();

            formShowParameterecobill.setCloseCallBack(new CloseCallBack(this, srcKey));
            fv.showForm(formShowParameterecobill);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        if (event == null) {
            return;
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        String actID = event.getActionId();
        // For the billnos callback, joins the selected rows' bill numbers with semicolons, so rows
        // E01 and E02 give "E01;E02", the format addRangeData splits. An empty or missing
        // selection leaves the field unchanged.
        if ("billnos".equalsIgnoreCase(actID)) {
            Object retDataObj = event.getReturnData();
            if (StringUtils.isEmpty(actID) || retDataObj == null) {
                return;
            }

            ListSelectedRowCollection retLMap = (retDataObj instanceof ListSelectedRowCollection) ? ((ListSelectedRowCollection) retDataObj) : null;

            if (retLMap == null || retLMap.isEmpty()) {
                return;
            }
            StringBuilder billnos = new StringBuilder();
            for (int i = 0; i < retLMap.size(); i++) {
                ListSelectedRow arow = retLMap.get(i);
                billnos.append(arow.getNumber());
                // The separator goes between entries only, so there is no trailing semicolon.
                if (i < retLMap.size() - 1) {
                    billnos.append(";");
                }
            }
            dm.setValue("billnos", billnos);
        }
    }
}
