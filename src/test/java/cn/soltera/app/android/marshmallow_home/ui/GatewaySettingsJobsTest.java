/*
 * Covers a gateway's settings, opened from row 0 of the device list: the IG1-03 screen, the IG1-02
 * screen and the network repair over Bluetooth. Room and IG1-02 Wi-Fi changes are checked in the
 * gateway's record, host.gateway.device("G0001"). Wi-Fi written over Bluetooth is checked in
 * applied() of the Bluetooth gateway. Each Bluetooth flow also has two failure tests: Bluetooth
 * left off, where the first tap asks to turn it on and a second tap only warns, and a write the
 * phone reports as busy, which must end in fail_1.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import app.device.config.WifiUtils;
import standin.AppHost;
import standin.BleGatewayStandIn;

/** A gateway's settings from the device list: IG1-03 and IG1-02, and the network repair over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsJobsTest {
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

    @Test
    public void anIG103sRoomIsSetAndItsWiFiAndPasswordOverBluetooth() throws Exception {
        BleGatewayStandIn ble = UserSteps.bleGateway(host);
        // Row 0 is gateway G0001; the string argument picks whether its settings or its network
        // repair is opened.
        IG103Activity screen = UserSteps.openDevice(host, 0, R.string.device_mgmt_settings, IG103Activity.class);
        screen.findViewById(R.id.tv_room).performClick();
        UserSteps.tapInDialog(host, "Bedroom");
        // The room is saved as soon as it is picked; Bedroom is room 2.
        assertTrue(UserSteps.until(host, () -> host.gateway.device("G0001").get("room").getAsInt() == 2, 10000));

        screen.findViewById(R.id.tv_network).performClick();
        UserSteps.confirm(host); // connect over Bluetooth first
        // The progress dialog's Next appears once the Bluetooth link is up.
        assertTrue(UserSteps.until(host, () -> screen.progressDialog.findViewById(R.id.btn_next).isShown(), 15000));
        screen.progressDialog.findViewById(R.id.btn_next).performClick();
        // Mode, network and password are asked for in turn, each in its own dialog.
        UserSteps.tapInDialog(host, screen.getString(R.string.IG103_network_mode_1));
        UserSteps.tapInDialog(host, "HomeNet");
        UserSteps.enter(host, "new-secret");
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.IG103_network_success)));
        JsonObject wifi = ble.applied().getAsJsonObject("wifi");
        assertEquals("HomeNet", wifi.get("ssid").getAsString());
        assertEquals("new-secret", wifi.get("pwd").getAsString());
        // Negative closes the success dialog and leaves the user on the screen.
        UserSteps.dialog().findViewById(R.id.negative).performClick();
        screen.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(UserSteps.until(host, screen::isDestroyed, 5000));
        assertTrue(shadowOf(screen.gatt).isClosed()); // leaving the screen ends the Bluetooth link
    }

    @Test
    public void anIG103WithBluetoothLeftOffWarnsAgainInsteadOfScanning() throws Exception {
        // With Bluetooth off, the connect step asks for it to be turned on, and the test refuses.
        UserSteps.bluetoothOff(host);
        IG103Activity screen = UserSteps.openDevice(host, 0, R.string.device_mgmt_settings, IG103Activity.class);
        screen.findViewById(R.id.tv_network).performClick();
        UserSteps.confirm(host); // connect over Bluetooth
        UserSteps.declineBluetooth(screen);
        UserSteps.confirm(host); // the warning
        // The second attempt must show bluetooth_disabled instead of asking or scanning again.
        screen.findViewById(R.id.tv_network).performClick();
        UserSteps.confirm(host);
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.IG103_bluetooth_disabled)));
    }

    @Test
    public void anIG103sNetworkWriteThePhoneCannotQueueIsShownAsAFailure() throws Exception {
        UserSteps.bleGateway(host);
        IG103Activity screen = UserSteps.openDevice(host, 0, R.string.device_mgmt_settings, IG103Activity.class);
        screen.findViewById(R.id.tv_network).performClick();
        UserSteps.confirm(host);
        assertTrue(UserSteps.until(host, () -> screen.progressDialog.findViewById(R.id.btn_next).isShown(), 15000));
        // Set once connected, so only the network write that Next leads to is refused as busy.
        shadowOf(screen.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        screen.progressDialog.findViewById(R.id.btn_next).performClick();
        UserSteps.tapInDialog(host, screen.getString(R.string.IG103_network_mode_4));
        UserSteps.confirm(host);
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.IG103_network_fail_1)));
    }

    @Test
    public void anIG102sRoomIsSetItsWiFiSetAndUnset() throws Exception {
        // Changing the model before opening makes the gateway row open IG1Activity.
        host.gateway.device("G0001").addProperty("model", "IG1-02");
        IG1Activity screen = UserSteps.openDevice(host, 0, R.string.device_mgmt_settings, IG1Activity.class);
        host.gateway.device("G0001").addProperty("sn", "G0009"); // the gateway refuses a change for an sn it does not know
        screen.findViewById(R.id.tv_room).performClick();
        UserSteps.tapInDialog(host, "Bedroom");
        // Room 1 is the room the device had before Bedroom, room 2, was picked.
        assertTrue(UserSteps.until(host, () -> screen.room.getId() == 1, 10000)); // the picker marks the device's room again
        // The record is found under G0009 here and given its sn back, so the second pick is
        // accepted.
        host.gateway.device("G0009").addProperty("sn", "G0001");
        screen.findViewById(R.id.tv_room).performClick();
        UserSteps.tapInDialog(host, "Bedroom");
        assertTrue(UserSteps.until(host, () -> host.gateway.device("G0001").get("room").getAsInt() == 2, 10000));

        screen.findViewById(R.id.tv_ssid).performClick();
        UserSteps.confirm(host); // the phone is on the gateway's network
        // Cafe and its password are chosen in two dialogs in turn.
        UserSteps.tapInDialog(host, "Cafe");
        UserSteps.enter(host, "cafe-secret");
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.IG1_wifi_success_message)));
        assertEquals("Cafe", host.gateway.device("G0001").getAsJsonObject("wifi").get("ssid").getAsString());

        screen.findViewById(R.id.tv_network).performClick();
        UserSteps.confirm(host);
        // Mode 2 is the unset choice, confirmed in the next step.
        UserSteps.tapInDialog(host, screen.getString(R.string.IG1_network_mode_2));
        UserSteps.confirm(host); // unset the Wi-Fi
        // The success message is built with the same format string and value as the screen uses.
        assertTrue(UserSteps.dialogShows(host, String.format(screen.getString(R.string.IG1_wifi_unset_success_message), "IoT_xxxx")));
        // After the unset, the gateway records network mode 2.
        assertEquals(2, host.gateway.device("G0001").get("network").getAsInt());
    }

    @Test
    public void aGatewaysNetworkIsRepairedOverBluetoothWithThePhonesWiFi() throws Exception {
        WifiUtils.wifiManager = null; // a new app process: nothing cached from an earlier one
        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // The phone is reported as joined to HomeNet on a frequency in the 2.4 GHz band.
        WifiInfo phoneOn = ShadowWifiInfo.newInstance();
        shadowOf(phoneOn).setSSID("HomeNet");
        shadowOf(phoneOn).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(phoneOn);
        BleGatewayStandIn ble = UserSteps.bleGateway(host);

        NetworkRepairBluetoothActivity screen = UserSteps.openDevice(host, 0, R.string.network_repair_1_title,
                NetworkRepairBluetoothActivity.class);
        screen.findViewById(R.id.tv_ssid).performClick();
        UserSteps.confirm(host);
        // The wait dialog's Next appears once the Bluetooth link to the gateway is up.
        assertTrue(UserSteps.until(host, () -> screen.waitDialog.findViewById(R.id.btn_next).isShown(), 15000));
        screen.waitDialog.findViewById(R.id.btn_next).performClick();
        UserSteps.tapInDialog(host, screen.getString(R.string.IG103_wifi_manual));
        UserSteps.confirm(host); // the phone's own Wi-Fi, filled in
        UserSteps.enter(host, "home-secret");
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.network_repair_bluetooth_success_message)));
        // The SSID written to the gateway comes from the phone's connection info, not from typing.
        assertEquals("HomeNet", ble.applied().getAsJsonObject("wifi").get("ssid").getAsString());
        UserSteps.dialog().findViewById(R.id.negative).performClick();
        // Leaving the screen must end it; the check that follows is on its GATT link.
        screen.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(UserSteps.until(host, screen::isDestroyed, 5000));
        assertTrue(shadowOf(screen.gatt).isClosed()); // leaving the screen ends the Bluetooth link
    }

    @Test
    public void aNetworkRepairWithBluetoothLeftOffWarnsAgainInsteadOfScanning() throws Exception {
        UserSteps.bluetoothOff(host);
        NetworkRepairBluetoothActivity screen = UserSteps.openDevice(host, 0, R.string.network_repair_1_title,
                NetworkRepairBluetoothActivity.class);
        screen.findViewById(R.id.tv_ssid).performClick();
        UserSteps.confirm(host); // connect over Bluetooth
        UserSteps.declineBluetooth(screen);
        UserSteps.confirm(host); // the warning
        screen.findViewById(R.id.tv_ssid).performClick();
        UserSteps.confirm(host);
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.IG103_bluetooth_disabled)));
    }

    @Test
    public void aNetworkRepairWriteThePhoneCannotQueueIsShownAsAFailure() throws Exception {
        UserSteps.bleGateway(host);
        NetworkRepairBluetoothActivity screen = UserSteps.openDevice(host, 0, R.string.network_repair_1_title,
                NetworkRepairBluetoothActivity.class);
        // Starts from tv_network instead of tv_ssid, so it reaches the mode choice.
        screen.findViewById(R.id.tv_network).performClick();
        UserSteps.confirm(host);
        assertTrue(UserSteps.until(host, () -> screen.waitDialog.findViewById(R.id.btn_next).isShown(), 15000));
        // Set after the link is up, so only the later network write is refused.
        shadowOf(screen.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        screen.waitDialog.findViewById(R.id.btn_next).performClick();
        UserSteps.tapInDialog(host, screen.getString(R.string.IG103_network_mode_4));
        UserSteps.confirm(host);
        assertTrue(UserSteps.dialogShows(host, screen.getString(R.string.IG103_network_fail_1)));
    }
}
