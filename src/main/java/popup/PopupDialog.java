/*
 * Wraps a PopupWindow that only PopupBuilder creates. The builder collects settings, and each
 * build call makes a new window and applies them. The returned PopupDialog shows the window at an
 * anchor or a location and returns itself for chaining.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow built in one chain: content, size, focus, outside touches and animation.
 */
public class PopupDialog {
    private final PopupWindow popupWindow;

    private PopupDialog(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Shows the popup below anchor, shifted by the offsets in pixels.
     */
    public PopupDialog showAsDropDown(View anchor, int xoff, int yoff) {
        popupWindow.showAsDropDown(anchor, xoff, yoff);
        return this;
    }

    public PopupDialog showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
        return this;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Checks isShowing first, so calling this on a hidden or already closed popup does nothing.
     */
    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public static class PopupBuilder {
        private final Context context;
        private View contentView;
        /**
         * Focusable and outside-touchable both default to true, so by default the popup takes key
         * input and a tap outside closes it.
         */
        private boolean focusable = true;
        private boolean outsideTouchable = true;
        /**
         * -1 means setAnimationStyle is never called, which leaves the window's default animation.
         */
        private int animationStyle = -1;
        /**
         * Both sizes default to wrap content; setSize takes pixel values or LayoutParams
         * constants.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public PopupBuilder(Context context) {
            this.context = context;
        }

        public PopupBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public PopupBuilder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public PopupBuilder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public PopupBuilder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public PopupBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public PopupDialog build() {
            PopupWindow window = new PopupWindow(context);
            // contentView is null unless setContentView was called.
            window.setContentView(contentView);
            window.setWidth(width);
            window.setHeight(height);
            window.setFocusable(focusable);
            window.setOutsideTouchable(outsideTouchable);
            // A background is what lets a touch outside close the window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (animationStyle != -1) {
                window.setAnimationStyle(animationStyle);
            }
            return new PopupDialog(window);
        }
    }
}
