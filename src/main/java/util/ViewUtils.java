package util;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * The height the view asks for, measured without limits, so it is known before the first
     * layout pass.
     */
    public static int getViewHeight(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // This replaces the measured size until the next layout; heights that depend on the parent
        // may differ.
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }
}
