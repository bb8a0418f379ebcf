package kd.mmc.pdm.common.bom.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One BOM head as the validity check sees it: its number, material and version, and the
 * entries registered on it by {@link BOMEntryBean}'s constructor (the id given is not kept).
 */
public class BOMBean {

    private String number;
    private String materialid;
    private long bomvison;
    private final List<BOMEntryBean> entries = new ArrayList<BOMEntryBean>();

    public BOMBean(Long id) {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMaterialid() {
        return materialid;
    }

    public void setMaterialid(String materialid) {
        this.materialid = materialid;
    }

    public long getBomvison() {
        return bomvison;
    }

    public void setBomvison(Long bomvison) {
        this.bomvison = bomvison == null ? 0L : bomvison;
    }

    public List<BOMEntryBean> getEntries() {
        return entries;
    }
}
