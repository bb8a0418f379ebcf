package kd.mmc.pdm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/** Error codes of the product-data module. */
public final class PDMErrorCode {
    /** A BOM search met a loop; the one argument is the detail. */
    public static final ErrorCode BOM_SEARCH_DEAD = new ErrorCode("mmc.pdm.bomSearchDead",
        ResManager.loadKDString("BOM查询出现死循环：%s", "PDMErrorCode_0", "mmc-pdm-common"));

    private PDMErrorCode() {
    }
}
