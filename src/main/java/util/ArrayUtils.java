/*
 * Turns an array into Arrays.toString text, such as [a, b].
 */
package util;

import java.util.Arrays;

public class ArrayUtils {
    public static String join(Object[] array) {
        return Arrays.toString(array);
    }
}
