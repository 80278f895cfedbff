/*
 * Checks the hex field of ColorPickerDialog. An opaque colour is shown as six hex digits with its
 * alpha dropped, and typed hex is read as RGB when OK is tapped. Text that is not hex brings an
 * error toast instead, reports no colour and leaves the dialog open.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.sufn.android.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void hexFieldIsReadAsRgbAndShownWithoutAlpha() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda write the result, since a lambda can only capture
        // effectively final locals.
        int[] reported = {0};
        ColorPickerDialog dialog = new ColorPickerDialog(activity).setColor(0xFFFF8000)
                .setColorListener((color, shouldPropagate) -> reported[0] = color);
        dialog.show();
        // 0xFFFF8000 is shown as FF8000, without the alpha byte FF.
        assertEquals("FF8000", dialog.hexInput.getText().toString());

        dialog.hexInput.setText("00ff00");
        dialog.okButton.performClick();

        // The reported colour is the field's RGB, 00FF00, with alpha FE, and the field is
        // rewritten in upper case.
        assertEquals(0xFE00FF00, reported[0]);
        assertEquals("00FF00", dialog.hexInput.getText().toString());
    }

    @Test
    public void textThatIsNotHexIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] reported = {0};
        ColorPickerDialog dialog = new ColorPickerDialog(activity).setColor(0xFFFF8000)
                .setColorListener((color, shouldPropagate) -> reported[0] = color);
        dialog.show();

        // said to the field by voice: set whole, past the field's hex key filter
        Bundle said = new Bundle();
        said.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "red");
        dialog.hexInput.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_TEXT, said);
        dialog.okButton.performClick();
        // Idling lets a toast that was posted to the main looper be shown before ShadowToast is
        // asked about it.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.dialog_ilight_control_color_invalid),
                android.R.id.message));
        // The reported value is still its starting 0, so the listener was never called.
        assertEquals(0, reported[0]);
        assertTrue(dialog.isShowing());
    }
}
