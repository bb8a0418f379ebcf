package kd.mmc.pdm.common.bom.batchmftbom;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * One detail row of a batch BOM change log (pdm_batchmftbomlog.logdetailentry): the BOM, its
 * product material, and the outcome of the change (changestatus "A" done, "B" failed).
 */
public class MFTBOMLogEntry {
    private Long bomid;
    private String bomnum;
    private Long bommaterialid;
    private String bommaterialnumber;
    private OrmLocaleValue bommatername;
    private Long bomauxpropertyid;
    private String changestatus;
    private String exeresult;

    public Long getBomid() {
        return bomid;
    }

    public void setBomid(Long bomid) {
        this.bomid = bomid;
    }

    public String getBomnum() {
        return bomnum;
    }

    public void setBomnum(String bomnum) {
        this.bomnum = bomnum;
    }

    public Long getBommaterialid() {
        return bommaterialid;
    }

    public void setBommaterialid(Long bommaterialid) {
        this.bommaterialid = bommaterialid;
    }

    public String getBommaterialnumber() {
        return bommaterialnumber;
    }

    public void setBommaterialnumber(String bommaterialnumber) {
        this.bommaterialnumber = bommaterialnumber;
    }

    public OrmLocaleValue getBommatername() {
        return bommatername;
    }

    public void setBommatername(OrmLocaleValue bommatername) {
        this.bommatername = bommatername;
    }

    public Long getBomauxpropertyid() {
        return bomauxpropertyid;
    }

    public void setBomauxpropertyid(Long bomauxpropertyid) {
        this.bomauxpropertyid = bomauxpropertyid;
    }

    public String getChangestatus() {
        return changestatus;
    }

    public void setChangestatus(String changestatus) {
        this.changestatus = changestatus;
    }

    /** The result text as written to the log field exeresult (the ECN path writes a String there too). */
    public String getExeresult() {
        return exeresult;
    }

    public void setExeresult(StringBuilder exeresult) {
        this.exeresult = exeresult == null ? null : exeresult.toString();
    }
}
