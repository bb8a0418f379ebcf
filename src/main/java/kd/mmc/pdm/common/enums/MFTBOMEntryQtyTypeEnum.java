package kd.mmc.pdm.common.enums;

/** Quantity type of a BOM entry (entryqtytype): A variable, B fixed, C step. */
public enum MFTBOMEntryQtyTypeEnum {
    VARIABLE("A"),
    FIXED("B"),
    STEP("C");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
