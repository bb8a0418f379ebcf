// Stand-in for the host platform (kd.bos): string helpers.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }
}
