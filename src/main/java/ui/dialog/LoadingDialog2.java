/*
 * Shows a non-cancelable floating loading indicator at 90% window opacity; its content is set in
 * the constructor, so it is ready without onCreate.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.sufn.android.marshmallow_home.R;

/**
 * 加载dialog
 */
public class LoadingDialog2 extends Dialog {

    public LoadingDialog2(Context context) {
        super(context, R.style.CommonFloatingDialog);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 0.9f;
        window.setAttributes(layoutParams);

        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // Skips the call when already visible, so repeated show calls have no further effect.
        if (!isShowing()) {
            super.show();
        }
    }
}
