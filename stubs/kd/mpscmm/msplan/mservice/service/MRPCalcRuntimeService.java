// Stand-in for the maker's planning module (msplan calculation runtime, service "IMRPCalcRuntimeService"):
// records a run in its log and its task, and marks it finished after a while (setting calc.millis, default 1500);
// the calculation makes no results of its own.
package kd.mpscmm.msplan.mservice.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.Settings;
import standin.Store;

public class MRPCalcRuntimeService {
    /** Creates the run's log record (numbered by the code rule of the log entity) and returns its id. */
    public Long initRuntime(String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("id", Store.get().nextId());
        log.set("number", CodeRuleServiceHelper.getNumber(logEntity, log, null));
        SaveServiceHelper.save(new DynamicObject[] {log});
        return (Long) log.getPkValue();
    }

    /**
     * Starts the run of log ctxId: status "D" (calculating), one task linked to the log (T_PDM_ESTIMATELOGTASK)
     * with its batch task log (msplan_batchtask_log); after calc.millis the run gets status "A" (finished) and
     * an end date. The run's event is the log itself: its id is returned.
     */
    public Long startCalc(Long ctxId, Object runParam, Long orgId, String orgName, String formId, String title,
                          String logEntity) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        log.set("calculatestatus", "D");
        SaveServiceHelper.update(log);
        String taskId = String.valueOf(Store.get().nextId());
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("pdm_estimatelogtask");
        link.set("logid", ctxId);
        link.set("taskid", taskId);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("msplan_batchtask_log");
        task.set("jobid", taskId);
        task.set("name", title + " " + orgName);
        task.set("status", "D");
        SaveServiceHelper.save(new DynamicObject[] {link, task});
        long millis = Settings.getLong("calc.millis", 1500L);
        ThreadPools.executeOnce("MRPCalcRuntimeService", () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            finish(logEntity, ctxId, task.getPkValue());
        });
        return ctxId;
    }

    private static void finish(String logEntity, Long logId, Object taskPk) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, logEntity);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskPk, "msplan_batchtask_log");
        if (log == null || task == null) {
            return; // the store was cleared meanwhile
        }
        log.set("calculatestatus", "A");
        log.set("enddate", new Date());
        task.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[] {log, task});
    }
}
