package kd.mmc.pdm.common.enums;

/**
 * Material attribute codes of a material's production info (materialattr, entrymaterialattr).
 * Only "10040" (purchased) is fixed by the code that compares literals; the others follow it.
 */
public enum MaterialAttrEnum {
    PHANTOMPART("10020", "虚拟件"),
    FABRICATEDPART("10030", "自制件"),
    PURCHASEDPART("10040", "外购件"),
    EXTERNALPROCESSINPART("10050", "委外件");

    private final String value;
    private final String name;

    MaterialAttrEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
