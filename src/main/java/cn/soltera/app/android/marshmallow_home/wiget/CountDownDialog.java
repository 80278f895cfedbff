/*
 * Counts a duration down on the main thread by reposting one Runnable on a Handler. The chained
 * setters are called before show(), which resets the remaining time and schedules the first tick
 * after initialDelay; later ticks follow every tickInterval. The listener may draw the time itself
 * and hears onFinish at zero. onCancel comes only from the cancel button, because back presses and
 * outside taps are disabled. dismiss() removes pending ticks, so none fire after closing.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

/**
 * Modal countdown: after the initial delay it counts the duration down in tick steps, shows the
 * last warning time in red, and calls onFinish at zero; cancel stops it and calls onCancel.
 */
public class CountDownDialog extends Dialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView countView;
    /**
     * These are milliseconds, as postDelayed takes them; tickInterval defaults to one second.
     */
    private long duration, initialDelay, warningTime, tickInterval = 1000, remaining;
    private CountDownListener listener;
    /**
     * One shared instance lets removeCallbacks find and drop it.
     */
    private final Runnable tick = this::onTick;

    public CountDownDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
        setContentView(R.layout.dialog_count_down);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        countView = findViewById(R.id.tv_count_down);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public interface CountDownListener {
        void onCancel();

        void onFinish();

        /** Returns true when it has shown the remaining time itself. */
        boolean onTick(long duration);
    }

    public CountDownDialog setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public CountDownDialog setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
        return this;
    }

    public CountDownDialog setWarningTime(long warningTime) {
        this.warningTime = warningTime;
        return this;
    }

    public CountDownDialog setTickInterval(long tickInterval) {
        this.tickInterval = tickInterval;
        return this;
    }

    public CountDownDialog setListener(CountDownListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        remaining = duration;
        showRemaining();
        // Clears a tick left from an earlier show, so two chains never run at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, initialDelay);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }

    private void onTick() {
        // Clamped at zero, so a step larger than what is left ends on 0, not below it.
        remaining = Math.max(0, remaining - tickInterval);
        if (listener == null || !listener.onTick(remaining)) {
            showRemaining();
        }
        // No tick is reposted at zero, so onFinish runs once per show; the dialog stays open for
        // the listener to close.
        if (remaining > 0) {
            handler.postDelayed(tick, tickInterval);
        } else if (listener != null) {
            listener.onFinish();
        }
    }

    private void showRemaining() {
        // Rounds up to whole seconds: 1500 ms shows 2, 1 ms shows 1, and 0 shows 0.
        countView.setText(getContext().getString(R.string.format_count_down, (remaining + 999) / 1000));
        // At or below warningTime the text is red; with the default of 0, only the final 0 is red.
        countView.setTextColor(remaining <= warningTime ? Color.RED : Color.DKGRAY);
    }
}
