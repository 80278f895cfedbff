/*
 * Displays download progress in a non-cancellable floating dialog: a seek bar, total, success and
 * fail counts, a title, a message and one button. setData only stores the numbers, and refreshView
 * copies them and the texts into the views that bindViews looked up in onCreate. Android runs
 * onCreate on the first show, and show refreshes again after that, so each show reflects the
 * latest stored values.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

public class DownloadProgressDialog extends Dialog {
    public TextView titleView;
    public TextView messageView;
    public Button positiveButton;
    public SeekBar progressBar;
    public TextView totalView;
    public TextView successView;
    public TextView failView;

    public String titleText;
    public String messageText;
    public String buttonText;
    /**
     * Position on the bar, measured against total, which serves as the bar's maximum.
     */
    public int progress;

    public int total;
    public int fail;
    public int success;

    public CancelListener listener;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    /**
     * When a listener is set, the dialog stays open and the listener decides whether to close it.
     */
    private void onPositiveClick(View view) {
        if (listener != null) {
            listener.onCancel();
        } else {
            dismiss();
        }
    }

    public final void setListeners() {
        positiveButton.setOnClickListener(this::onPositiveClick);
    }

    public final void bindViews() {
        positiveButton = this.findViewById(R.id.positive);
        titleView = this.findViewById(R.id.title);
        messageView = this.findViewById(R.id.message);
        progressBar = this.findViewById(R.id.seekBar);
        successView = this.findViewById(R.id.tv_success);
        totalView = this.findViewById(R.id.tv_total);
        failView = this.findViewById(R.id.tv_fail);
    }

    /**
     * Needs bindViews to have run first. Before the first show the view fields are still null, and
     * calling this throws. An empty or null title or message falls back to a default string, while
     * an empty button text keeps the button's current label.
     */
    public final void refreshView() {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        } else {
            titleView.setText(R.string.progress);
        }

        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        } else {
            messageView.setText(R.string.download_tips);
        }

        if (!TextUtils.isEmpty(buttonText)) {
            positiveButton.setText(buttonText);
        }

        // Max is set before progress so the progress is clamped against the new total. For
        // example, total 10 with progress 4 draws the bar at forty percent.
        progressBar.setMax(total);
        progressBar.setProgress(progress);

        totalView.setText(String.valueOf(total));
        successView.setText(String.valueOf(success));
        failView.setText(String.valueOf(fail));

        new StringBuilder().append("refreshView: total=").append(total).append(", success=").append(success)
                .append(", fail=").append(fail).append(",progress=").append(progress);

    }

    /**
     * Only stores the values. Call show again, or refreshView while the dialog is showing, to
     * display them. Returns this for chaining.
     */
    public DownloadProgressDialog setData(int total, int fail, int success, int progress) {
        this.total = total;
        this.fail = fail;
        this.success = success;
        this.progress = progress;

        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_progress);

        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        // Views are bound first because refreshView and setListeners both use them.
        bindViews();
        refreshView();
        setListeners();
    }


    @Override
    public void show() {
        super.show();
        refreshView();
    }

    public interface CancelListener {
        void onCancel();
    }
}
