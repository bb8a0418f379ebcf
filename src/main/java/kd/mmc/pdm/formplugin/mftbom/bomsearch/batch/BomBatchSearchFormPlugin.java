/*
 * Sets up the batch BOM search report form: it fills the org filter with a default, limits the org
 * picker to permitted orgs, and receives Excel import data from a child dialog. Before the
 * report's first query, initDefaultQueryParam reads the current org and user from RequestContext
 * and initOrg writes the org field. registerListener must attach this plugin to the org control,
 * or beforeF7Select never runs. When a child form closes with action id "pdm_bomexcelimport",
 * closedCallBack reads the "excelimportdata" string from the returned map and passes it to
 * addToEntry.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ORGAndPermissionUtils;
import kd.mpscmm.msplan.formplugin.reportext.ReportExtBasePlugin;

public class BomBatchSearchFormPlugin extends ReportExtBasePlugin implements BeforeF7SelectListener, IDataModelChangeListener {

    private static Log log = LogFactory.getLog(BomBatchSearchFormPlugin.class);

    /**
     * Returns a new empty set on each call, so setSortAndFilter marks no column unless this method
     * returns names.
     */
    public Set<String> sortAndFilterFieldSet() {
        return new HashSet<>(16);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // The base defaults are set first, then the org field is filled from the request's current
        // org and user.
        super.initDefaultQueryParam(queryParam);
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();
        long userId = rc.getCurrUserId();
        initOrg(orgId, userId);
    }

    public void initOrg(Long orgId, Long userId) {
        IReportView view = this.getView();
        IDataModel model = view.getModel();
        // equals compares by value; the primitive org id from initDefaultQueryParam is boxed here.
        // An id of 0 means no current org, so the field is set to 0 with no permission lookup.
        if (orgId.equals(0L)) {
            model.setValue("org", 0L);
        } else {
            String entityNum = model.getDataEntityType().getName();
            String appId = model.getDataEntityType().getAppId();
            // Passes the model's entity name and app id to the permission helper, which resolves
            // the org stored in the field; the two string arguments are passed through unchanged.
            Long orgByUserOrg = ORGAndPermissionUtils.getOrgByUserOrg(userId, orgId, entityNum, appId, "47150e89000000ac", "04");
            model.setValue("org", orgByUserOrg);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, beforeF7Select is never called for the org picker.
        BasedataEdit orgText = this.getView().getControl("org");
        orgText.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty srcDEP = e.getProperty();
        String srcDEPName = (srcDEP == null) ? null : srcDEP.getName();
        FormShowParameter fsp = e.getFormShowParameter();
        // If there is no show parameter, no list show parameter or no list filter parameter, the
        // picker opens without an added filter.
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
        if (lsp == null) {
            return;
        }
        if (lfp == null) {
            return;
        }
        List<QFilter> qFilterList = new ArrayList<QFilter>();

        if ("org".equals(srcDEPName)) {
            RequestContext requestContext = RequestContext.get();
            //当前用户信息
            long userID = Long.parseLong(requestContext.getUserId());
            String formId = this.getView().getFormShowParameter().getFormId();
            // The permission query uses the app id looked up by the number "pdm", this report's
            // form id and the same permission item string that initOrg uses.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
            // A user with permission on all orgs gets no filter, so qFilterList stays empty and
            // the picker is left as it is. Otherwise, for example, permitted orgs 100 and 200 give
            // the filter id in (100, 200).
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
                qFilterList.add(new QFilter("id", "in", orgIds));
            }
        }

        // The filter is only written back to the event when one was built, so the picker shows the
        // restricted list.
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }

    }

    public String getQueryMaterialHeadName() {
        return ResManager.loadKDString("\u7269\u6599\u7f16\u7801", "BomBatchForwardSearchFormPlugin_08", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("\u9009\u9879\u7c7b.\u7f16\u7801", "BomBatchBackSearchFormPlugin_06", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("\u7248\u672c\u53f7.\u7f16\u7801", "BomBatchForwardSearchFormPlugin_10", "mmc-pdm-formplugin", new Object[0]);
    }


    public String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("\u66ff\u4ee3\u53f7", "BomBatchForwardSearchFormPlugin_11", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryQtyHeadName() {
        return ResManager.loadKDString("\u9700\u6c42\u6570\u91cf", "BomBatchForwardSearchFormPlugin_12", "mmc-pdm-formplugin", new Object[0]);
    }

    public String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("\u914d\u7f6e\u53f7", "BomBatchForwardSearchFormPlugin_09", "mmc-pdm-formplugin", new Object[0]);
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        Set<String> sortFilterSet = sortAndFilterFieldSet();
        // Turns on both sorting and filtering for each column whose name is in
        // sortAndFilterFieldSet, and leaves every other column unchanged.
        for (SortAndFilterEvent sort : allColumns) {
            if (sortFilterSet.contains(sort.getColumnName())) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }

    public String getExcelName(Date searchDate, DynamicObject org) {
        // The name is the timestamp in the pattern below, followed by "_" and the org's name field
        // when an org is given. A null org gives the timestamp alone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String name = sdf.format(searchDate);

        if (org != null) {
            name = name + "_" + org.getString("name");
        }
        return name;
    }

    public void addToEntry(String excelData) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // super runs before the null check, so the base class always sees the event.
        if (e == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case "pdm_bomexcelimport": {
                Object returnData = e.getReturnData();
                if (returnData == null) {
                    return;
                }
                // The return data is cast to a map without a check. "excelimportdata" is the same
                // key that the import dialog puts into the map it returns to its parent.
                Map<String, Object> result = (Map<String, Object>) returnData;
                String excelData = (String) result.get("excelimportdata");
                this.addToEntry(excelData);
                break;
            }
            default:
                break;
        }
    }


}
