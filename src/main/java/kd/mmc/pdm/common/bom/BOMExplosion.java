package kd.mmc.pdm.common.bom;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;

/**
 * Validity of one BOM's entries on a date. An entry counts from its valid date to its invalid
 * date, both inclusive; when an ECN changed the entry, the ECN's dates count instead. A missing
 * date leaves that end open.
 */
public class BOMExplosion {

    private final BOMBean bom;

    public BOMExplosion(BOMBean bom) {
        this.bom = bom;
    }

    /**
     * The ids of the entries valid on {@code date}, in entry order. An entry that names the BOM's
     * own material and version would expand into itself, so it stops the search with
     * {@link PDMErrorCode#BOM_SEARCH_DEAD}.
     */
    public Set<Long> filter(Date date) {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (BOMEntryBean entry : bom.getEntries()) {
            if (bom.getMaterialid() != null && bom.getMaterialid().equals(String.valueOf(entry.getMaterialid()))
                    && entry.getMaterialid() != 0L && bom.getBomvison() == entry.getBomvison()) {
                throw new KDBizException(PDMErrorCode.BOM_SEARCH_DEAD, new Object[] {bom.getNumber()});
            }
            Date from = entry.getEcnid() == 0L ? entry.getValiddate() : entry.getEcn_validdate();
            Date to = entry.getEcnid() == 0L ? entry.getInvaliddate() : entry.getEcn_invaliddate();
            if (date == null || ((from == null || !from.after(date)) && (to == null || !to.before(date)))) {
                ids.add(entry.getId());
            }
        }
        return ids;
    }
}
