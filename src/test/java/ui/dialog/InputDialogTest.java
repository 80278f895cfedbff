/*
 * Checks InputDialog's limits: characters outside the allowed set are dropped, the text is cut to
 * the maximum length, and OK calls onConfirm only when the text meets the minimum length.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.sufn.android.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    @Test
    public void lengthAndCharacterLimitsHoldAndShortTextIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] confirmed = {0};
        InputDialog dialog = new InputDialog(activity);
        dialog.setMaxLength(4).setMinLength(3).setDigits("0123456789 ").setCallback(new InputDialog.InputDialogCallback() {
            @Override
            public void onConfirm() {
                confirmed[0]++;
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        EditText input = dialog.findViewById(R.id.et_input);

        input.setText("1a2b345");
        // The letters are dropped, leaving 12345, and the maximum of 4 cuts this to 1234.
        assertEquals("1234", dialog.getText());

        input.setText(" 12 ");
        dialog.findViewById(R.id.positive).performClick();
        // " 12 " fits the four-character limit yet is refused, so its spaces do not count toward
        // the minimum of 3.
        assertEquals(0, confirmed[0]);

        input.setText("123");
        dialog.findViewById(R.id.positive).performClick();
        // "123" reaches the minimum of 3, so onConfirm runs once.
        assertEquals(1, confirmed[0]);
    }
}
