/*
 * Backs the estimate result list. It grants view rights and, when opened with istmctracebillop set
 * to yes, removes the common filter columns. Clicking the updateecoresultmsg link loads that row's
 * updateecoresult text and shows it in a modal detail form instead of the default link action.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcoEstimateResultListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(EcoEstimateResultListPlugin.class);


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Marks the form as permitted before the filter container is built.
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        // Only the exact value yes clears the common filter columns; any other or missing value
        // keeps them.
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            commonFilterColumns.clear();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        if (e == null || e.getFieldName() == null) {
            return;
        }
        String fieldName = e.getFieldName();
        if ("updateecoresultmsg".equals(fieldName)) {
            // Cancelling stops the list's default hyperlink handling so only the detail form
            // opens.
            e.setCancel(true);
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
            ListSelectedRow currentRow = event.getCurrentRow();
            Long pkId = (Long) currentRow.getPrimaryKeyValue();
            // Loads only the updateecoresult field of the clicked row's result record, looked up
            // by its primary key.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, "pdm_ecoestimate_result", "updateecoresult");
            String msgString = dy.getString("updateecoresult");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pdm_ecologdetial");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            // The message is passed as a custom parameter named msgString.
            showParameter.setCustomParam("msgString",msgString);
            showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));
            getView().showForm(showParameter);
        }
    }

}
