package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;

/**
 * One platform row whose act time is to be checked: the act time, the valid and invalid date of
 * the changed BOM row as the eco row holds them, the BOM rows (before and, for mode B, after), the
 * ECO bill, the entry mode, the bill status and the material (or feature type).
 */
public class ActTimeBean {
    private final Date actTime;
    private final Date entryValidDate;
    private final Date entryInValidDate;
    private final Long mftBomEntryId;
    private final Long mftBomEntryAfterId;
    private final Long ecoBillId;
    private final String ecoBillNumber;
    private final String entrymode;
    private final String billStatus;
    private final Long materialId;

    public ActTimeBean(Date actTime, Date entryValidDate, Date entryInValidDate, Long mftBomEntryId,
            Long mftBomEntryAfterId, Long ecoBillId, String ecoBillNumber, String entrymode, String billStatus,
            Long materialId) {
        this.actTime = actTime;
        this.entryValidDate = entryValidDate;
        this.entryInValidDate = entryInValidDate;
        this.mftBomEntryId = mftBomEntryId;
        this.mftBomEntryAfterId = mftBomEntryAfterId;
        this.ecoBillId = ecoBillId;
        this.ecoBillNumber = ecoBillNumber;
        this.entrymode = entrymode;
        this.billStatus = billStatus;
        this.materialId = materialId;
    }

    public Date getActTime() { return actTime; }
    public Date getEntryValidDate() { return entryValidDate; }
    public Date getEntryInValidDate() { return entryInValidDate; }
    public Long getMftBomEntryId() { return mftBomEntryId; }
    public Long getMftBomEntryAfterId() { return mftBomEntryAfterId; }
    public Long getEcoBillId() { return ecoBillId; }
    public String getEcoBillNumber() { return ecoBillNumber; }
    public String getEntrymode() { return entrymode; }
    public String getBillStatus() { return billStatus; }
    public Long getMaterialId() { return materialId; }
}
