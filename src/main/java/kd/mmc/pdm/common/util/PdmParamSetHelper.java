package kd.mmc.pdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The product-data module's system parameters (app "pdm"). A parameter that is not set takes
 * its default below; unknown names default to "", false and 0.
 */
public final class PdmParamSetHelper {
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

    static {
        // "pgcache" keeps serialized eco BOMs in the page cache, "lccache" in a local cache
        DEFAULTS.put("SerializeCacheType", "pgcache");
        DEFAULTS.put("ECN_DisableGroupNo", "true");
        DEFAULTS.put("ECN_ActtimeAdjustRemark", "false");
        // rows selected at which the effect-order step runs behind a progress form
        DEFAULTS.put("ecoPlatFormEffectOrder_taskNum", "100");
        DEFAULTS.put("BomBatchForwardSearch_MaxSize", "50");
        DEFAULTS.put("BomBatchBackSearch_MaxSize", "50");
        DEFAULTS.put("BomBatchForwardSearch_IsBatchCompute", "false");
        DEFAULTS.put("BomBatchBackSearch_IsBatchCompute", "false");
        DEFAULTS.put("configBomExpand_ConsumerQueue", "");
        DEFAULTS.put("EcoBomPlatFormQueryFilterExtPlugin", "");
        DEFAULTS.put("ECNEstimateEndExecPlugin", "");
    }

    private PdmParamSetHelper() {
    }

    public static String getStringParamValue(String name) {
        String v = SystemParamServiceHelper.getParameter("pdm", name);
        if (v == null) {
            v = DEFAULTS.get(name);
        }
        return v == null ? "" : v.trim();
    }

    /** True for "true" or "1" (any case). */
    public static boolean getBooleanParamValue(String name) {
        String v = getStringParamValue(name);
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    public static int getIntParamValue(String name) {
        String v = getStringParamValue(name);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}
