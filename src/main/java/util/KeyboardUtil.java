/*
 * Hides and shows the soft keyboard and reports whether it is visible, with each call handed
 * straight to utilcode's KeyboardUtils. Hiding works from a window, an activity or a view. The
 * private constructor keeps the class to its static methods.
 */
package util;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * Soft keyboard helpers, handed on to utilcode's KeyboardUtils.
 */
public final class KeyboardUtil {
    private KeyboardUtil() {
    }

    public static void hideKeyboard(Window window) {
        KeyboardUtils.hideSoftInput(window);
    }

    public static void hideKeyboard(Activity activity) {
        KeyboardUtils.hideSoftInput(activity);
    }

    public static void hideSoftInput(View view) {
        KeyboardUtils.hideSoftInput(view);
    }

    public static void showKeyboard() {
        KeyboardUtils.showSoftInput();
    }

    public static boolean isSoftInputVisible(Activity activity) {
        return KeyboardUtils.isSoftInputVisible(activity);
    }
}
