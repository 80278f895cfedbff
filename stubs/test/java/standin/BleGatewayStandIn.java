// Stands in for an IG1-03 gateway on Bluetooth LE, on Robolectric's Bluetooth shadows: it
// advertises as "IoT_Gateway" with service 0xFFFF, accepts a GATT connection and answers JSON
// writes with a notification on the same characteristic: 0x0001 the new gateway's whole config,
// 0x0002 its network, 0x0003 {"seq"} the Wi-Fi networks it sees. Answers are {seq, ret, data}
// (ret 101: Wi-Fi without an SSID, 102: a Wi-Fi network it does not see).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BleGatewayStandIn {
    public static final UUID SERVICE = uuid(0xFFFF);
    public static final UUID CONFIG = uuid(0x0001);
    public static final UUID NETWORK = uuid(0x0002);
    public static final UUID SSIDS = uuid(0x0003);
    private static final String NAME = "IoT_Gateway";

    private final BluetoothDevice device;
    private final String sn;
    private JsonObject applied;

    public BleGatewayStandIn(String address, String sn) {
        this.sn = sn;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Shows the gateway to the scans started from now on; each call is one more advertisement heard. */
    public void advertise() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[9 + name.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xFF, (byte) 0xFF, (byte) (name.length + 1), 0x09}, 0, record, 0, 9);
        System.arraycopy(name, 0, record, 9, name.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** The last config or network message the gateway accepted, or null. */
    public JsonObject applied() {
        return applied;
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : new UUID[]{CONFIG, NETWORK, SSIDS}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = answer(c.getUuid(), new String(c.getValue(), StandardCharsets.UTF_8))
                        .toString().getBytes(StandardCharsets.UTF_8);
                new Handler(Looper.getMainLooper()).post(() -> {
                    c.setValue(answer);
                    app.onCharacteristicChanged(g, c, answer);
                });
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> {
            // a connection the app closed meanwhile gets no events, as on a phone
            if (!shadow.isClosed()) {
                app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    private JsonObject answer(UUID characteristic, String text) {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.add("seq", request.get("seq"));
        JsonArray ssids = new JsonArray();
        ssids.add("HomeNet");
        ssids.add("Neighbour");
        if (characteristic.equals(SSIDS)) {
            reply.addProperty("ret", 0);
            reply.add("data", ssids);
            return reply;
        }
        int network = request.get("network").getAsInt();
        JsonObject wifi = request.has("wifi") ? request.getAsJsonObject("wifi") : new JsonObject();
        String ssid = wifi.has("ssid") ? wifi.get("ssid").getAsString() : "";
        // 101: no network to join was given
        if (network != 1 && network != 2 && network != 4 || network == 1 && ssid.isEmpty()) {
            reply.addProperty("ret", 101);
            return reply;
        }
        // 102: the Wi-Fi network to join is not one the gateway sees
        if (network == 1 && !ssids.contains(wifi.get("ssid"))) {
            reply.addProperty("ret", 102);
            return reply;
        }
        applied = request;
        reply.addProperty("ret", 0);
        // its own access point's name, for the phone to join
        if (network == 2) {
            JsonObject data = new JsonObject();
            data.addProperty("ssid", "IoT_" + sn.substring(Math.max(0, sn.length() - 4)));
            reply.add("data", data);
        }
        return reply;
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
    }
}
