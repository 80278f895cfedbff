/*
 * Checks ChoiceDialog in both of its modes under Robolectric. In single mode, tapping a row hands
 * that one item to the listener straight away. In multi mode, taps only change which rows are
 * ticked, and the positive button then reports the ticked items together as one list.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.sufn.android.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogTest {

    @Test
    public void tapHandsBackTheItemAndConfirmTheTickedOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<List<ChoiceItem>> results = new ArrayList<>();
        // The two items differ only in their third argument, and only a tap on the second one is
        // reported below.
        ChoiceItem offline = new ChoiceItem(1, "Gateway A", false, false);
        ChoiceItem online = new ChoiceItem(2, "Gateway B", true, false);
        ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setTitle("Gateway").setItems(Arrays.asList(offline, online)).setOnChoiceSelected(results::add).show();
        // Idling lets the RecyclerView lay out its rows; before that,
        // findViewHolderForAdapterPosition returns null.
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap on Gateway A reports nothing.
        assertEquals(0, results.size());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, results.size());
        // The single report is a one-item list holding Gateway B's value, 2.
        assertEquals(2, results.get(0).get(0).getValue());

        // The same results list is reused, so this dialog's report lands at index 1.
        ChoiceDialog multi = new ChoiceDialog(activity);
        // After taps on both rows, the report holds only Track 2, so Track 1, built with true,
        // ends up unticked.
        multi.setItems(Arrays.asList(new ChoiceItem(5, "Track 1", true), new ChoiceItem(6, "Track 2", false)))
                .setMultiSelect(true).setOnChoiceSelected(results::add).show();
        ShadowLooper.idleMainLooper();
        RecyclerView tracks = multi.findViewById(R.id.recycler_view);
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        tracks.findViewHolderForAdapterPosition(1).itemView.performClick();
        // In multi mode the taps alone add no report.
        assertEquals(1, results.size());
        multi.findViewById(R.id.positive).performClick();
        assertEquals(2, results.size());
        assertEquals(1, results.get(1).size());
        assertEquals(6, results.get(1).get(0).getValue());
    }
}
