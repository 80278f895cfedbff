/*
 * Looks up the colour int of a resource id via utilcode's ColorUtils.
 */
package util;

import com.blankj.utilcode.util.ColorUtils;

public class ColorUtil {
    public static int getColor(int colorRes) {
        return ColorUtils.getColor(colorRes);
    }
}
