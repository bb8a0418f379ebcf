package kd.mmc.pdm.common.enums;

/** Bill status (billstatus, status): A saved, B submitted, C audited. */
public enum StatusEnum {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
