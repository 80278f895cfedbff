package util;

import android.app.Activity;
import android.view.Window;

import com.blankj.utilcode.util.BarUtils;

/**
 * Status bar colour and mode of a window, handed on to utilcode's BarUtils.
 */
public final class WindowStyle {
    private WindowStyle() {
    }

    public static void setStatusBarColor(Window window, int color) {
        BarUtils.setStatusBarColor(window, color);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        BarUtils.setStatusBarColor(activity, color);
    }

    public static void setLightStatusBar(Window window, boolean light) {
        BarUtils.setStatusBarLightMode(window, light);
    }

    public static int getStatusBarHeight() {
        return BarUtils.getStatusBarHeight();
    }
}
