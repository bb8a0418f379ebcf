// Stand-in for the host platform (kd.bos): string helpers.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Empty also for a text of blanks only, as the callers rely on (an error text joined with " "). */
    public static boolean isEmpty(CharSequence s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

    public static boolean isBlank(CharSequence s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }
}
