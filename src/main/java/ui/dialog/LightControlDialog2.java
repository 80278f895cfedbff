/*
 * Presents a bottom-anchored dialog that edits a light's brightness level, color temperature and
 * RGB color, each through a slider or picker plus a tap-to-type input dialog. Callers set the
 * starting values with setLevel, setKelvin and setColor; show then calls refreshViews, which hides
 * any section whose value is still -1 and pushes the rest into the widgets. Each user change ends
 * in applyLevel, applyKelvin or applyColor, which clamp the value, update the widget text, pass it
 * through shouldSkipCallback and, unless it is skipped, store it and report it to the
 * LightChangeListener. The listening flag chooses whether slider drags report while moving or only
 * on release.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.device.config.ColorTempActions;
import app.device.config.LevelActions;

import com.blankj.utilcode.util.ToastUtils;
import com.sufn.android.marshmallow_home.R;

import java.util.Locale;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

import util.KeyboardUtil;

/**
 * 灯控制弹窗
 */
public class LightControlDialog2 extends Dialog {
    public LightValue light;

    /**
     * When true, slider moves and picker drags report as they happen, throttled by
     * shouldSkipCallback; when false, sliders report only on release and the picker only on events
     * marked shouldPropagate.
     */
    public boolean listening = false;

    public static class LightValue {

    }

    /**
     * -1 means the attribute is absent and hides its section in refreshViews; otherwise level is a
     * raw device value and kelvin an absolute temperature, not a slider offset.
     */
    public int level = -1;
    public int kelvin = -1;
    public int color = -1;

    /**
     * Last reported value and time per channel, indexed 0 for level, 1 for kelvin and 2 for color.
     */
    public final Number[] lastValues = new Number[3];
    public final long[] lastTimes = new long[3];

    public SeekBar levelSeek;
    public TextView levelText;
    public ConstraintLayout levelContainer;

    public SeekBar kelvinSeek;
    public TextView kelvinText;
    public ConstraintLayout kelvinContainer;

    public ColorPickerView colorPicker;
    public TextView colorText;
    public ConstraintLayout colorContainer;

    public LightChangeListener listener;

    public LightControlDialog2(Context context) {
        super(context, R.style.CommonDialog);
    }

    public static String toHex(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return String.format(Locale.getDefault(), "%02X%02X%02X", red, green, blue);
    }

    // Skips the callback when it comes within 500 ms of the last one or repeats the last value, unless sync is set
    public final boolean shouldSkipCallback(int index, Number value, boolean sync) {
        // The first call for an index is never skipped because its last value is null. Only calls
        // that are not skipped update the record, so the 500 ms window runs from the last reported
        // value: level 50 at 1000 ms reports, 60 at 1300 ms is skipped, 60 at 1600 ms reports, and
        // 60 again at 2200 ms is skipped as a repeat.
        long now = System.currentTimeMillis();

        if (!sync
                && lastValues[index] != null
                && (now - lastTimes[index] < 500 || value.doubleValue() == lastValues[index].doubleValue())) {
            new StringBuilder()
                    .append("callbackDelay: now=")
                    .append(now)
                    .append(",lastTime=")
                    .append(lastTimes[index])
                    .append(", value=")
                    .append(value.toString())
                    .append(",lastValue=")
                    .append(lastValues[index].toString());
            return true;
        } else {
            lastTimes[index] = now;
            lastValues[index] = value;

            return false;
        }
    }

    /**
     * Fills the width, wraps the height and anchors to the bottom; must run after setContentView,
     * as it binds the views that setupListeners and refreshViews use.
     */
    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setWindowAnimations(R.style.bottom_pop_anim);

        levelContainer = findViewById(R.id.cl_level);
        colorContainer = findViewById(R.id.cl_color);
        kelvinContainer = findViewById(R.id.cl_kelvin);

        levelSeek = findViewById(R.id.sb_level);
        levelText = findViewById(R.id.tv_level);

        kelvinSeek = findViewById(R.id.sb_kelvin);
        kelvinText = findViewById(R.id.tv_kelvin);

