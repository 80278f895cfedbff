/*
 * Collects one line of text. The setters configure the EditText, and setMaxLength and setDigits
 * both rebuild its input filters. The buttons go to the callback, which reads the text with
 * getText. Without a callback both buttons just close the dialog.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating dialog with a title and one text field, limited by length and allowed characters.
 * The buttons go to the callback, which checks the text and closes the dialog itself; confirm is
 * refused while the trimmed text is shorter than the minimum length.
 */
public class InputDialog extends Dialog {
    private final TextView titleView;
    private final EditText input;
    private final Button positiveButton;
    /**
     * A value of 0 or less means no length filter.
     */
    private int maxLength;
    /**
     * Defaults to 0, so even empty text passes the confirm check.
     */
    private int minLength;
    private String digits;
    private InputDialogCallback callback;

    public InputDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
        setContentView(R.layout.dialog_input);
        titleView = findViewById(R.id.title);
        input = findViewById(R.id.et_input);
        positiveButton = findViewById(R.id.positive);
        positiveButton.setOnClickListener(v -> {
            // Whitespace at either end does not count. With a minimum of 3, "  ab " trims to "ab"
            // of length 2, and the tap does nothing and shows no message.
            if (getText().trim().length() < minLength) {
                return;
            }
            if (callback != null) {
                callback.onConfirm();
            } else {
                dismiss();
            }
        });
        findViewById(R.id.negative).setOnClickListener(v -> {
            if (callback != null) {
                callback.onCancel();
            } else {
                dismiss();
            }
        });
    }

    public interface InputDialogCallback {
        void onConfirm();

        void onCancel();
    }

    public InputDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public InputDialog setHint(String hint) {
        input.setHint(hint);
        return this;
    }

    public InputDialog setText(String text) {
        input.setText(text);
        // Puts the cursor after the text.
        input.setSelection(input.getText().length());
        return this;
    }

    public InputDialog setInputType(int inputType) {
        input.setInputType(inputType);
        return this;
    }

    public InputDialog setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        applyFilters();
        return this;
    }

    public InputDialog setMinLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    /** Only these characters can be typed. */
    public InputDialog setDigits(String digits) {
        this.digits = digits;
        applyFilters();
        return this;
    }

    public InputDialog setPositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public InputDialog setCallback(InputDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Returns the raw text without trimming, although the confirm check trims it.
     */
    public String getText() {
        return input.getText().toString();
    }

    /**
     * Builds the whole list anew from both fields and replaces every filter on the field. Either
     * setter can therefore be called first, and each keeps the other's limit.
     */
    private void applyFilters() {
        List<InputFilter> filters = new ArrayList<>();
        if (digits != null) {
            // DigitsKeyListener is also an InputFilter; it drops typed or pasted characters that
            // are not in digits.
            filters.add(DigitsKeyListener.getInstance(digits));
        }
        if (maxLength > 0) {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        input.setFilters(filters.toArray(new InputFilter[0]));
    }
}
