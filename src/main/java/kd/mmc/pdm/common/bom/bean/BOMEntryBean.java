/*
 * Holds one BOM component row as plain fields. The constructor registers the bean in the owning
 * BOM's entry list, then callers fill the fields through setters. Long setters turn null into 0
 * through value(), while dates and the ECN version text keep null.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.Date;

/**
 * One BOM entry: material, auxiliary property, version, own validity dates and, when an ECN
 * changed it, the ECN's id, number and dates. Creating one adds it to its BOM.
 */
public class BOMEntryBean {

    private final long id;
    private long materialid;
    private long materialaux;
    private long bomvison;
    private Date validdate;
    private Date invaliddate;
    private long ecnid;
    private String ecn_vison;
    private Date ecn_validdate;
    private Date ecn_invaliddate;
    private long seq;

    public BOMEntryBean(BOMBean bom, Long id) {
        // A null id becomes 0. bom must be non-null, and the bean joins its entries before any
        // setter runs, so the list may hold it while its fields are still 0 or null.
        this.id = id == null ? 0L : id;
        bom.getEntries().add(this);
    }

    public long getId() {
        return id;
    }

    public long getMaterialid() {
        return materialid;
    }

    public void setMaterialid(Long materialid) {
        this.materialid = value(materialid);
    }

    public void setMaterialaux(Long materialaux) {
        this.materialaux = value(materialaux);
    }

    public long getBomvison() {
        return bomvison;
    }

    public void setBomvison(Long bomvison) {
        this.bomvison = value(bomvison);
    }

    public Date getValiddate() {
        return validdate;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    public long getEcnid() {
        return ecnid;
    }

    public void setEcnid(Long ecnid) {
        this.ecnid = value(ecnid);
    }

    public void setEcn_vison(String ecn_vison) {
        this.ecn_vison = ecn_vison;
    }

    public Date getEcn_validdate() {
        return ecn_validdate;
    }

    public void setEcn_validdate(Date ecn_validdate) {
        this.ecn_validdate = ecn_validdate;
    }

    public Date getEcn_invaliddate() {
        return ecn_invaliddate;
    }

    public void setEcn_invaliddate(Date ecn_invaliddate) {
        this.ecn_invaliddate = ecn_invaliddate;
    }

    public void setSeq(Long seq) {
        this.seq = value(seq);
    }

    /**
     * Unboxes with null as 0, so a getter cannot tell an unset field from an explicit 0:
     * setEcnid(null) makes getEcnid() return 0.
     */
    private static long value(Long v) {
        return v == null ? 0L : v;
    }
}
