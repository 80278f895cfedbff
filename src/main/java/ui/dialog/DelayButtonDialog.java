/*
 * Extends the message dialog with per-button countdowns. For each button given a positive delay in
 * seconds, show disables the button and counts down on its label. When the count ends, it restores
 * the normal text, re-enables the button and fires the matching listener. Delays and formats are
 * read each time show runs, so set them beforehand. cancelCountdowns is tied to dismissal and
 * stops any countdown still running.
 */
package ui.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import com.sufn.android.marshmallow_home.R;

public class DelayButtonDialog extends MessageDialog {
    public OkListener okListener;
    public CancelListener cancelListener;
    public ValueAnimator okAnimator;
    public ValueAnimator cancelAnimator;
    /**
     * In seconds. Zero or a negative value skips the ok countdown and leaves the button as the
     * parent dialog set it.
     */
    public int okDelay = 0;
    public int cancelDelay = 0;
    /**
     * Format for the counting label, which gets the remaining seconds as its only argument. It
     * defaults to a string resource loaded in the constructor and can be replaced through
     * setOkFormat.
     */
    public String okFormat;
    public String cancelFormat;

    public DelayButtonDialog(Context context) {
        super(context);
        // Back can close this dialog, and that dismissal also stops the countdowns through the
        // listener registered below.
        this.setCancelable(true);
        // Closing the dialog, by a button or by back, stops the countdowns, so no listener fires
        // after it is gone.
        dialog.setOnDismissListener(d -> cancelCountdowns());

        cancelFormat = context.getString(R.string.format_cancel_delay);
        okFormat = context.getString(R.string.format_ok_delay);
    }

    @Override
    public void show() {
        // A second show restarts the countdowns instead of running a second pair beside them.
        cancelCountdowns();
        super.show();
        if (cancelDelay > 0) {
            cancelButton.setEnabled(false);
            // The value climbs from 0 to cancelDelay over cancelDelay seconds. The integer
            // evaluator truncates, so each value holds for about one second and cancelDelay itself
            // appears only on the final frame.
            cancelAnimator = ValueAnimator.ofInt(0, cancelDelay);
            cancelAnimator.setDuration(cancelDelay * 1000);
            cancelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int currentPlayTime = (Integer)animation.getAnimatedValue(); // 获取当前进度
                    // Only the final frame reaches the full delay, so this branch runs once per
                    // completed countdown.
                    if(currentPlayTime == cancelDelay) {
                        cancelButton.setText(getNegativeText());
                        cancelButton.setEnabled(true);
                        if (cancelListener != null) {
                            cancelListener.onCancel();
                        }
                    } else {
                        // With a 3-second delay the label reads 3 during the first second, then 2,
                        // then 1, and the final frame swaps in the normal text.
                        int secondsLeft = cancelDelay - currentPlayTime;
                        cancelButton.setText(String.format(cancelFormat, secondsLeft));
                    }
                }
            });

            // 设置插值器，例如线性插值器
            cancelAnimator.setInterpolator(new LinearInterpolator());
            cancelAnimator.start();
        }

        // The ok countdown runs beside the cancel one, and each button is gated only by its own
        // delay.
        if (okDelay > 0) {
            okButton.setEnabled(false);
            okAnimator = ValueAnimator.ofInt(0, okDelay);
            okAnimator.setDuration(okDelay * 1000);
            okAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int currentPlayTime = (Integer)animation.getAnimatedValue(); // 获取当前进度
                    if(currentPlayTime == okDelay) {
                        okButton.setEnabled(true);
                        okButton.setText(getPositiveText());
                        // Fires when the countdown completes, not on a button tap.
                        if (okListener != null) {
                            okListener.onOk();
                        }
                    } else {
                        int secondsLeft = okDelay - currentPlayTime;
                        okButton.setText(String.format(okFormat, secondsLeft));
                    }
                }
            });

            // 设置插值器，例如线性插值器
            okAnimator.setInterpolator(new LinearInterpolator());
            okAnimator.start();
        }
    }

    /**
     * Cancelling an animator that is not running does nothing, and the null checks cover a dialog
     * shown without delays.
     */
    private void cancelCountdowns() {
        if (cancelAnimator != null) {
            cancelAnimator.cancel();
        }
        if (okAnimator != null) {
            okAnimator.cancel();
        }
    }

    public DelayButtonDialog setOkListener(OkListener listener) {
        this.okListener = listener;
        return this;
    }

    /**
     * Read at the next show. Changing it while the dialog is showing leaves a running countdown as
     * it is.
     */
    public DelayButtonDialog setOkDelay(int seconds) {
        this.okDelay = seconds;
        return this;
    }

    public DelayButtonDialog setOkFormat(String format) {
        this.okFormat =format;
        return this;
    }

    public interface OkListener {
        void onOk();
    }

    public interface CancelListener {
        void onCancel();
    }
}
