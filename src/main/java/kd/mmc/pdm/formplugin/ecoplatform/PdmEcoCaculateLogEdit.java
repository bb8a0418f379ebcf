/*
 * Extends the MRP calculation-log edit form for the change-estimate calculation log. After each
 * refresh through updateData, a log whose calculatestatus is "A" opens the estimate-result list
 * for this log, but only when the form was opened with the custom parameter forward set to "eco".
 * The view-task button and toolbar item read the saved log id, collect its task ids from
 * T_PDM_ESTIMATELOGTASK on the scm route, and open the batch-task log list filtered to those job
 * ids.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mrp.formplugin.CaculateLogEdit;

public class PdmEcoCaculateLogEdit extends CaculateLogEdit implements ProgresssListener {

    // 按钮标识
    private static final String BARVIEWTASK = "bar_viewtask";
    private static final String BTNVIEWTASK = "btnviewtask";
    /**
     * Route to the scm database; the task-id lookup in itemClick runs against it.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");


    @Override
    public int updateData(IFormView fv) {
        // The parent refresh runs first and its return value is passed back unchanged; the status
        // is read from the model afterwards.
        int i = super.updateData(fv);
        String status = (String) fv.getModel().getValue("calculatestatus");
        // Only the status value "A" opens the result list, keyed by the id of the current data
        // entity.
        if("A".equals(status)){
            showResultForm((Long)getModel().getDataEntity().getLong("id"));
        }
        return i;
    }

    /**
     * Does nothing unless the forward custom parameter equals "eco"; otherwise opens
     * pdm_ecoestimate_result in a new main tab, listing only rows whose ecocallog equals the given
     * id, with istmctracebillop set to yes.
     */
    private void showResultForm(Long id){
        String forward = (String)getView().getFormShowParameter().getCustomParam("forward");
        if("eco".equals(forward)){
            String destFormId = "pdm_ecoestimate_result";
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(destFormId);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("ecocallog", "=", id));

            listShowParameter.setCustomParam("istmctracebillop","yes");
            getView().showForm(listShowParameter);
        }
    }
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the click listener for btnviewtask on top of those the parent registers.
        this.addClickListeners(new String[]{BTNVIEWTASK});
    }

    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (BARVIEWTASK.equals(key)||BTNVIEWTASK.equals(key)) {
            Long logId = (Long) getModel().getValue("id");
            // An unsaved log has no usable id, so the user gets a tip and nothing is queried.
            if(PlatformUtils.isNullLong(logId)){
                getView().showTipNotification(ResManager.loadKDString("运算日志未保存,无法查看", "PdmEcoCaculateLogEdit_01", "mmc-pdm-formplugin"));
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(" select ");
            sb.append(" FTASKID ");
            sb.append(" from T_PDM_ESTIMATELOGTASK  ");
            sb.append(" where FLOGID = ? ");
            // A set, so a task id stored on several rows for the same log is kept once.
            Set<String> taskIdset=new HashSet<>(16);
            // try-with-resources closes the DataSet after reading; the log id is bound to the
            // single ? parameter.
            try (DataSet ds = DB.queryDataSet(PdmEcoCaculateLogEdit.class.getName()+"_gettaskId", scmDBRoute, sb.toString(), new Object[]{logId})
            ){
                for (Row row : ds) {
                    taskIdset.add(row.getString("FTASKID"));
                }
            }
            // With no task rows there is nothing to list, so a tip is shown instead of opening the
            // list.
            if(taskIdset.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("没有找到对应的分布式运算任务,无法查看", "PdmEcoCaculateLogEdit_02", "mmc-pdm-formplugin"));
                return;
            }

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("msplan_batchtask_log");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // A new ListFilterParameter replaces the default one and carries only the jobid in
            // filter.
            ListFilterParameter listFilter = new ListFilterParameter();
            QFilter qFilter = new QFilter("jobid", "in", taskIdset);
            listFilter.setFilter(qFilter);
            listShowParameter.setListFilterParameter(listFilter);
            getView().showForm(listShowParameter);

        }
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    public void click(EventObject evt) {
        super.click(evt);
    }



}
