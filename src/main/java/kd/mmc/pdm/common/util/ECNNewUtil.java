package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Follow-up of changed manufacturing BOMs.
 */
public class ECNNewUtil {

    /** The cost BOM: one record per manufacturing BOM (field bomid) holding a copy of its component rows (entry). */
    public static final String COST_BOM = "pdm_costbom";

    private static final Log logger = LogFactory.getLog(ECNNewUtil.class);

    private ECNNewUtil() {
    }

    /**
     * Brings the cost BOMs of the given saved BOMs up to date: each cost BOM whose bomid is one of
     * bomIds gets the current component rows of its BOM (all plain fields; sub-entries and
     * multilingual texts are not copied) and is saved. BOMs without a cost BOM are left alone, so
     * nothing is done when no cost BOM exists. Returns the number of cost BOMs saved.
     */
    public static int syncCostBom(List<Object> bomIds, String billNos, List<DynamicObject> boms) {
        if (bomIds == null || bomIds.isEmpty() || boms == null || boms.isEmpty()) {
            return 0;
        }
        QFilter[] filters = new QFilter[]{new QFilter("bomid", "in", bomIds)};
        if (!QueryServiceHelper.exists(COST_BOM, filters)) {
            logger.info(String.format("BOM（%s）没有成本BOM，无需同步。", billNos));
            return 0;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(COST_BOM, "id,bomid", filters)) {
            DynamicObject bom = null;
            for (DynamicObject candidate : boms) {
                if (String.valueOf(candidate.getPkValue()).equals(String.valueOf(row.get("bomid")))) {
                    bom = candidate;
                }
            }
            DynamicObject costBom = bom == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), COST_BOM);
            if (costBom == null) {
                continue;
            }
            DynamicObjectCollection source = bom.getDynamicObjectCollection("entry");
            DynamicObjectCollection target = costBom.getDynamicObjectCollection("entry");
            target.clear();
            for (DynamicObject bomEntry : source) {
                DynamicObject costEntry = target.addNew();
                for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
                    Object value = bomEntry.get(prop.getName());
                    if (!"id".equals(prop.getName()) && !(value instanceof DynamicObjectCollection)) {
                        costEntry.set(prop.getName(), value);
                    }
                }
            }
            changed.add(costBom);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        logger.info(String.format("BOM（%s）同步成本BOM %s 条。", billNos, changed.size()));
        return changed.size();
    }
}
