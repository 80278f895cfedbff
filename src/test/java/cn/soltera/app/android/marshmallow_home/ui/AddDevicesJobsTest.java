/*
 * Drives the add-device screens under Robolectric, starting each test from the device-management
 * screen and asserting which activity comes to the front after each tap. Each test gets a new
 * AppHost in startHosts, and stopHosts shuts it down afterwards. The first two tests run through
 * the gateway's pairing scan, once by type and once automatically. The last three run through the
 * IG1-03 Bluetooth flow, and two of them reach its second step through openIG103Step2. Screens and
 * scan results arrive asynchronously, so every check after a tap polls through UserSteps.until
 * with a time limit.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.config.DeviceControl;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import standin.AppHost;
import standin.BleGatewayStandIn;

/** Adding devices: by type through a gateway's pairing scan, automatically, and a new IG1-03 over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class AddDevicesJobsTest {
    /**
     * Holds the app and the gateway that the screens talk to; front() gives the activity currently
     * on top.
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

    @Test
    public void addingByTypeGoesThroughTheStepsToTheGatewaysScanFindingTheNewLights() throws Exception {
        // Adds a light to the gateway before the chooser opens, so the pairing scan has something
        // new to report.
        host.gateway.addNewLight("L0010");
        AddDevicesActivity chooser = UserSteps.openFromMgmt(host, R.id.tv_add_device, AddDevicesActivity.class);
        assertTrue(UserSteps.loaded(host, chooser));
        UserSteps.tapRow(host, chooser, R.id.recycler_view, 3); // IEC1-03: the one online gateway is taken
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddIEC1Step1Activity, 5000));
        // Ticks the blink box before Next; step 1 is left only through btn_next.
        host.front().findViewById(R.id.cb_blink).performClick();
        host.front().findViewById(R.id.btn_next).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddIEC1Step2Activity, 5000));
        RecyclerView found = host.front().findViewById(R.id.recycler_view);
        // found is read once, so each poll counts the same adapter; the scan gets a longer limit
        // than the screen changes.
        assertTrue(UserSteps.until(host, () -> found.getAdapter().getItemCount() == 2, 15000)); // one light a page
        assertTrue(host.texts().contains("New light"));
        host.front().findViewById(R.id.btn_done).performClick();
        // Done on step 2 returns to the device-management list, not to the chooser.
        assertTrue(UserSteps.until(host, () -> host.front() instanceof DeviceMgmtActivity, 5000));
    }

    @Test
    public void addingAutomaticallyCountsEveryPageOfWhatTheScanFindsAndDoneLeadsToTheDeviceList() throws Exception {
        host.gateway.addNewLight("L0010");
        // tv_auto skips the type rows and opens automatic adding directly.
        UserSteps.openFromMgmt(host, R.id.tv_add_device, AddDevicesActivity.class).findViewById(R.id.tv_auto).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddDevicesAutoActivity, 5000));
        // Both conditions are polled together, so the Done click that follows finds the button
        // enabled.
        assertTrue(UserSteps.until(host, () -> host.texts().contains("x2") && host.front().findViewById(R.id.btn_done).isEnabled(), 15000)); // one light a page
        host.front().findViewById(R.id.btn_done).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof DeviceMgmtActivity, 5000));
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        // The two lights counted by "x2" make up the difference from the eight rows of the
        // untouched list.
        assertTrue(UserSteps.until(host, () -> list.getAdapter().getItemCount() == 10, 10000)); // the home's eight and the new lights
    }

    @Test
    public void aNewIG103IsAddedOverBluetoothToAPlaceWithNoRoomsYetAfterAWiFiItDoesNotSeeIsRefused() throws Exception {
        // applied() on this object returns the configuration the app writes over Bluetooth, as
        // JSON.
        BleGatewayStandIn gateway = UserSteps.bleGateway(host);
        AddDevicesActivity chooser = UserSteps.openFromMgmt(host, R.id.tv_add_device, AddDevicesActivity.class);
        gateway.advertise(); // heard twice before the screen's scan stops
        // Stores an empty PlaceSettingsBean, so the place has no rooms by the time the chooser has
        // loaded.
        DeviceControl.savePlaceSettings(new PlaceSettingsBean());
        assertTrue(UserSteps.loaded(host, chooser));
        // Row 0 of the chooser is the IG1-03 entry.
        UserSteps.tapRow(host, chooser, R.id.recycler_view, 0);
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddIG103Step1Activity, 5000));
        host.front().findViewById(R.id.btn_next).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddIG103Step2Activity, 5000));
        AddIG103Step2Activity step = (AddIG103Step2Activity) host.front();
        // The scan dialog shows Next once a gateway has been heard.
        assertTrue(UserSteps.until(host, () -> step.scanDialog.findViewById(R.id.btn_next).isShown(), 15000));
        step.scanDialog.findViewById(R.id.btn_next).performClick();
        assertTrue(UserSteps.loaded(host, step));

        step.findViewById(R.id.tv_network).performClick();
        // Network mode 1 with a manual SSID the gateway cannot see, so this first Add ends in
        // fail_102.
        UserSteps.tapInDialog(host, step.getString(R.string.add_IG1_03_step2_network_mode_1));
        step.findViewById(R.id.tv_ssid).performClick();
        UserSteps.tapInDialog(host, step.getString(R.string.add_IG1_03_step2_ssid_manual));
        UserSteps.enter(host, "Elsewhere");
        ((EditText) step.findViewById(R.id.et_password)).setText("home-secret");
        step.findViewById(R.id.btn_add).performClick();
        assertTrue(UserSteps.dialogShows(host, step.getString(R.string.add_IG1_03_step2_fail_102)));
        // Dismissing the failure keeps the user on step 2 with the mode and password still filled
        // in.
        UserSteps.dialog().findViewById(R.id.positive).performClick();

        step.findViewById(R.id.tv_ssid).performClick();
        // Picking HomeNet from the list is the only change, so the second Add reuses the same
        // password.
        UserSteps.tapInDialog(host, "HomeNet");
        step.findViewById(R.id.btn_add).performClick();
        assertTrue(UserSteps.dialogShows(host, step.getString(R.string.add_IG1_03_step2_success)));
        assertEquals(1, gateway.applied().get("room").getAsInt()); // the screen's default room
        assertEquals("HomeNet", gateway.applied().getAsJsonObject("wifi").get("ssid").getAsString());
        // The double advertisement may open more than one connection; the loop passes only if
        // every one except step.gatt is closed.
        for (BluetoothGatt connection : shadowOf(step.gatt.getDevice()).getBluetoothGatts()) {
            assertTrue(connection == step.gatt || shadowOf(connection).isClosed()); // the one to the first advertisement
        }
        UserSteps.dialog().findViewById(R.id.positive).performClick();
        // Confirming the success dialog goes to MainActivity rather than back to the device list.
        assertTrue(UserSteps.until(host, () -> host.front() instanceof MainActivity, 5000));
    }

    @Test
    public void addingAnIG103WithBluetoothLeftOffWarnsAgainInsteadOfScanning() throws Exception {
        // Bluetooth is off before the screens open, so step 2 asks for it to be turned on.
        UserSteps.bluetoothOff(host);
        AddIG103Step2Activity step = openIG103Step2();
        UserSteps.declineBluetooth(step);
        UserSteps.dialog().findViewById(R.id.negative).performClick(); // stay on the screen
        // After the refusal and staying on the screen, Add starts a new attempt, which must warn
        // again instead of scanning.
        step.findViewById(R.id.btn_add).performClick();
        UserSteps.confirm(host); // go on: scan again
        assertTrue(UserSteps.dialogShows(host, step.getString(R.string.add_IG1_03_step2_bluetooth_disabled)));
    }

    @Test
    public void aNewIG103sConfigWriteThePhoneCannotQueueIsShownAsAFailure() throws Exception {
        UserSteps.bleGateway(host);
        AddIG103Step2Activity step = openIG103Step2();
        assertTrue(UserSteps.until(host, () -> step.scanDialog.findViewById(R.id.btn_next).isShown(), 15000));
        step.scanDialog.findViewById(R.id.btn_next).performClick();
        // Set after the connection is made, so only the later configuration write is refused as
        // busy.
        shadowOf(step.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        step.findViewById(R.id.tv_network).performClick();
        // Mode 3 is picked, and no SSID or password is entered before Add.
        UserSteps.tapInDialog(host, step.getString(R.string.add_IG1_03_step2_network_mode_3));
        step.findViewById(R.id.btn_add).performClick();
        assertTrue(UserSteps.dialogShows(host, step.getString(R.string.add_IG1_03_step2_fail_1)));
    }

    /**
     * Opens the chooser and walks to IG1-03 step 2; it sets no Bluetooth state, so callers do that
     * first.
     */
    private AddIG103Step2Activity openIG103Step2() throws Exception {
        AddDevicesActivity chooser = UserSteps.openFromMgmt(host, R.id.tv_add_device, AddDevicesActivity.class);
        assertTrue(UserSteps.loaded(host, chooser));
        UserSteps.tapRow(host, chooser, R.id.recycler_view, 0);
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddIG103Step1Activity, 5000));
        host.front().findViewById(R.id.btn_next).performClick();
        assertTrue(UserSteps.until(host, () -> host.front() instanceof AddIG103Step2Activity, 5000));
        return (AddIG103Step2Activity) host.front();
    }
}
