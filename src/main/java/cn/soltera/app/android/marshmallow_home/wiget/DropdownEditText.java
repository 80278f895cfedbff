package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.sufn.android.marshmallow_home.R;

/**
 * Text field with a drop-down arrow at its end; a tap on the arrow clicks the field, even while
 * it does not have focus yet.
 */
public class DropdownEditText extends AppCompatEditText {

    public DropdownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable arrow = ContextCompat.getDrawable(context, R.drawable.ic_edit_dropdown);
        // Bounds are set because setCompoundDrawables draws it at its own bounds.
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], arrow, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawables()[2];
        // Every touch on the arrow is consumed, so it neither focuses the field nor moves the
        // cursor; only the lift clicks.
        if (end != null && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
