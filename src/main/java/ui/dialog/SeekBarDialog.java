/*
 * Full-screen dialog with a seek bar whose value is kept at or above a minimum and shown or
 * reported with an added offset. Chained setters set the range, offset, initial progress and two
 * listeners before show(). show() applies max and initial progress. bindListeners routes each
 * progress change to the change listener, or to a default percent label, and the end of a drag to
 * the stop listener. Only the cancel text closes it.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import util.WindowStyle;

import com.sufn.android.marshmallow_home.R;

/**
 * 竖向SeekBar对话框
 */
public class SeekBarDialog extends Dialog {
    private TextView progressText;
    private TextView cancelText;
    private SeekBar seekBar;

    /**
     * min is enforced in the change callback rather than on the seek bar, and offset is added only
     * to the shown or reported value, not to the stop value.
     */
    private int min = 1;
    private int max = 100;
    private int offset = 0;
    private int initialProgress = 1;
    private OnStopListener stopListener;
    private OnProgressChangeListener progressListener;

    public SeekBarDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    public SeekBarDialog setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public SeekBarDialog setMax(int max) {
        this.max = max;
        return this;
    }

    public SeekBarDialog setMin(int min) {
        this.min = min;
        return this;
    }

    public SeekBarDialog setInitialProgress(int initialProgress) {
        this.initialProgress = initialProgress;
        return this;
    }

    public SeekBarDialog setProgressListener(OnProgressChangeListener listener) {
        this.progressListener = listener;
        return this;
    }

    public SeekBarDialog setStopListener(OnStopListener listener) {
        this.stopListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_verical_seek_bar);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // initViews must run first, because bindListeners attaches listeners to the views it
        // finds.
        initViews();
        bindListeners();
    }

    private void initViews() {
        final Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        WindowStyle.setStatusBarColor(window, Color.TRANSPARENT);
        // Keeps a transparent status bar over the full-screen window, with light status-bar mode
        // turned off.
        WindowStyle.setLightStatusBar(window, false);

        seekBar = findViewById(R.id.seekBar);
        progressText = findViewById(R.id.tv_progress);
        cancelText = findViewById(R.id.tv_cancel);
    }

    @Override
    public void show() {
        super.show();
        updateProgress();
    }


    private void updateProgress() {
        // Applied on every show, so a reopened dialog starts again from initialProgress rather
        // than from the user's last position.
        seekBar.setMax(max);
        seekBar.setProgress(initialProgress);
    }

    private void bindListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder().append("onProgressChanged: progress=").append(progress).append(" fromUser=").append(fromUser);
                // A drag below min snaps the bar back to min; the setProgress call re-enters this
                // callback with min. Example: min 1, offset 0, dragging to 0 shows 1%.
                if (progress < min) {
                    progress = min;
                    seekBar.setProgress(progress);
                }
                // Example: offset 10 and progress 35 give 45, passed to the listener or shown as
                // 45%.
                int value = progress + offset;
                if (progressListener != null) {
                    // A change listener takes over formatting of progressText entirely.
                    progressListener.onChanged(progressText, value, fromUser);
                } else {
                    progressText.setText(value + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStartTrackingTouch: progress=").append(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new StringBuilder().append("onStopTrackingTouch: progress=").append(seekBar.getProgress());
                // Reports the raw bar position, without offset, when the user lifts the finger.
                if (stopListener != null) {
                    stopListener.onStop(seekBar.getProgress());
                }
            }
        });
        // Cancel only dismisses; neither listener is called.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface OnProgressChangeListener {
        void onChanged(TextView seekText, int progress, boolean byUser);
    }

    public interface OnStopListener {
        void onStop(int progress);
    }

}
