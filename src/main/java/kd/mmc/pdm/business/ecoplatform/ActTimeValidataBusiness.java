package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * Checks the act time of a platform row against the BOM row it changes:
 * <ul>
 * <li>modes B and E: the changed BOM row must exist and the act time must lie in its validity,
 * from the valid date (inclusive) to the invalid date (exclusive);</li>
 * <li>modes A and C: the act time must be before the row's invalid date;</li>
 * <li>modes B and E: no other ECO may end the same BOM row at the same act time.</li>
 * </ul>
 */
public class ActTimeValidataBusiness {

    private static final ActTimeValidataBusiness INSTANCE = new ActTimeValidataBusiness();

    public static ActTimeValidataBusiness getInstance() {
        return INSTANCE;
    }

    /** "" when valid, else the message. */
    public String checkValidData(ActTimeBean bean) {
        if (bean == null || bean.getActTime() == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date act = bean.getActTime();
        String mode = bean.getEntrymode();
        Date valid = bean.getEntryValidDate();
        Date invalid = bean.getEntryInValidDate();
        boolean changesRow = "B".equals(mode) || "E".equals(mode);
        if (changesRow) {
            Long rowId = bean.getMftBomEntryId();
            if (rowId != null && rowId != 0L) {
                Set<Long> ids = new HashSet<>(2);
                ids.add(rowId);
                Map<Long, DynamicObject> rows = EcoUtils.getMftBomEntryData(ids);
                if (!rows.containsKey(rowId)) {
                    return String.format(ResManager.loadKDString("物料清单分录[%s]不存在。", "ActTimeValidataBusiness_0",
                            "mmc-pdm-business"), rowId);
                }
                if (valid == null) {
                    valid = rows.get(rowId).getDate("entryvaliddate");
                }
            }
            if (valid != null && act.before(valid)) {
                return String.format(ResManager.loadKDString("实施时间[%1$s]早于物料清单分录的生效时间[%2$s]。",
                        "ActTimeValidataBusiness_1", "mmc-pdm-business"), sdf.format(act), sdf.format(valid));
            }
        }
        if (invalid != null && !act.before(invalid)) {
            return String.format(ResManager.loadKDString("实施时间[%1$s]不早于物料清单分录的失效时间[%2$s]。",
                    "ActTimeValidataBusiness_2", "mmc-pdm-business"), sdf.format(act), sdf.format(invalid));
        }
        if (changesRow && bean.getMftBomEntryId() != null && bean.getMftBomEntryId() != 0L) {
            String other = otherEcoAtSameTime(bean);
            if (other != null) {
                return String.format(ResManager.loadKDString("物料清单分录已被工程变更单[%1$s]在同一实施时间[%2$s]变更。",
                        "ActTimeValidataBusiness_3", "mmc-pdm-business"), other, sdf.format(act));
            }
        }
        return "";
    }

    /** Billno of another ECO ending the same BOM row at the same act time, or null. */
    private String otherEcoAtSameTime(ActTimeBean bean) {
        Set<Long> boms = new HashSet<>(4);
        for (DynamicObject r : EcoUtils.queryEntries(new QFilter("entry.entrybomentryid", "=", bean.getMftBomEntryId()))) {
            String m = r.getString("entrymode");
            if (("B".equals(m) || "E".equals(m)) && bean.getActTime().equals(r.getDate("acttime"))) {
                boms.add(r.getLong("ecobomid"));
            }
        }
        for (DynamicObject p : EcoUtils.getPEntryByEcoBom(boms).values()) {
            if (bean.getEcoBillId() == null || p.getLong("id") != bean.getEcoBillId().longValue()) {
                return p.getString("billno");
            }
        }
        return null;
    }
}
