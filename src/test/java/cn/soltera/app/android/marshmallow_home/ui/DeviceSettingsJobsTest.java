/*
 * Exercises the device list and the settings screens of lights, music boxes and serial bridges by
 * tapping through them, and reads saved values back from host.gateway.device(sn), a JsonObject for
 * each serial number. The list's rows are taken by position: 0 is the gateway, 1 a light, 6 the
 * music box and 7 the serial bridge. toast() reads the newest Robolectric toast for the checks
 * that need one, and back() returns from a settings screen to the list. The serial-bridge tests
 * depend on the bridge's scenes and groups having loaded before the stored commands are opened.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.GatewayStandIn;

/** The device list and the settings screens of lights, music boxes and serial bridges. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobsTest {
    /**
     * Created fresh by startHosts for each test and shut down by stopHosts.
     */
    private AppHost host;

    @Before
    public void startHosts() throws Exception {
        host = new AppHost().startHosts();
    }

    @After
    public void stopHosts() throws Exception {
        host.stopHosts();
    }

    /**
     * Gives null when no toast was shown; the callers compare with a constant on the left of
     * equals, so a null result is simply false. The cast holds only for toasts whose view is a
     * TextView.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private void back() throws InterruptedException {
        // The screen is captured before the click, so the tap goes to the settings screen even
        // while the list is coming back.
        Activity screen = host.front();
        screen.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof DeviceMgmtActivity, 5000));
    }

    @Test
    public void theDeviceListShowsTheDevicesFindsOneAndOpensEachKindsSettings() throws Exception {
        DeviceMgmtActivity list = UserSteps.openFromMgmt(host, R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // The home starts with eight devices; adding lights elsewhere raises this count.
        assertTrue(UserSteps.until(host, () -> rows.getAdapter().getItemCount() == 8, 15000));
        // Tapping the description of row 1 sends a find to the light instead of opening its
        // settings, and the success toast confirms it.
        UserSteps.row(host, list, R.id.recycler_view, 1).findViewById(R.id.tv_desc).performClick();
        assertTrue(UserSteps.until(host, () -> list.getString(R.string.device_mgmt_find_success).equals(toast()), 5000));

        // screens and positions are parallel arrays: ILight goes with row 1, the music box with 6
        // and the serial bridge with 7.
        Class<?>[] screens = {ILightSettingsActivity.class, IMusic1SettingsActivity.class, ISerialSettings1Activity.class};
        int[] positions = {1, 6, 7};
        for (int i = 0; i < screens.length; i++) {
            Class<?> screen = screens[i];
            UserSteps.tapRow(host, list, R.id.recycler_view, positions[i]);
            // The simple name is the assertion message, so a failure names the screen that did not
            // open.
            assertTrue(screen.getSimpleName(), UserSteps.until(host, () -> screen.isInstance(host.front()), 10000));
            // Returning to the list before the next tapRow keeps the list activity in front.
            back();
        }
        // Row 0, the gateway, opens a network-repair dialog instead of a settings screen.
        UserSteps.tapRow(host, list, R.id.recycler_view, 0);
        assertTrue(UserSteps.dialogShows(host, list.getString(R.string.network_repair_1_title)));
    }

    @Test
    public void severalLightsGetARoomAndSubgroupWithTheProgressShownAndAreFound() throws Exception {
        LightSubgroupMgmtActivity subgroups = UserSteps.openFromMgmt(host, R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class);
        assertTrue(UserSteps.loaded(host, subgroups));
        // The title-bar action opens a dialog listing the lights to pick from.
        subgroups.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue(UserSteps.until(host, () -> UserSteps.dialog() != null
                && UserSteps.dialog().findViewById(R.id.recycler_view) != null, 10000));
        RecyclerView lights = UserSteps.dialog().findViewById(R.id.recycler_view);
        for (int position = 0; position < 2; position++) { // Ceiling 1 and 2
            // row is copied into an effectively final local so the lambda can capture it.
            int row = position;
            // The view holder exists only once the RecyclerView has laid out that row, so it is
            // polled for before the click.
            assertTrue(UserSteps.until(host, () -> lights.findViewHolderForAdapterPosition(row) != null, 5000));
            lights.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        // Confirming with two lights picked opens one ILightSettingsActivity for both.
        UserSteps.dialog().findViewById(R.id.positive).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof ILightSettingsActivity, 5000));
        ILightSettingsActivity screen = (ILightSettingsActivity) host.front();

        screen.findViewById(R.id.tv_room).performClick();
        UserSteps.tapInDialog(host, "Bedroom");
        screen.findViewById(R.id.tv_subgroup).performClick();
        UserSteps.tapInDialog(host, "Reading");
        screen.findViewById(R.id.tv_find).performClick();
        assertTrue(UserSteps.until(host, () -> screen.getString(R.string.ILight_settings_find_message).equals(toast()), 5000));
        screen.findViewById(R.id.btn_submit).performClick();
        // The progress dialog's success count reaches "2" when both lights have taken the change.
        assertTrue(UserSteps.until(host, () -> "2".equals(screen.progressDialog.successView.getText().toString()), 10000));
        for (String sn : new String[]{"L0001", "L0002"}) {
            // Bedroom is stored as room 2 and Reading as subgroup 2, and both lights must carry
            // both values.
            assertEquals(2, host.gateway.device(sn).get("room").getAsInt());
            assertEquals(2, host.gateway.device(sn).get("subgroup").getAsInt());
        }
    }

    @Test
    public void aLightsAdvancedSettingsAreSaved() throws Exception {
        // Row 1 is light L0001, opened from its first entry.
        UserSteps.openDevice(host, 1, 0, ILightSettingsActivity.class);
        // The action button is waited for before the tap, because a tap on a button not yet shown
        // would do nothing.
        assertTrue(UserSteps.until(host, () -> host.front().findViewById(R.id.btn_title_bar_action).isShown(), 10000));
        host.front().findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof ILightSettings2Activity, 5000));
        ILightSettings2Activity screen = (ILightSettings2Activity) host.front();

        screen.findViewById(R.id.tv_lightModel).performClick();
        UserSteps.tapInDialog(host, "RGB");
        // The PWM and power-up editors open as popup windows, so their views come from the latest
        // popup.
        screen.findViewById(R.id.cl_pwm).performClick();
        View pwm = shadowOf(host.app).getLatestPopupWindow().getContentView();
        pwm.findViewById(R.id.tv_pwmCh2).performClick();
        UserSteps.tapInDialog(host, "Red");
        pwm.findViewById(R.id.tv_ok).performClick();
        screen.findViewById(R.id.cl_pwrUp).performClick();
        View pwrUp = shadowOf(host.app).getLatestPopupWindow().getContentView();
        pwrUp.findViewById(R.id.tv_pwrUpMode).performClick();
        UserSteps.tapInDialog(host, "Scene"); // the light's stored scene is none of the place's, and none is picked
        pwrUp.findViewById(R.id.tv_ok).performClick();
        // The power-up popup is opened again and its view fetched anew; the earlier view belongs
        // to the popup already closed.
        screen.findViewById(R.id.cl_pwrUp).performClick();
        pwrUp = shadowOf(host.app).getLatestPopupWindow().getContentView();
        pwrUp.findViewById(R.id.tv_pwrUpMode).performClick();
        UserSteps.tapInDialog(host, "Brightness and colour temperature");
        pwrUp.findViewById(R.id.tv_pwrUpLevel).performClick();
        UserSteps.enter(host, "."); // no number: the dialog stays for one
        // Brightness is entered as a percent and stored as a fraction: 40 is saved as 0.4, 5 as
        // 0.05 and 90 as 0.9.
        UserSteps.enter(host, "40");
        pwrUp.findViewById(R.id.tv_pwrUpKelvin).performClick();
        UserSteps.enter(host, "3000");
        pwrUp.findViewById(R.id.tv_ok).performClick();
        // fields and values are parallel arrays; the times and the kelvin are stored as entered.
        int[] fields = {R.id.tv_levelMin, R.id.tv_levelMax, R.id.tv_onTransTime, R.id.tv_offTransTime};
        String[] values = {"5", "90", "800", "1200"};
        for (int i = 0; i < fields.length; i++) {
            screen.findViewById(fields[i]).performClick();
            UserSteps.enter(host, values[i]);
        }
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue(UserSteps.until(host, () -> screen.getString(R.string.save_success).equals(toast()), 10000));

        JsonObject light = host.gateway.device("L0001");
        assertEquals(2, light.get("lightModel").getAsInt());
        // The channels are compared as their JSON text, so both order and values must match.
        assertEquals("[87,82]", light.get("pwmChannels").toString());
        // The second mode choice replaces Scene, which would have had no scene to keep.
        assertEquals(3, light.get("pwrUpMode").getAsInt());
        // A tolerance of 1e-9 allows for floating-point rounding of the fractions.
        assertEquals(0.4, light.get("pwrUpLevel").getAsDouble(), 1e-9);
        assertEquals(3000, light.get("pwrUpKelvin").getAsInt());
        assertEquals(0.05, light.get("levelMin").getAsDouble(), 1e-9);
        assertEquals(0.9, light.get("levelMax").getAsDouble(), 1e-9);
        assertEquals(800, light.get("onTransTime").getAsInt());
        assertEquals(1200, light.get("offTransTime").getAsInt());
    }

    @Test
    public void aMusicBoxsRoomIsSaved() throws Exception {
        // Row 6 is music box M0001.
        IMusic1SettingsActivity screen = UserSteps.openDevice(host, 6, 0, IMusic1SettingsActivity.class);
        screen.findViewById(R.id.tv_room).performClick();
        UserSteps.tapInDialog(host, "Living room");
        screen.findViewById(R.id.btn_submit).performClick();
        // The gateway record is polled instead of a toast; Living room is room 1.
        assertTrue(UserSteps.until(host, () -> host.gateway.device("M0001").get("room").getAsInt() == 1, 10000));
    }

    @Test
    public void aSerialBridgesCommandForALightIsShownAndCopied() throws Exception {
        // Row 7 is serial bridge X0001.
        ISerialSettings1Activity screen = UserSteps.openDevice(host, 7, 0, ISerialSettings1Activity.class);
        screen.findViewById(R.id.tv_light).performClick();
        assertTrue(UserSteps.until(host, () -> UserSteps.dialog() != null
                && UserSteps.dialog().findViewById(R.id.recycler_view) != null, 5000));
        Dialog lights = UserSteps.dialog();
        RecyclerView rows = lights.findViewById(R.id.recycler_view);
        assertTrue(UserSteps.until(host, () -> rows.findViewHolderForAdapterPosition(0) != null, 5000));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The dialog's title-bar action confirms the light picked in the first row.
        lights.findViewById(R.id.btn_title_bar_action).performClick();
        // The first action is read from the resource array, so the tap matches whatever text the
        // app shows.
        UserSteps.tapInDialog(host, screen.getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action)[0]);
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.ISerial_Settings1_cmd_title)));
        String command = ((TextView) UserSteps.dialog().findViewById(R.id.message)).getText().toString();
        // The command text doubles as the failure message, so an empty command is shown in the
        // report.
        assertTrue(command, command.length() > 0);
        UserSteps.dialog().findViewById(R.id.positive).performClick();
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        // The positive button copies the shown command; the clipboard's first item must equal it
        // exactly.
        assertEquals(command, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aSerialBridgesStoredCommandsAreAddedEditedCopiedDeletedAndPasted() throws Exception {
        ISerialSettings1Activity first = UserSteps.openDevice(host, 7, 0, ISerialSettings1Activity.class);
        // a tap before the scenes and groups are in asks again, so the user taps once they are
        assertTrue(UserSteps.until(host, () -> first.deviceGroups != null, 10000));
        first.findViewById(R.id.tv_custom).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof ISerialSettings2Activity, 10000));
        ISerialSettings2Activity screen = (ISerialSettings2Activity) host.front();
        // The count text is formatted the way the screen shows it; count1 and "Evening" mark the
        // one stored command at the start.
        String count1 = screen.getString(R.string.ISerial_Settings2_count, 1);
        assertTrue(UserSteps.until(host, () -> host.texts().contains(count1) && host.texts().contains("Evening"), 10000));

        // Action 2 opens the form for a new command.
        screen.findViewById(R.id.btn_title_bar_action2).performClick();
        View form = shadowOf(host.app).getLatestPopupWindow().getContentView();
        form.findViewById(R.id.tv_id).performClick();
        UserSteps.enter(host, "2");
        form.findViewById(R.id.tv_name).performClick();
        UserSteps.enter(host, "Goodnight");
        form.findViewById(R.id.tv_wireless).performClick();
        // Two dialogs follow in turn: the kind of wireless target, then the scene itself.
        UserSteps.tapInDialog(host, "Scene");
        UserSteps.tapInDialog(host, "Night");
        form.findViewById(R.id.tv_serial).performClick();
        // The serial bytes are entered as hex text, as typed.
        UserSteps.enter(host, "AA 01");
        form.findViewById(R.id.tv_ok).performClick();
        String count2 = screen.getString(R.string.ISerial_Settings2_count, 2);
        assertTrue(UserSteps.until(host, () -> host.texts().contains(count2) && host.texts().contains("Goodnight"), 10000));

        // Row 0 is the existing Evening command; only its name is changed.
        UserSteps.row(host, screen, R.id.recycler_view, 0).findViewById(R.id.tv_modify).performClick();
        form = shadowOf(host.app).getLatestPopupWindow().getContentView();
        form.findViewById(R.id.tv_name).performClick();
        UserSteps.enter(host, "Evening light");
        form.findViewById(R.id.tv_ok).performClick();
        assertTrue(UserSteps.until(host, () -> host.texts().contains("Evening light"), 10000));

        // Copy is taken while both commands are listed, so the paste below brings back Goodnight
        // after it is deleted from row 1.
        screen.findViewById(R.id.btn_title_bar_action1).performClick();
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_copy).performClick();
        UserSteps.row(host, screen, R.id.recycler_view, 1).findViewById(R.id.tv_delete).performClick();
        UserSteps.confirm(host);
        // Deleting drops the count back to one.
        assertTrue(UserSteps.until(host, () -> host.texts().contains(count1), 10000));
        screen.findViewById(R.id.btn_title_bar_action1).performClick();
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_paste).performClick();
        UserSteps.confirm(host);
        // Pasting restores the count to two.
        assertTrue(UserSteps.until(host, () -> host.texts().contains(count2), 10000));
        assertTrue(host.texts().contains("Goodnight"));
    }

    @Test
    public void aTapOnTheTitleBarBeforeTheStoredCommandsAreInDoesNothing() throws Exception {
        ISerialSettings1Activity first = UserSteps.openDevice(host, 7, 0, ISerialSettings1Activity.class);
        assertTrue(UserSteps.until(host, () -> first.deviceGroups != null, 10000));
        // Closing the gateway here means the commands requested when the next screen opens get no
        // reply.
        host.gateway.close(); // the commands asked for do not come
        first.findViewById(R.id.tv_custom).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof ISerialSettings2Activity, 10000));
        // The test passes if this tap throws nothing while the commands are still missing.
        host.front().findViewById(R.id.rl_title_bar).performClick();
        // A new gateway on the same broker replaces the closed one in host.gateway before the test
        // ends.
        host.gateway = GatewayStandIn.start(host.broker.url());
    }

    @Test
    public void aSerialBridgesPortParametersAreSaved() throws Exception {
        // tv_config opens the port-parameter screen for bridge X0001.
        UserSteps.openDevice(host, 7, 0, ISerialSettings1Activity.class).findViewById(R.id.tv_config).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof ISerialSettings3Activity, 5000));
        Activity screen = host.front();
        screen.findViewById(R.id.tv_baud).performClick();
        UserSteps.tapInDialog(host, "115200");
        screen.findViewById(R.id.tv_parity).performClick();
        UserSteps.tapInDialog(host, "Even");
        screen.findViewById(R.id.tv_address).performClick();
        UserSteps.enter(host, "7");
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue(UserSteps.until(host, () -> screen.getString(R.string.save_success).equals(toast()), 10000));
        JsonObject serial = host.gateway.device("X0001").getAsJsonObject("serial");
        // B holds 115200 as picked, P is 1 for Even parity and DA holds the address 7.
        assertEquals(115200, serial.get("B").getAsInt());
        assertEquals(1, serial.get("P").getAsInt());
        assertEquals(7, serial.get("DA").getAsInt());
    }
}
