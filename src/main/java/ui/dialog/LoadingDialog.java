/*
 * Shows one of three Bluetooth search states. setProgressState only stores the state; updateState,
 * which show also runs, sets the spinner, icon, message and buttons from it. Each button calls its
 * listener if one is set and otherwise closes the dialog, so callers that set a listener must
 * dismiss the dialog themselves.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

/**
 * Progress of a Bluetooth search: state 0 searching (close), -1 failed (retry, close),
 * 1 connected (next). The buttons go to their listeners; without one they close the dialog.
 */
public class LoadingDialog extends Dialog {
    private final ProgressBar progressBar;
    private final ImageView stateView;
    private final TextView messageView;
    private final Button retryButton;
    private final Button nextButton;
    /**
     * Starts at 0, so a dialog shown without setProgressState shows searching.
     */
    private int state;
    private CancelListener cancelListener;
    private RetryListener retryListener;
    private NextListener nextListener;

    public LoadingDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
        setContentView(R.layout.dialog_scan_progress);
        // Back and outside touches do not close the dialog unless a caller changes these settings.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        progressBar = findViewById(R.id.pb_loading);
        stateView = findViewById(R.id.iv_state);
        messageView = findViewById(R.id.tv_message);
        retryButton = findViewById(R.id.btn_retry);
        nextButton = findViewById(R.id.btn_next);
        // Close never has its visibility changed here, unlike retry and next.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            if (cancelListener != null) {
                cancelListener.onCancel();
            } else {
                dismiss();
            }
        });
        retryButton.setOnClickListener(v -> {
            if (retryListener != null) {
                retryListener.onRetry();
            } else {
                dismiss();
            }
        });
        nextButton.setOnClickListener(v -> {
            if (nextListener != null) {
                nextListener.onNext();
            } else {
                dismiss();
            }
        });
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface RetryListener {
        void onRetry();
    }

    public interface NextListener {
        void onNext();
    }

    public LoadingDialog setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public LoadingDialog setRetryListener(RetryListener listener) {
        this.retryListener = listener;
        return this;
    }

    public LoadingDialog setNextListener(NextListener listener) {
        this.nextListener = listener;
        return this;
    }

    /** Takes effect on the next show or updateState. */
    public LoadingDialog setProgressState(int state) {
        this.state = state;
        return this;
    }

    /**
     * Call this on the UI thread after setProgressState to change a dialog that is already
     * showing.
     */
    public void updateState() {
        progressBar.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        stateView.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        // Any state other than 1 picks the fail icon, which stays hidden while searching.
        stateView.setImageResource(state == 1 ? R.drawable.shape_state_success : R.drawable.shape_state_fail);
        // Any value other than 0 and 1 reads as failed. State 2, for instance, shows the fail icon
        // and the failed message with neither retry nor next.
        messageView.setText(state == 0 ? R.string.scan_searching : state == 1 ? R.string.scan_connected : R.string.scan_failed);
        retryButton.setVisibility(state == -1 ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show() {
        // Refreshes the views before showing, so the state stored last is the one that appears.
        updateState();
        super.show();
    }
}
