/*
 * Checks DelayButtonDialog's countdown. Showing it with a delay disables OK and shows the seconds
 * left on it. When the countdown ends, OK is enabled, takes the positive text and fires its
 * listener without any tap. Dismissing the dialog stops the countdown, and a repeated show runs
 * only one countdown.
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DelayButtonDialogTest {

    @Test
    public void countdownReEnablesOkAndFiresItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] fired = {false};
        DelayButtonDialog dialog = new DelayButtonDialog(activity);
        // The label reads "OK (3 s)" during the countdown and takes "Go on" only once it ends.
        dialog.setOkDelay(3).setOkListener(() -> fired[0] = true).setPositiveText("Go on");
        dialog.show();
        assertFalse(dialog.okButton.isEnabled());
        assertEquals("OK (3 s)", dialog.okButton.getText().toString());
        assertFalse(fired[0]);

        // Robolectric runs the animation frames to the end while the looper idles.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(dialog.okButton.isEnabled());
        assertEquals("Go on", dialog.okButton.getText().toString());
        // The listener has fired even though OK was never clicked.
        assertTrue(fired[0]);
    }

    @Test
    public void aClosedDialogFiresNothingAndASecondShowCountsDownOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A counter rather than a flag, so that a countdown firing twice would show up.
        int[] fired = {0};
        DelayButtonDialog dialog = new DelayButtonDialog(activity);
        dialog.setOkDelay(3).setOkListener(() -> fired[0]++);
        dialog.show();
        dialog.dismiss();
        // Four seconds is longer than the 3-second delay, so a countdown still running after
        // dismiss would have fired.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(0, fired[0]);

        dialog.show();
        // Showing an already showing dialog must not start a second countdown; the test expects
        // exactly one fire.
        dialog.show();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, fired[0]);
    }
}
