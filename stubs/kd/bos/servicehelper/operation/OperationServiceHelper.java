// Stand-in for the host platform (kd.bos): runs an operation on objects or ids: save and submit check the form
// metadata's required fields ("mustInput"), then save, submit, unsubmit,
// audit, unaudit (billstatus A/B/C), enable/disable ("1"/"0"), delete; other keys succeed unchanged.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult r = new OperationResult();
        for (DynamicObject o : objs) {
            boolean stored = Store.get().peek(entity, o.getPkValue()) != null;
            // Only the required fields ("mustInput") are checked here, unlike the host platform,
            // whose save and submit also run the validators and operation plug-ins configured for
            // the entity.
            String missing = "save".equals(opKey) || "submit".equals(opKey) ? standin.Meta.missingRequired(entity, o) : null;
            if (missing != null) {
                r.addError(o.getPkValue(), missing);
                continue;
            }
            if ("save".equals(opKey) || "submit".equals(opKey) || !stored && !"delete".equals(opKey)) {
                Store.get().save(o);
            }
            if ("save".equals(opKey)) {
                r.addSuccessPkId(o.getPkValue());
                continue;
            }
            run(opKey, entity, o.getPkValue(), r);
            DynamicObject rec = Store.get().peek(entity, o.getPkValue());
            for (String f : new String[] {"billstatus", "status", "enable", "auditdate"}) {
                if (rec != null && rec.containsProperty(f)) {
                    o.set(f, rec.standinRead(f));
                }
            }
        }
        r.setSuccess(r.getAllErrorOrValidateInfo().isEmpty());
        return r;
    }

    /**
     * The option is read here only for savetobomorder, and each id gets just the status change in
     * run, unlike the host platform, which loads the records and runs the operation configured for
     * the entity.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult r = new OperationResult();
        for (Object pk : pks) {
            run(opKey, entity, pk, r);
        }
        if ("savetobomorder".equals(opKey) && option != null && !r.getSuccessPkIds().isEmpty()) {
            // generating order BOMs is not in this code: the operation reports the ids it ran on
            StringBuilder ids = new StringBuilder();
            for (Object pk : r.getSuccessPkIds()) ids.append(ids.length() == 0 ? "" : ";").append(pk);
            option.setVariableValue("SuccssSize", String.valueOf(r.getSuccessPkIds().size()));
            option.setVariableValue("SuccssIds", ids.toString());
        }
        r.setSuccess(r.getAllErrorOrValidateInfo().isEmpty());
        return r;
    }

    private static void run(String opKey, String entity, Object pk, OperationResult r) {
        if (!java.util.Arrays.asList("submit", "unsubmit", "audit", "unaudit", "enable", "disable", "delete").contains(opKey)) {
            r.addSuccessPkId(pk);
            return;
        }
        DynamicObject rec = Store.get().find(entity, pk);
        if (rec == null) {
            r.addError(pk, "数据不存在: " + entity + " " + pk);
            return;
        }
        String field = rec.containsProperty("billstatus") || !rec.containsProperty("status") ? "billstatus" : "status";
        String status = rec.getString(field);
        String no = rec.getString(rec.containsProperty("billno") ? "billno" : "number");
        String from = null;
        String to = null;
        switch (opKey) {
            case "submit": from = "A"; to = "B"; break;
            case "unsubmit": from = "B"; to = "A"; break;
            case "audit": from = "B"; to = "C"; break;
            case "unaudit": from = "C"; to = "A"; break;
            case "enable": rec.set("enable", "1"); break;
            case "disable": rec.set("enable", "0"); break;
            case "delete":
                if (status != null && !"A".equals(status)) {
                    r.addError(pk, "单据状态不是暂存，不能删除: " + no);
                    return;
                }
                Store.get().remove(entity, pk);
                r.addSuccessPkId(pk);
                return;
            default:
        }
        if (to != null) {
            if (!from.equals(status == null || status.isEmpty() ? "A" : status)) {
                r.addError(pk, "单据状态不允许" + opKey + ": " + no + " (" + status + ")");
                return;
            }
            rec.set(field, to);
            if ("audit".equals(opKey) && rec.containsProperty("auditdate")) {
                rec.set("auditdate", new java.util.Date());
            }
        }
        Store.get().put(rec);
        r.addSuccessPkId(pk);
    }
}
