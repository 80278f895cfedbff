package ui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void hexFieldIsReadAsRgbAndShownWithoutAlpha() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] reported = {0};
        ColorPickerDialog dialog = new ColorPickerDialog(activity).setColor(0xFFFF8000)
                .setColorListener((color, shouldPropagate) -> reported[0] = color);
        dialog.show();
        assertEquals("FF8000", dialog.hexInput.getText().toString());

        dialog.hexInput.setText("00ff00");
        dialog.okButton.performClick();

        assertEquals(0xFE00FF00, reported[0]);
        assertEquals("00FF00", dialog.hexInput.getText().toString());
    }
}
