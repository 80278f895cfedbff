/*
 * Small floating dialog with a volume seek bar, placed next to an anchor view, that reports volume
 * changes for a Music item through OnVolumeChangeListener. show() sets the bar and label from the
 * volume field, mapping 0 to 1 onto 0 to 100, and places the window above or below the anchor.
 * Changes during a drag pass through isThrottled, which drops updates that repeat a value or come
 * too fast. The value at the end of a drag is always delivered. Outside taps and back cancel it.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Music;

import com.sufn.android.marshmallow_home.R;

import com.blankj.utilcode.util.ScreenUtils;
import util.ViewUtils;
import util.WindowStyle;

public class VolumeControlDialog extends Dialog {
    private SeekBar volumeSeekBar;
    /**
     * Milliseconds that must pass between two forwarded drag updates in the same slot.
     */
    private static final long callbackMinInterval = 500;
    /**
     * Last accepted value and time per throttle slot; changeVolume uses slot 0.
     */
    private final Number[] lastValues = new Number[3];
    private final long[] lastTimes = new long[3];


    /**
     * Volume as a fraction from 0 to 1; updated only when a change gets past the throttle.
     */
    private double volume = 0;
    private Music music;
    private OnVolumeChangeListener volumeListener;
    View anchorView;

    private TextView volumeText;

    private boolean listening = true;

    public VolumeControlDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public VolumeControlDialog setAnchor(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public VolumeControlDialog setVolumeListener(OnVolumeChangeListener volumeListener) {
        this.volumeListener = volumeListener;
        return this;
    }

    public VolumeControlDialog setMusic(Music music) {
        this.music = music;
        return this;
    }

    public VolumeControlDialog setVolume(double volume) {
        this.volume = volume;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_volume_control);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initViews();
        bindListeners();
    }

    private void initViews() {
        final Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setDimAmount(0.3F);
        // Top-left gravity makes params.x and params.y in positionWindow offsets from the top-left
        // corner.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        volumeText = findViewById(R.id.tv_volume);
        //seekBar
        volumeSeekBar = findViewById(R.id.sb_volume);
    }

    @Override
    public void show() {
        super.show();
        positionWindow();
    }

    void positionWindow() {
        // The cast truncates: volume 0.255 gives 25.
        int progress = (int) (volume * 100d);
        volumeSeekBar.setProgress(progress);
        volumeText.setText(progress + "%");
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            int anchorHeight = ViewUtils.getViewHeight(anchorView);
            int left = location[0];
            int top = location[1];
            // Space left under the anchor: screen height minus the anchor's top and its height.
            int bottom = ScreenUtils.getScreenHeight() - anchorHeight - top;
            final Window window = getWindow();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            int windowHeight = ViewUtils.getViewHeight(findViewById(R.id.root));
            int statusBarHeight = WindowStyle.getStatusBarHeight();
            int anim;
            // Example: screen 2000, anchor top 300 and height 100 leave 1600 below. A 400-high
            // dialog fits, so with a 60 status bar y = 300 - 60 + 100 = 340 and it drops down.
            // Otherwise y = top - 60 - 400 and it pops up above the anchor.
            if (bottom > windowHeight) {
                params.y = top - statusBarHeight + anchorHeight;
                anim = R.style.dropdown_anim;
            } else {
                params.y = top - statusBarHeight - windowHeight;
                anim = R.style.pop_anim;
            }
            params.x = left;
            new StringBuilder().append("top=").append(top).append(", windowHeight=").append(windowHeight).append(", bottom=").append(bottom);
            window.setAttributes(params);
            window.setWindowAnimations(anim);
        }
    }

    private void bindListeners() {
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder().append("onProgressChanged: progress=").append(progress).append(" fromUser=").append(fromUser);
                // Only user drags are forwarded, so the setProgress call in positionWindow sends
                // no change back to the listener.
                if (fromUser && listening) {
                    changeVolume(progress, false, false /*byUser*/);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStartTrackingTouch: progress=").append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStopTrackingTouch: progress=").append(seekBar.getProgress());
                // byUser true skips the throttle, so the final position is always delivered even
                // within the interval.
                changeVolume(seekBar.getProgress(), false, true /*byUser*/);
            }
        });
    }

    public interface OnVolumeChangeListener {
        void onVolumeChanged(Music music, double volume);
    }

    private boolean isThrottled(int index, Number value, boolean byUser) {
        long now = System.currentTimeMillis();
        // Drops a non-final update when an earlier value exists and either less than 500 ms passed
        // since the last accepted one or the value is unchanged. Example: 0.40 accepted at 0 ms,
        // then 0.45 at 200 ms is dropped and 0.45 at 600 ms is forwarded.
        if (!byUser && lastValues[index] != null && (now - lastTimes[index] < callbackMinInterval || value.doubleValue() == lastValues[index].doubleValue())) {
            new StringBuilder().append("callbackDelay: now=").append(now).append(",lastTime=").append(lastTimes[index]).append(", value=").append(value.toString()).append(",lastValue=").append(lastValues[index].toString());
            return true;
        } else {
            // Only accepted updates refresh time and value, so dropped ones do not extend the
            // interval.
            lastTimes[index] = now;
            lastValues[index] = value;
            return false;
        }
    }

    private void changeVolume(int progress, boolean fromUser, boolean byUser) {
        // Clamps progress to 0 through 100 before converting it to a fraction.
        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        double volume = progress / 100d;
        // The label follows every change, including ones the throttle drops, so it always matches
        // the bar.
        volumeText.setText(progress + "%");
        if (isThrottled(0, volume, byUser)) {
            return;
        }

        this.volume = volume;
        new StringBuilder().append("volumeChange: volume=").append(volume);
        if (volumeListener != null) volumeListener.onVolumeChanged(music, volume);
    }
}
