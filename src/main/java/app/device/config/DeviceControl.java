package app.device.config;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.google.gson.Gson;

import control.CommandFrames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The commands sent over MQTT to the gateway of the current place. Each is one request
 * {seq, cmd, ...arguments} (cmd is the method's name) and returns its seq, or -1 when nothing was
 * sent (no place, no connection). The gateway answers {seq, ret, data}: the reply reaches the
 * screen's onMessageReceived, a missing one its onMqttEventCode(seq).
 */
public final class DeviceControl {
    private DeviceControl() {
    }

    /** The rooms of the home screen; expand (may be null) names what is open. */
    public static int queryDevices(JSONArray expand) {
        return send("queryDevices", "rooms", expand);
    }

    /** Lights by sn, else by subgroup and room (0: all); -1 (null sn) leaves a value as it is. */
    public static int lightControl(String sn, int subgroupId, int roomId, int on, double level, int kelvin, int rgb) {
        return send("lightControl", "sn", sn, "subgroup", subgroupId, "room", roomId, "on", on, "level", level,
                "kelvin", kelvin, "rgb", rgb);
    }

    /** action 0 stop, 1 open, 2 close, 3 go to percent (0..1). */
    public static int controlCurtain(String sn, int subgroupId, int roomId, int action, double percent) {
        return send("controlCurtain", "sn", sn, "subgroup", subgroupId, "room", roomId, "action", action, "percent", percent);
    }

    /** A switch's key pressed (state 1) or released (0). */
    public static int curtainAction(String sn, int button, int state) {
        return send("curtainAction", "sn", sn, "button", button, "state", state);
    }

    public static int switchAction(String sn, int relay, int state) {
        return send("switchAction", "sn", sn, "relay", relay, "state", state);
    }

    public static int sceneExec(int sceneId) {
        return send("sceneExec", "id", sceneId);
    }

    /** action: HomeRoomBean.Music.ACTION_*; data its value (id, seconds, volume, mode) or 0. */
    public static int musicControl(String sn, int action, Object data) {
        return send("musicControl", "sn", sn, "action", action, "data", data);
    }

    public static int musicPlayList(String sn) {
        return send("musicPlayList", "sn", sn);
    }

    /** Makes a device (sn), or the lights of a room and subgroup, blink. */
    public static int startFind(String sn, int roomId, int subgroup) {
        return send("startFind", "sn", sn, "room", roomId, "subgroup", subgroup);
    }

    public static int requestPlaceSettings() {
        return send("requestPlaceSettings");
    }

    /** Saves the place's rooms and subgroups (names, icons) on the gateway. */
    public static int savePlaceSettings(PlaceSettingsBean settings) {
        // The Gson output is re-parsed into JSONArrays so the lists nest as JSON and are not sent
        // as strings.
        try {
            Gson gson = new Gson();
            return send("savePlaceSettings", "settings", new JSONObject()
                    .put("rooms", new JSONArray(gson.toJson(settings.rooms)))
                    .put("lightsSubgroups", new JSONArray(gson.toJson(settings.lightsSubgroups)))
                    .put("curtainsSubgroups", new JSONArray(gson.toJson(settings.curtainsSubgroups))));
        } catch (JSONException e) {
            return -1;
        }
    }

    /** A page of devices, of the given types (null or empty: all), of one sn and room when given. */
    public static int requestDeviceList(int start, int count, String sn, List<Integer> devTypes, Integer room) {
        // A null room or devTypes goes out as JSON null.
        return send("requestDeviceList", "start", start, "count", count, "sn", sn, "devTypes", array(devTypes), "room", room);
    }

    public static int getDeviceGroups() {
        return send("getDeviceGroups");
    }

    public static int getScenes() {
        return send("getScenes");
    }

    public static int requestSceneConfig(int sceneId) {
        return send("requestSceneConfig", "id", sceneId);
    }

    /** Saves a scene on the gateway; nonce names the save, whose progress requestSaveProgress asks. */
    public static int saveScene(SceneBean scene, int nonce) {
        // The nonce travels with the save so requestSaveProgress can name the same save.
        return send("saveScene", "scene", scene.toJsonObject(), "nonce", nonce);
    }

    public static int requestSaveProgress(int nonce) {
        return send("requestSaveProgress", "nonce", nonce);
    }

    public static int queryDevice(String sn) {
        return send("queryDevice", "sn", sn);
    }

    public static int setRoom(String sn, int roomId) {
        return send("setRoom", "sn", sn, "room", roomId);
    }

    public static int sendSettings(String sn, int room, int subgroup) {
        return send("sendSettings", "sn", sn, "room", room, "subgroup", subgroup);
    }

    /** settings: DeviceBean fields and their new values. */
    public static int sendSaveSettings(String sn, JSONObject settings) {
        return send("sendSaveSettings", "sn", sn, "settings", settings);
    }

    public static int sendGetConfig(String sn) {
        return send("sendGetConfig", "sn", sn);
    }

    public static int queryWifiList() {
        return send("queryWifiList");
    }

    public static int configWifi(String ssid, String password) {
        return send("configWifi", "ssid", ssid, "pwd", password);
    }

    public static int unsetWifi() {
        return send("unsetWifi");
    }

    /** Starts (seconds > 0) or stops (0) the pairing scan of a gateway. */
    public static int requestScanStart(String gatewaySn, int seconds) {
        return send("requestScanStart", "sn", gatewaySn, "seconds", seconds);
    }

    /** The devices the pairing scan found, from start on (a page of them). */
    public static int requestScan(int start) {
        return send("requestScan", "start", start);
    }

    public static int notifyConfigDone() {
        return send("notifyConfigDone");
    }

    public static int queryUpdateList(int start, int count, String sn, List<Integer> types) {
        return send("queryUpdateList", "start", start, "count", count, "sn", sn, "devTypes", array(types));
    }

    /** Updates the devices of sns, or all of them when sns is null. */
    public static int startUpdate(List<String> sns) {
        // array(null) gives JSON null, which stands for all devices.
        return send("startUpdate", "sns", array(sns));
    }

    public static int checkUpdate() {
        return send("checkUpdate");
    }

    public static int stopUpdate() {
        return send("stopUpdate");
    }

    public static int listExtConfigs(String sn, int start, int count) {
        return send("listExtConfigs", "sn", sn, "start", start, "count", count);
    }

    /** data travels as hex, as in ExtConfigBean's JSON. */
    public static int saveExtConfig(String sn, int id, String name, byte[] data) {
        // The empty separator gives one unbroken hex string.
        return send("saveExtConfig", "sn", sn, "id", id, "name", name, "data", CommandFrames.toHex(data, ""));
    }

    public static int deleteExtConfig(String sn, int id) {
        return send("deleteExtConfig", "sn", sn, "id", id);
    }

    public static int pasteExtConfigs(String sn, List<ExtConfigBean> configs) {
        return send("pasteExtConfigs", "sn", sn, "list", ExtConfigBean.toJsonArray(configs));
    }

    /**
     * Null stays null, so send writes JSON null for it.
     */
    private static JSONArray array(List<?> list) {
        return list == null ? null : new JSONArray(list);
    }

    /**
     * arguments must alternate a String name and its value; an odd count runs past the end of the
     * array.
     */
    private static int send(String cmd, Object... arguments) {
        PlaceInfoBean place = PlaceStore.getCurrentPlace();
        // With no current place, no seq is used up.
        if (place == null) {
            return -1;
        }
        try {
            int seq = MessageBuilder.nextSeq();
            JSONObject request = new JSONObject().put("seq", seq).put("cmd", cmd);
            for (int i = 0; i < arguments.length; i += 2) {
                // JSONObject.put removes a key when its value is null, so null is written as
                // JSONObject.NULL to keep the key.
                request.put((String) arguments[i], arguments[i + 1] == null ? JSONObject.NULL : arguments[i + 1]);
            }
            // The topic is the place id. If publish fails, the seq is still consumed but -1 is
            // returned.
            return MyMqttService.publish(String.valueOf(place.getId()), request) ? seq : -1;
        } catch (JSONException e) {
            return -1;
        }
    }
}
