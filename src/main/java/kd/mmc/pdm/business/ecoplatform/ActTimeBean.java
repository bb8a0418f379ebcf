package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

/**
 * One platform row whose act time is to be checked: the act time, the valid and invalid date of
 * the changed BOM row as the eco row holds them, the BOM row before the change, the ECO bill and
 * the entry mode. The constructor also takes the BOM row after the change, the bill number, the
 * bill status and the material (or feature type), which the check does not read.
 */
public class ActTimeBean {
    private final Date actTime;
    private final Date entryValidDate;
    private final Date entryInValidDate;
    private final Long mftBomEntryId;
    private final Long ecoBillId;
    private final String entrymode;

    public ActTimeBean(Date actTime, Date entryValidDate, Date entryInValidDate, Long mftBomEntryId,
            Long mftBomEntryAfterId, Long ecoBillId, String ecoBillNumber, String entrymode, String billStatus,
            Long materialId) {
        this.actTime = actTime;
        this.entryValidDate = entryValidDate;
        this.entryInValidDate = entryInValidDate;
        this.mftBomEntryId = mftBomEntryId;
        this.ecoBillId = ecoBillId;
        this.entrymode = entrymode;
    }

    public Date getActTime() { return actTime; }
    public Date getEntryValidDate() { return entryValidDate; }
    public Date getEntryInValidDate() { return entryInValidDate; }
    public Long getMftBomEntryId() { return mftBomEntryId; }
    public Long getEcoBillId() { return ecoBillId; }
    public String getEntrymode() { return entrymode; }
}
