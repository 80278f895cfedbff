/*
 * Builds a message dialog in two steps. The setters only store the title, message, texts, icon and
 * button mode in fields, and show copies them into the views before showing the wrapped Dialog.
 * Setters called while the dialog is open therefore take effect only on the next show, except
 * setCancelable and setListener, which act at once.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

/**
 * Floating alert: optional icon and title, a message, and a negative and a positive button.
 * The buttons go to the listener, which closes the dialog itself; without a listener they only
 * close it. It holds its Dialog, so that setCancelable can be chained like the other setters.
 */
public class MessageDialog {
    /**
     * Protected so that subclasses can reach the Dialog and both buttons.
     */
    protected final Dialog dialog;
    protected TextView okButton;
    protected TextView cancelButton;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final View dividerView;

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private int iconRes;
    private boolean singleButton;
    private ConfirmDialogListener listener;

    public MessageDialog(Context context) {
        dialog = new Dialog(context, R.style.CommonFloatingDialog);
        dialog.setContentView(R.layout.dialog_message);
        // Starts not cancelable, so by default only the buttons close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        iconView = dialog.findViewById(R.id.iv_icon);
        titleView = dialog.findViewById(R.id.title);
        messageView = dialog.findViewById(R.id.message);
        dividerView = dialog.findViewById(R.id.column_line);
        okButton = dialog.findViewById(R.id.positive);
        cancelButton = dialog.findViewById(R.id.negative);
        // The default button texts come from string resources, and the text setters replace them.
        positiveText = context.getString(R.string.makesure);
        negativeText = context.getString(R.string.cancel);
        okButton.setOnClickListener(v -> {
            // The listener is read at tap time, so setListener works even after show.
            if (listener != null) {
                listener.onConfirm();
            } else {
                dismiss();
            }
        });
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            } else {
                dismiss();
            }
        });
    }

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setPositiveText(String text) {
        this.positiveText = text;
        return this;
    }

    public MessageDialog setNegativeText(String text) {
        this.negativeText = text;
        return this;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public MessageDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /** Hides the negative button and its divider. */
    public MessageDialog setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    /** Back and a touch outside close the dialog only when it is cancelable. */
    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public MessageDialog setListener(ConfirmDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // An icon resource of 0 means no icon: the view is hidden and no image is loaded.
        iconView.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
        }
        // A null or empty title hides the title view; the message view is never hidden.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleView.setText(title);
        messageView.setText(message);
        okButton.setText(positiveText);
        cancelButton.setText(negativeText);
        // Visibility is set both ways on each show, so turning single-button mode off later brings
        // both buttons back.
        cancelButton.setVisibility(singleButton ? View.GONE : View.VISIBLE);
        dividerView.setVisibility(singleButton ? View.GONE : View.VISIBLE);
        // Calling show again on an open dialog refreshes the views from the fields.
        dialog.show();
    }

    public void dismiss() {
        // Closes the wrapped Dialog; the button handlers call this when no listener is set.
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
