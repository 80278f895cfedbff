package app.device.config;

import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The JSON messages written to a gateway over Bluetooth LE (service 0xFFFF): 0x0001 the whole
 * config of a new gateway, 0x0002 its network, 0x0003 {"seq"} asks for the Wi-Fi networks it sees.
 * Each carries a fresh "seq", which the gateway's answer repeats; DeviceControl's MQTT requests
 * take their seq from the same counter.
 */
public final class MessageBuilder {
    /**
     * Shared with DeviceControl; atomic because seqs are drawn from more than one thread.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private MessageBuilder() {
    }

    /** 1, 2, … up to Integer.MAX_VALUE, then 1 again; never -1, which means "not sent". */
    public static int nextSeq() {
        // The first call gives 1. After a wrap the count restarts at 1, never 0 or negative.
        return SEQ.updateAndGet(n -> n == Integer.MAX_VALUE ? 1 : n + 1);
    }

    /**
     * A new gateway's config: gatewayMode 0 master (manages the place) or 1 slave, its room, its
     * network (1 Wi-Fi, 2 own access point, 4 Ethernet), the place it joins and the nonce that
     * marks this session.
     */
    public static String buildConfigMessage(int gatewayMode, int roomId, int networkMode, String ssid, String password,
                                            PlaceInfoBean place, int nonce) {
        try {
            // sn is null here, so the config message carries no "sn".
            JSONObject message = network(null, networkMode, ssid, password);
            message.put("mode", gatewayMode);
            message.put("room", roomId);
            // Without a place, the "place" key is left out.
            if (place != null) {
                message.put("place", new JSONObject().put("id", place.getId()).put("name", place.getName()));
            }
            message.put("nonce", nonce);
            return message.toString();
        } catch (JSONException e) {
            // A JSON error becomes unchecked, so callers need no catch.
            throw new IllegalArgumentException(e);
        }
    }

    /** A gateway's network: 1 joins the Wi-Fi ssid, 2 opens its own access point, 4 uses Ethernet. */
    public static String buildNetworkConfig(String sn, int networkMode, String ssid, String password) {
        try {
            return network(sn, networkMode, ssid, password).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject network(String sn, int networkMode, String ssid, String password) throws JSONException {
        JSONObject message = new JSONObject();
        // Every message built here takes a new seq, the config message included.
        message.put("seq", nextSeq());
        if (sn != null) {
            message.put("sn", sn);
        }
        message.put("network", networkMode);
        // Only mode 1 carries Wi-Fi credentials; a null password is sent as "".
        if (networkMode == 1) {
            message.put("wifi", new JSONObject().put("ssid", ssid).put("pwd", password == null ? "" : password));
        }
        return message;
    }
}