        colorPicker = findViewById(R.id.colorPickerView);
        colorText = findViewById(R.id.tv_color);
    }

    /**
     * Clamps into 6..RAW_MAX, so a typed value that converts to 3 is sent as 6.
     */
    public final void applyLevel(int value, boolean fromUser, boolean shouldPropagate) {
        if (value < 6) {
            value = 6;
        } else if (value > LevelActions.RAW_MAX) {
            value = LevelActions.RAW_MAX;
        }

        levelText.setText(LevelActions.toPercent(value));
        // Only typed input moves the slider here; slider events already sit at the right position.
        if (fromUser) {
            levelSeek.setProgress(value);
        }

        // The percentage text updates even when the report is skipped, but level keeps the last
        // reported value.
        if (shouldSkipCallback(0, value, shouldPropagate)) {
            return;
        }

        level = value;

        new StringBuilder()
                .append("levelChange: level=")
                .append(level)
                .append(",percent=")
                .append(LevelActions.toPercent(level));

        if (null != listener) {
            // Only the level is real; kelvin and color go out as -1.
            listener.onLightChanged(light, -1, level, -1);
        }
    }

    /**
     * value is a slider offset, clamped into 0..3800, and the reported temperature is that offset
     * plus KELVIN_MIN.
     */
    public final void applyKelvin(int value, boolean fromUser, boolean shouldPropagate) {
        if (value < 0) {
            value = 0;
        } else if (value > 3800) {
            value = 3800;
        }

        int actual = value + ColorTempActions.KELVIN_MIN;
        kelvinText.setText(actual + "K");
        if (fromUser || kelvinSeek.getProgress() != actual) {
            kelvinSeek.setProgress(value);
        }

        if (shouldSkipCallback(1, actual, shouldPropagate)) {
            return;
        }

        // kelvin stores the absolute temperature, which refreshViews turns back into an offset by
        // subtracting KELVIN_MIN.
        kelvin = actual;

            new StringBuilder()
                    .append("kelvinChange: kelvin=")
                    .append(actual);

        if (null != listener) {
            listener.onLightChanged(light, kelvin, -1, -1);
        }
    }

    public final void applyColor(int value, boolean fromUser, boolean shouldPropagate) {
        // The label drops alpha through toHex, so 0xFEFF8000 shows as "#FF8000".
        colorText.setText("#" + toHex(value));
        // Typed input, or a picker that no longer shows value, is moved to it.
        if (fromUser || colorPicker.getColor() != value) {
            colorPicker.setInitialColor(value);
        }

        if (shouldSkipCallback(2, value, shouldPropagate)) {
            return;
        }

        color = value;

        new StringBuilder()
                .append("colorChange: color=")
                .append(toHex(value));

        if (null != listener) {
            // The alpha byte is masked off, so a stored 0xFEFF8000 reaches the listener as
            // 0x00FF8000.
            listener.onLightChanged(light, -1, -1, color & 0x00ffffff);
        }
    }

    public final void setupListeners() {
        levelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputDialog dialog = new InputDialog(getContext());
                dialog.setTitle(getContext().getString(R.string.dialog_ilight_control_level))
                        .setHint(getContext().getString(R.string.dialog_ilight_control_level_hint))
                        .setMaxLength(6)
                        .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .setText(LevelActions.toPercentInput(level))
                        .setCallback(new InputDialog.InputDialogCallback() {
                            @Override
                            public void onConfirm() {
                                // An empty or non-numeric string such as "." is refused and the
                                // input stays open.
                                if (TextUtils.isEmpty(dialog.getText())) {
                                    ToastUtils.showShort(R.string.dialog_ilight_control_level_invalid);
                                    return;
                                }

                                float percent;
                                try {
                                    percent = Float.parseFloat(dialog.getText());
                                } catch (NumberFormatException e) {
                                    ToastUtils.showShort(R.string.dialog_ilight_control_level_invalid);
                                    return;
                                }

                                dialog.dismiss();

                                KeyboardUtil.hideKeyboard(getWindow());

                                // The typed percentage is converted to a raw level and then
                                // clamped by applyLevel; fromUser and sync are both true, so the
                                // slider moves and the report is never throttled.
                                applyLevel(LevelActions.percentToLevel(percent), true, true);
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder()
                        .append("onProgressChanged: progress=")
                        .append(progress)
                        .append(" fromUser=")
                        .append(fromUser);

                // Drags report live only in listening mode, and with sync false they are
                // throttled.
                if (fromUser && LightControlDialog2.this.listening) {
                    applyLevel(progress, false, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder()
                        .append("onStartTrackingTouch: progress=")
                        .append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder()
                        .append("onStopTrackingTouch: progress=")
                        .append(seekBar.getProgress());

                // Release always reports with sync true, so the final position goes out even
                // inside the 500 ms window or when it repeats the last value.
                applyLevel(seekBar.getProgress(), false, true);
            }
        });

        kelvinSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder()
                        .append("onProgressChanged: progress=")
                        .append(progress)
                        .append(" fromUser=")
                        .append(fromUser);

                if (fromUser && LightControlDialog2.this.listening) {
                    applyKelvin(progress, false, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder()
                        .append("onStartTrackingTouch: progress=")
                        .append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder()
                        .append("onStopTrackingTouch: progress=")
                        .append(seekBar.getProgress());

                // As with level, release always sends the final temperature unthrottled.
                applyKelvin(seekBar.getProgress(), false, true);
            }
        });

        kelvinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputDialog dialog = new InputDialog(getContext());
                dialog.setTitle(getContext().getString(R.string.dialog_ilight_control_kelvin))
                        .setHint(getContext().getString(R.string.dialog_ilight_control_kelvin_hint))
                        .setMaxLength(4)
                        .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .setText(kelvin + "")
                        .setCallback(new InputDialog.InputDialogCallback() {
                            @Override
                            public void onConfirm() {
                                String input = dialog.getText();
                                // Length is capped at 4 and isDigitsOnly rejects signs and decimal
                                // points, so parseInt gets only short digit strings; values
                                // outside KELVIN_MIN..KELVIN_MAX are refused.
                                if (TextUtils.isEmpty(input)
                                        || !TextUtils.isDigitsOnly(input)
                                        || Integer.parseInt(input) < ColorTempActions.KELVIN_MIN
                                        || Integer.parseInt(input) > ColorTempActions.KELVIN_MAX) {
                                    ToastUtils.showShort(R.string.dialog_ilight_control_kelvin_invalid);
                                    return;
                                }

                                dialog.dismiss();

                                KeyboardUtil.hideKeyboard(getWindow());

                                // Converts back to a slider offset, since applyKelvin adds
                                // KELVIN_MIN again.
                                applyKelvin(Integer.parseInt(input) - ColorTempActions.KELVIN_MIN, true, true);
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        colorPicker.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                new StringBuilder()
                        .append("color=")
                        .append(toHex(color))
                        .append(",fromUser=")
                        .append(fromUser)
                        .append(",shouldPropagate=")
                        .append(shouldPropagate);

                // Events not marked fromUser are ignored and never reach the listener.
                if (!fromUser) {
                    return;
                }

                if (LightControlDialog2.this.listening) {
                    // In listening mode every drag event is handled and its own shouldPropagate
                    // decides whether throttling is bypassed; otherwise only events marked
                    // shouldPropagate are sent, with sync on.
                    applyColor(color, false, shouldPropagate);
                } else if (shouldPropagate) {
                    applyColor(color, false, true);
                }
            }
        });

        colorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputDialog dialog = new InputDialog(getContext());
                dialog.setTitle(getContext().getString(R.string.dialog_ilight_control_color))
                        .setHint(getContext().getString(R.string.dialog_ilight_control_color_hint))
                        .setMaxLength(6)
                        .setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                        .setDigits("0123456789ABCDEF")
                        .setText(toHex(color))
                        .setCallback(new InputDialog.InputDialogCallback() {
                            @Override
                            public void onConfirm() {
                                String input = dialog.getText();
                                // Six hex characters always fit in an int; "FF8000" becomes
                                // 0x00FF8000, with no alpha byte, before applyColor.
                                if (TextUtils.isEmpty(input)
                                        || (input.length() != 6)) {
                                    ToastUtils.showShort(R.string.dialog_ilight_control_color_invalid);
                                    return;
                                }

                                dialog.dismiss();

                                KeyboardUtil.hideKeyboard(getWindow());

                                applyColor(Integer.parseInt(input, 16), true, true);
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_light_control);
        // Back and an outside touch both close this dialog.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initViews();
        setupListeners();
    }

    public interface LightChangeListener {
        /**
         * Each call carries one real value and -1 for the other two; the parameter order is
         * kelvin, level, color.
         */
        void onLightChanged(LightValue light, int kelvin, int level, int color);
    }

    public LightControlDialog2 setLightListener(LightChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public LightControlDialog2 setColor(int color) {
        // setColor(0x00FFFFFF) stores 0xFEFFFFFF rather than the -1 sentinel, so the color section
        // stays visible.
        this.color = color | 0xFE000000;

        return this;
    }

    public LightControlDialog2 setKelvin(int kelvin) {
        this.kelvin = kelvin;

        return this;
    }

    public LightControlDialog2 setLevel(int level) {
        this.level = level;

        return this;
    }

    /**
     * Called from show after super.show, so the views exist. Slider updates here are not marked
     * fromUser, so the seek listeners do not report them as changes.
     */
    public void refreshViews() {
        colorContainer.setVisibility(color == -1 ? View.GONE : View.VISIBLE);
        kelvinContainer.setVisibility(kelvin == -1 ? View.GONE : View.VISIBLE);
        levelContainer.setVisibility(level == -1 ? View.GONE : View.VISIBLE);

        levelSeek.setProgress(level);
        levelText.setText(LevelActions.toPercent(level));
        // Stored kelvin is absolute, so the slider gets it as an offset from KELVIN_MIN.
        kelvinSeek.setProgress(kelvin - ColorTempActions.KELVIN_MIN);
        kelvinText.setText(kelvin + "K");
        colorText.setText("#" + toHex(color));
        colorPicker.setInitialColor(color);
    }

    @Override
    public void show() {
        super.show();
        refreshViews();
    }
}
