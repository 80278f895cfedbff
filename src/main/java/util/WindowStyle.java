package util;

import android.app.Activity;
import android.view.Window;

import com.blankj.utilcode.util.BarUtils;

/**
 * Status bar colour and mode of a window. The colour is the window's own, so content stays below
 * the status bar; mode and height are handed on to utilcode's BarUtils.
 */
public final class WindowStyle {
    private WindowStyle() {
    }

    public static void setStatusBarColor(Window window, int color) {
        // Window.setStatusBarColor needs API 21 or later.
        window.setStatusBarColor(color);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setLightStatusBar(Window window, boolean light) {
        // Passing true gives dark status bar icons, for light bar colours.
        BarUtils.setStatusBarLightMode(window, light);
    }

    /**
     * The height is in pixels.
     */
    public static int getStatusBarHeight() {
        return BarUtils.getStatusBarHeight();
    }
}
