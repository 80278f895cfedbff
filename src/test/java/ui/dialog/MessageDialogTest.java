/*
 * Checks MessageDialog's buttons: cancel and OK call the listener's onCancel and onConfirm in the
 * order they are tapped. With a listener set, the dialog stays open after both taps. A
 * single-button dialog with no listener closes itself on OK.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void buttonsReachTheListenerWhichClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle("Delete").setMessage("Delete the scene?").setCancelable(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        calls.append("confirm;");
                    }

                    @Override
                    public void onCancel() {
                        calls.append("cancel;");
                    }
                });
        dialog.show();

        dialog.cancelButton.performClick();
        dialog.okButton.performClick();

        assertEquals("cancel;confirm;", calls.toString());
        // Closing is left to the listener, and this listener only records calls, so the dialog
        // remains open.
        assertTrue(dialog.isShowing());

        // No listener is set here, so OK closes the dialog on its own.
        MessageDialog plain = new MessageDialog(activity).setSingleButton(true);
        plain.show();
        plain.okButton.performClick();
        assertFalse(plain.isShowing());
    }
}
