/*
 * Shows a clear icon in the end slot only while the field has focus and holds text. A tap released
 * over that slot empties the field. Visibility is recomputed after every text change and on each
 * focus change, and the other three compound drawables are kept as they are.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.sufn.android.marshmallow_home.R;

/**
 * Text field with a clear mark at its end while it has focus and text; a tap on the mark empties
 * it.
 */
public class ClearEditText extends AppCompatEditText {
    /**
     * Its bounds are set once in the constructor, because setCompoundDrawables, unlike the
     * WithIntrinsicBounds variant, needs them already set.
     */
    private final Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_edit_clear);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateIcon();
            }
        });
        updateIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right slot, which updateIcon fills with the clear icon or null.
        Drawable end = getCompoundDrawables()[2];
        // The hit zone is the icon's width just inside the right padding, measured from the view's
        // left edge. For example, width 600, padding 20 and icon 48 give x >= 532. Only the
        // release empties the field.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            // This triggers afterTextChanged, which hides the icon again.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateIcon() {
        Drawable[] drawables = getCompoundDrawables();
        boolean show = clearIcon != null && hasFocus() && length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? clearIcon : null, drawables[3]);
    }
}
