/*
 * Turns a set of eco BOM entry ids into end-of-estimate records. One query of pdm_ecobom, filtered
 * by entry id, supplies each entry's current fields, and all records are saved together in a
 * single call.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the end of estimates: one pdm_ecoestimate_endrec per eco BOM entry (ecobomentryid,
 * ecobomid, entryrefno, entrygroupno, estimatestatus, endtime, operator).
 */
public final class EcoEstimateStatusUpdateUtils {

    private EcoEstimateStatusUpdateUtils() {
    }

    public static void addEsEndRecord(Set<Long> ecoBomEntryIds) {
        // A null or empty set returns at once, so no query and no save are made.
        if (ecoBomEntryIds == null || ecoBomEntryIds.isEmpty()) {
            return;
        }
        // Every record of one call shares this timestamp and the current user as operator.
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        List<DynamicObject> records = new ArrayList<>(ecoBomEntryIds.size());
        // Only ids that match an existing entry produce a record, so an unknown id is skipped
        // without error.
        for (DynamicObject r : QueryServiceHelper.query("pdm_ecobom", "id ecobomid,entry.id entryid,"
                + "entry.entryrefno entryrefno,entry.entrygroupno entrygroupno,entry.estimatestatus estimatestatus",
                new QFilter[] {new QFilter("entry.id", "in", ecoBomEntryIds)})) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimate_endrec");
            rec.set("ecobomentryid", r.getLong("entryid"));
            rec.set("ecobomid", r.getLong("ecobomid"));
            rec.set("entryrefno", r.getString("entryrefno"));
            rec.set("entrygroupno", r.getString("entrygroupno"));
            rec.set("estimatestatus", r.getString("estimatestatus"));
            rec.set("endtime", now);
            rec.set("operator", user);
            records.add(rec);
        }
        // The save is skipped when no entry matched.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
