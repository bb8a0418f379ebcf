// Stand-in for the host platform (kd.bos): array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of {@code array} with {@code item} appended; a null array counts as empty. */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T item) {
        if (array == null) {
            if (item == null) {
                throw new IllegalArgumentException("both the array and the item are null");
            }
            T[] one = (T[]) java.lang.reflect.Array.newInstance(item.getClass(), 1);
            one[0] = item;
            return one;
        }
        T[] out = Arrays.copyOf(array, array.length + 1);
        out[array.length] = item;
        return out;
    }

    /** The items of both arrays in order; a null array counts as empty. */
    public static <T> T[] addAll(T[] a, T[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        T[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
