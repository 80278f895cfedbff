/*
 * Lets the user choose a color in a full-screen dialog, either by dragging a picker view or by
 * typing a hex value, and reports the result through two listener interfaces. onCreate inflates
 * the layout, then initViews binds the views and setupListeners wires them, so the listeners can
 * rely on the view fields being set. The color field is the shared state: setColor writes it
 * before or after creation, show pushes it into the picker, and the picker's observer overwrites
 * it on every change while also refreshing the hex text and the swatch.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.sufn.android.marshmallow_home.R;

import java.util.Locale;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

import util.KeyboardUtil;
import util.WindowStyle;

public class ColorPickerDialog extends Dialog {
    public ColorPickerView colorPickerView;
    public Button okButton;
    public TextView cancelView;

    public EditText hexInput;
    public View colorIndicator;

    public ColorChangeListener colorListener;
    public ColorConfirmListener confirmListener;

    public int color = Color.YELLOW;

    public ColorPickerDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public interface ColorChangeListener {
        void onColorChanged(int newColor, boolean shouldPropagate);
    }

    public interface ColorConfirmListener {
        void onConfirm(int newColor);
    }

    /**
     * Drops the alpha byte and prints red, green and blue as two uppercase hex digits each, so
     * 0xFEFF8000 gives "FF8000", the same six-digit form the OK handler parses.
     */
    public static String toHex(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return String.format(Locale.getDefault(), "%02X%02X%02X", red, green, blue);
    }

    /**
     * Needs setContentView first, because every lookup here reads the inflated layout. Adjust-pan
     * makes the window pan rather than resize when the soft keyboard opens.
     */
    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        WindowStyle.setStatusBarColor(window, Color.TRANSPARENT);
        WindowStyle.setLightStatusBar(window, false);

        okButton = findViewById(R.id.btn_ok);
        cancelView = findViewById(R.id.tv_cancel);
        hexInput = findViewById(R.id.colorHex);
        colorIndicator = findViewById(R.id.colorIndicator);
        colorPickerView = findViewById(R.id.colorPickerView);
        colorPickerView.setInitialColor(this.color);
        hexInput.clearFocus();
    }

    /**
     * Called from show, after the views exist, so a color set through setColor after creation
     * still reaches the picker.
     */
    public final void applyColor() {
        colorPickerView.setInitialColor(this.color);
    }

    public final void setupListeners() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a confirm listener set, the picker's current color is handed to it and
                // closing is left to the listener; without one the view just dismisses.
                if (confirmListener != null) {
                    confirmListener.onConfirm(colorPickerView.getColor());
                } else {
                    dismiss();
                }
            }
        });

        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                new StringBuilder()
                        .append("color=")
                        .append(toHex(color))
                        .append(",fromUser=")
                        .append(fromUser)
                        .append(",shouldPropagate=")
                        .append(shouldPropagate);
                // Runs for programmatic changes as well as drags, so the field, hex text and
                // swatch follow the picker; only changes marked fromUser reach the change
                // listener.
                ColorPickerDialog.this.color = color;
                hexInput.setText(toHex(color));
                colorIndicator.setBackgroundColor(color);
                if (colorListener != null && fromUser) {
                    colorListener.onColorChanged(color, shouldPropagate);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read as six hex digits with no alpha. An empty field is ignored.
                // Text that is not hex is refused.
                String hex = hexInput.getText().toString();
                if (TextUtils.isEmpty(hex)) {
                    return;
                }

                int color;
                try {
                    color = Integer.parseInt(hex, 16);
                } catch (NumberFormatException e) {
                    ToastUtils.showShort(R.string.dialog_ilight_control_color_invalid);
                    return;
                }
                // setColor forces the alpha byte high, so "FF8000" parses to 0x00FF8000 and is
                // stored as 0xFEFF8000 before the picker and swatch are updated from the field.
                setColor(color);
                colorPickerView.setInitialColor(ColorPickerDialog.this.color);
                colorIndicator.setBackgroundColor(ColorPickerDialog.this.color);
                if (colorListener != null) {
                    // The listener gets the picker's own color after the update, with
                    // shouldPropagate set to true.
                    colorListener.onColorChanged(colorPickerView.getColor(), true);
                }
                KeyboardUtil.hideKeyboard(getWindow());
                hexInput.clearFocus();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_control);
        setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes the dialog, so the cancel view, the listeners
        // or a caller's dismiss decide when it goes away.
        setCancelable(false);

        initViews();
        setupListeners();
    }

    @Override
    public void show() {
        // super.show runs onCreate on first display, so applyColor must come after it for the
        // picker to exist.
        super.show();
        applyColor();
    }

    public ColorPickerDialog setColorListener(ColorChangeListener listener) {
        this.colorListener = listener;
        return this;
    }

    /**
     * ORs in 0xFE000000, so any value leaves with an alpha of at least 0xFE; for example 0x123456
     * becomes 0xFE123456.
     */
    public ColorPickerDialog setColor(int color) {
        this.color = color | 0xFE000000;
        return this;
    }
}
