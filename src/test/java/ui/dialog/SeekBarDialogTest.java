/*
 * Checks that SeekBarDialog reports a moved bar: the progress listener receives the progress plus
 * the offset, and the stop listener receives the raw progress.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import com.sufn.android.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekBarDialogTest {

    @Test
    public void theDraggedValueReachesTheCaller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] changed = {0};
        int[] stopped = {0};
        SeekBarDialog dialog = new SeekBarDialog(activity).setOffset(10)
                .setProgressListener((text, value, byUser) -> changed[0] = value)
                .setStopListener(progress -> stopped[0] = progress);
        dialog.show();

        SeekBar bar = dialog.findViewById(R.id.seekBar);
        // With offset 10, progress 40 reaches the progress listener as 50.
        bar.setProgress(40);
        // setProgress sends no touch events, so the test calls the stop callback itself through
        // the shadow's registered listener.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        assertEquals(50, changed[0]);
        assertEquals(40, stopped[0]);
    }
}
