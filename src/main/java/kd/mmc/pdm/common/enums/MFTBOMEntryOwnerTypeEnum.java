package kd.mmc.pdm.common.enums;

/** Owner type of a BOM entry (entryownertype): the entity the owner is taken from. */
public enum MFTBOMEntryOwnerTypeEnum {
    ORG("bos_org"),
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer");

    private final String value;

    MFTBOMEntryOwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
