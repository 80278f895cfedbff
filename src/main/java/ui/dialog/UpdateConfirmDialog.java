/*
 * Asks the user to confirm an app update in a non-cancellable floating dialog that shows the
 * version, the size and a message. Setters store values and return this for chaining, and
 * refreshView pushes them into the views bound in onCreate. show calls refreshView again after
 * super.show, so values changed between shows are displayed. Both buttons report to one listener
 * with confirm and cancel callbacks, or simply dismiss when no listener is set.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.device.config.SizeFormatter;

import com.sufn.android.marshmallow_home.R;

public class UpdateConfirmDialog extends Dialog {
    public Button negativeButton;
    public Button positiveButton;
    public TextView messageView;
    public TextView versionView;
    public TextView sizeView;
    public View dividerView;

    public ConfirmListener listener;
    public String messageText;
    public String versionText;
    /**
     * Raw size, turned into display text by SizeFormatter during refreshView.
     */
    public long size;
    /**
     * When true, only the positive button remains, and the divider between the buttons is hidden
     * with the negative one.
     */
    public boolean hideNegative = false;

    public UpdateConfirmDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public final void bindClicks() {
        // With a listener set, the dialog stays open and the listener decides whether to close it.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConfirm();
                } else {
                    dismiss();
                }
            }
        });

        // When hideNegative is set, this button is gone and cannot be tapped, so onCancel is not
        // reachable from it.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                } else {
                    dismiss();
                }
            }
        });
    }

    public final void bindViews() {
        negativeButton = this.findViewById(R.id.negative);
        positiveButton = this.findViewById(R.id.positive);
        messageView = this.findViewById(R.id.message);
        versionView = this.findViewById(R.id.tv_version);
        sizeView = this.findViewById(R.id.tv_size);
        dividerView = this.findViewById(R.id.column_line);
    }

    /**
     * Needs bindViews to have run first, since every view field is null before onCreate. Null
     * texts are passed straight to setText.
     */
    public final void refreshView() {
        versionView.setText(versionText);
        sizeView.setText(SizeFormatter.format(size, 0));
        messageView.setText(messageText);
        // Both branches set both views, so toggling hideNegative between shows takes effect on the
        // next refresh.
        if (hideNegative) {
            dividerView.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    public UpdateConfirmDialog setHideNegative(boolean hideNegative) {
        this.hideNegative = hideNegative;
        return this;
    }

    public UpdateConfirmDialog setMessage(String text) {
        this.messageText = text;
        return this;
    }

    public UpdateConfirmDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public UpdateConfirmDialog setSize(long size) {
        this.size = size;
        return this;
    }

    public UpdateConfirmDialog setVersion(String versionText) {
        this.versionText = versionText;
        return this;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_update_confirm);

        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        // Binding comes first because refreshView and bindClicks both use the view fields.
        bindViews();
        refreshView();
        bindClicks();
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the views exist on the first show and later setter changes show
        // up on each one.
        refreshView();
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
