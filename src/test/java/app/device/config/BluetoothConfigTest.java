package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.BleGatewayStandIn;

/** A gateway's network set over Bluetooth LE as the gateway screens do it: scan, connect, write, answer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConfigTest {
    private final List<String> answers = new ArrayList<>();
    private BluetoothGatt gatt;

    @Test
    public void networkConfigWriteIsAnswered() throws Exception {
        BleGatewayStandIn gateway = new BleGatewayStandIn("00:11:22:33:44:55", "G0001");
        gateway.advertise();
        connect();

        write(BleGatewayStandIn.NETWORK, MessageBuilder.buildNetworkConfig("G0001", 1, "HomeNet", "secret"));
        JSONObject answer = new JSONObject(answers.get(0));
        assertEquals(0, answer.getInt("ret"));
        assertEquals("secret", gateway.applied().getAsJsonObject("wifi").get("pwd").getAsString());

        // Wi-Fi without an SSID is refused, with the seq of its own request
        String refused = MessageBuilder.buildNetworkConfig("G0001", 1, "", "");
        write(BleGatewayStandIn.NETWORK, refused);
        assertEquals(101, new JSONObject(answers.get(1)).getInt("ret"));
        assertEquals(new JSONObject(refused).getInt("seq"), new JSONObject(answers.get(1)).getInt("seq"));
    }

    private void connect() {
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.requestMtu(512);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                g.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                g.setCharacteristicNotification(g.getService(BleGatewayStandIn.SERVICE).getCharacteristic(BleGatewayStandIn.NETWORK), true);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                answers.add(new String(c.getValue(), StandardCharsets.UTF_8));
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleGatewayStandIn.SERVICE))
                .setDeviceName("IoT_Gateway").build();
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        gatt = result.getDevice().connectGatt(RuntimeEnvironment.getApplication(), false, callback);
                    }
                });
        ShadowLooper.idleMainLooper();
    }

    private void write(java.util.UUID characteristic, String message) {
        BluetoothGattCharacteristic c = gatt.getService(BleGatewayStandIn.SERVICE).getCharacteristic(characteristic);
        c.setValue(message);
        gatt.writeCharacteristic(c);
        ShadowLooper.idleMainLooper();
    }
}
