// Stands in for a place's gateway (IG1-03, the place manager) on the MQTT broker. It holds a small
// home (rooms, light and curtain subgroups, lights, a curtain, a switch, a music box, a serial
// bridge, scenes) and answers DeviceControl's requests on home/{place}/request/{client} with
// {seq, ret, data} on home/{place}/reply/{client}; control commands change its state and push
// {seq, ret, data:{sns}} on home/{place}/event/3. It serves every place it is asked about.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class GatewayStandIn implements AutoCloseable {
    private final MqttAsyncClient client;
    private final JsonObject settings = json("{rooms:[{id:1,icon:1,name:'Living room'},{id:2,icon:2,name:'Bedroom'}],"
            + "lightsSubgroups:[{id:1,icon:1,name:'Ceiling'},{id:2,icon:2,name:'Reading'}],"
            + "curtainsSubgroups:[{id:1,icon:1,name:'Windows'},{id:2,icon:2,name:'Terrace'}]}").getAsJsonObject();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> unpaired = new ArrayList<>();
    private final List<JsonObject> found = new ArrayList<>();
    private final JsonArray scenes = json("[{id:1,name:'Evening',roomId:1,executers:[{kind:2,devType:1,sn:'',subgroup:1,roomId:1,"
            + "instructs:[{type:4,on:1,delay:0}]}]},{id:2,name:'Night',roomId:0,executers:[]}]").getAsJsonArray();
    private final Map<String, JsonArray> extConfigs = new HashMap<>();
    private final Map<Integer, JsonObject> saves = new HashMap<>();
    private boolean scanning;
    private int updateState;
    /** The devices whose firmware is being updated. */
    private final List<String> updating = new ArrayList<>();
    private int eventSeq;

    private GatewayStandIn(String brokerUrl) throws MqttException {
        for (String d : new String[]{
                "{sn:'G0001',name:'Gateway',devType:4,model:'IG1-03',version:'1.0.0',room:1,state:1,placeManager:1,network:1,"
                        + "wifi:{ssid:'HomeNet',pwd:'home-secret',state:2,ip:'192.168.1.2'},eth:{ip:'',state:0}}",
                "{sn:'L0001',name:'Ceiling 1',devType:1,model:'ILight',version:'1.0.0',room:1,subgroup:1,state:1,on:1,level:0.8,kelvin:4000,rgb:16777215,"
                        + "kelvinMin:2700,kelvinMax:6500,levelMin:0.01,levelMax:1,currentMax:300,currentPhyMax:500,lightModel:1,pwmChannels:[87,67],"
                        + "pwmFreqMin:500,pwmFreqMax:2000,pwrUpMode:0,pwrUpLevel:1,pwrUpKelvin:4000,pwrUpRgb:16777215,pwrUpScene:0,"
                        + "onTransTime:500,offTransTime:500}",
                "{sn:'L0002',name:'Ceiling 2',devType:1,model:'ILight',version:'1.0.0',room:1,subgroup:1,state:1,on:0,level:0.5,kelvin:4000,rgb:-1}",
                "{sn:'L0003',name:'Bed lamp',devType:1,model:'ILight',version:'1.0.0',room:2,subgroup:2,state:1,on:1,level:0.3,kelvin:2700,rgb:-1}",
                "{sn:'C0001',name:'Window',devType:3,model:'IEC1-03',version:'1.0.0',room:1,subgroup:1,state:1,travel:0.3}",
                "{sn:'K0001',name:'Door keys',devType:2,model:'SF-KZA02',series:'IK3',version:'1.0.0',room:1,state:1,relays:[1,0],"
                        + "relaysNames:['Lamp','Fan'],buttons:{types:[0,1],subtypes:[0,0],rooms:[1,1],specs:[0,0],states:[0,0]}}",
                "{sn:'M0001',name:'Music',devType:5,model:'IMusic_1',version:'1.0.0',room:2,state:1,volume:0.5,playState:0,playMode:0,"
                        + "playingId:0,playingTime:0,playingWholeTime:180,avNames:['Morning','Rain','Sea']}",
                "{sn:'X0001',name:'Serial bridge',devType:6,model:'ISerial',version:'1.0.0',room:1,state:1,"
                        + "serial:{B:9600,D:8,P:0,S:1,F:0,DA:1}}"}) {
            devices.add(json(d).getAsJsonObject());
        }
        unpaired.add(json("{sn:'L0009',name:'New light',devType:1,model:'ILight',version:'1.0.0',room:0,subgroup:0,state:1,on:0,level:0.5,"
                + "kelvin:4000,rgb:-1}").getAsJsonObject());
        extConfigs.put("X0001", json("[{id:1,name:'Evening',data:'010502000000010202AA01',status:1}]").getAsJsonArray());
        client = new MqttAsyncClient(brokerUrl, "gateway-" + MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                onRequest(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect().waitForCompletion(5000);
        client.subscribe("home/+/request/+", 1).waitForCompletion(5000);
    }

    public static GatewayStandIn start(String brokerUrl) throws MqttException {
        return new GatewayStandIn(brokerUrl);
    }

    /** A device of the home, as the gateway holds it (DeviceBean fields). */
    public synchronized JsonObject device(String sn) {
        return find(sn);
    }

    /** One more new light near the gateway, under the sn given, for its pairing scan to find. */
    public synchronized void addNewLight(String sn) {
        JsonObject light = unpaired.get(0).deepCopy();
        light.addProperty("sn", sn);
        unpaired.add(light);
    }

    @Override
    public void close() throws MqttException {
        // a busy broker may not answer the disconnect in time: the connection is closed anyway
        client.disconnectForcibly(0, 2000);
        client.close();
    }

    private synchronized void onRequest(String topic, String text) {
        String[] parts = topic.split("/");
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        List<String> changed = new ArrayList<>();
        JsonObject reply = new JsonObject();
        reply.add("seq", request.get("seq"));
        int ret;
        try {
            ret = answer(request.get("cmd").getAsString(), request, reply, changed);
        } catch (RuntimeException e) {
            ret = 1;
        }
        reply.addProperty("ret", ret);
        // SceneAddActivity reads the result under an empty key
        reply.addProperty("", ret);
        publish("home/" + parts[1] + "/reply/" + parts[3], reply);
        if (!changed.isEmpty()) {
            JsonObject event = new JsonObject();
            event.addProperty("seq", ++eventSeq);
            event.addProperty("ret", 0);
            JsonObject data = new JsonObject();
            data.add("sns", strings(changed));
            event.add("data", data);
            publish("home/" + parts[1] + "/event/3", event);
        }
    }

    /** Fills reply.data and returns ret (0 success). */
    private int answer(String cmd, JsonObject r, JsonObject reply, List<String> changed) {
        switch (cmd) {
            case "queryDevices":
                reply.add("data", rooms(r.get("rooms")));
                return 0;
            case "lightControl":
                return lightControl(r, changed);
            case "controlCurtain":
                for (JsonObject c : select(str(r, "sn"), 3, r.get("room").getAsInt(), r.get("subgroup").getAsInt())) {
                    int action = r.get("action").getAsInt();
                    if (action != 0) {
                        c.addProperty("travel", action == 1 ? 1.0 : action == 2 ? 0.0 : r.get("percent").getAsDouble());
                    }
                    changed.add(c.get("sn").getAsString());
                }
                return changed.isEmpty() ? 1 : 0;
            case "switchAction":
            case "curtainAction":
                JsonObject sw = find(str(r, "sn"));
                boolean relay = cmd.equals("switchAction");
                JsonArray states = relay ? sw.getAsJsonArray("relays") : sw.getAsJsonObject("buttons").getAsJsonArray("states");
                states.set(r.get(relay ? "relay" : "button").getAsInt(), r.get("state"));
                changed.add(sw.get("sn").getAsString());
                return 0;
            case "sceneExec":
                return sceneExec(r.get("id").getAsInt(), changed);
            case "musicControl":
                return musicControl(find(str(r, "sn")), r.get("action").getAsInt(), r.get("data"), changed);
            case "musicPlayList":
                JsonObject music = find(str(r, "sn"));
                JsonObject list = new JsonObject();
                list.addProperty("avNum", music.getAsJsonArray("avNames").size());
                list.addProperty("avAllNamesCrc", crc(music));
                list.add("names", music.get("avNames"));
                reply.add("data", list);
                return 0;
            case "startFind":
                return select(str(r, "sn"), 0, r.get("room").getAsInt(), r.get("subgroup").getAsInt()).isEmpty() ? 1 : 0;
            case "requestPlaceSettings":
                reply.add("data", settings);
                return 0;
            case "savePlaceSettings":
                for (String key : new String[]{"rooms", "lightsSubgroups", "curtainsSubgroups"}) {
                    settings.add(key, r.getAsJsonObject("settings").get(key));
                }
                return 0;
            case "requestDeviceList":
            case "queryUpdateList":
                for (String sn : cmd.equals("queryUpdateList") && updateState == 3 ? updating : List.<String>of()) {
                    find(sn).addProperty("version", "1.1.0");
                }
                List<JsonObject> chosen = new ArrayList<>();
                for (JsonObject d : devices) {
                    if (typeIn(r, d) && (str(r, "sn") == null || str(r, "sn").equals(str(d, "sn")))) {
                        chosen.add(cmd.equals("requestDeviceList") ? d : updateInfo(d));
                    }
                }
                JsonObject page = page(chosen, r.get("start").getAsInt(), r.get("count").getAsInt());
                if (cmd.equals("queryUpdateList")) {
                    page.addProperty("globalState", updateState);
                    updateState = updateState == 1 ? 0 : updateState == 2 ? 3 : updateState;
                }
                reply.add("data", page);
                return 0;
            case "getDeviceGroups":
                reply.add("data", deviceGroups());
                return 0;
            case "getScenes":
                JsonArray summaries = new JsonArray();
                for (JsonElement s : scenes) {
                    JsonObject summary = s.getAsJsonObject().deepCopy();
                    summary.remove("executers");
                    summaries.add(summary);
                }
                reply.add("data", summaries);
                return 0;
            case "requestSceneConfig":
                reply.add("data", scene(r.get("id").getAsInt()));
                return reply.get("data") == null ? 1 : 0;
            case "saveScene":
                return saveScene(r.getAsJsonObject("scene"), r.get("nonce").getAsInt());
            case "requestSaveProgress":
                reply.add("data", saves.get(r.get("nonce").getAsInt()));
                return reply.get("data") == null ? 1 : 0;
            case "queryDevice":
            case "sendGetConfig":
                JsonObject device = find(str(r, "sn"));
                if (cmd.equals("sendGetConfig")) {
                    reply.add("data", device);
                } else {
                    reply.add("data", page(List.of(device), 0, 1));
                }
                return 0;
            case "setRoom":
            case "sendSettings":
            case "sendSaveSettings":
                JsonObject target = find(str(r, "sn"));
                JsonObject values = cmd.equals("sendSaveSettings") ? r.getAsJsonObject("settings") : r;
                for (String key : values.keySet()) {
                    if (!key.equals("seq") && !key.equals("cmd") && !key.equals("sn")) {
                        target.add(key, values.get(key));
                    }
                }
                changed.add(str(target, "sn"));
                return 0;
            case "queryWifiList":
                reply.add("data", json("['HomeNet','Neighbour','Cafe']"));
                return 0;
            case "configWifi":
            case "unsetWifi":
                JsonObject gateway = devices.get(0);
                boolean set = cmd.equals("configWifi");
                gateway.addProperty("network", set ? 1 : 2);
                gateway.add("wifi", json(set ? "{state:2,ip:'192.168.1.2'}" : "{state:0,ip:''}"));
                if (set) {
                    gateway.getAsJsonObject("wifi").add("ssid", r.get("ssid"));
                    gateway.getAsJsonObject("wifi").add("pwd", r.get("pwd"));
                }
                changed.add(str(gateway, "sn"));
                return 0;
            case "requestScanStart":
                scanning = r.get("seconds").getAsInt() > 0;
                return find(str(r, "sn")) == null ? 1 : 0;
            case "requestScan":
                if (scanning) {
                    devices.addAll(unpaired);
                    found.addAll(unpaired);
                    unpaired.clear();
                }
                // a reply holds one found device; the app asks for the rest from start (none sent: 0)
                reply.add("data", page(found, r.has("start") ? r.get("start").getAsInt() : 0, 1));
                return 0;
            case "notifyConfigDone":
                return 0;
            case "checkUpdate":
            case "startUpdate":
            case "stopUpdate":
                updateState = cmd.equals("checkUpdate") ? 1 : cmd.equals("startUpdate") ? 2 : 4;
                if (cmd.equals("startUpdate")) {
                    updating.clear();
                    for (JsonObject d : devices) {
                        if (r.get("sns") == null || r.get("sns").isJsonNull() || r.getAsJsonArray("sns").contains(d.get("sn"))) {
                            updating.add(str(d, "sn"));
                        }
                    }
                }
                return 0;
            case "listExtConfigs":
                List<JsonObject> configs = new ArrayList<>();
                for (JsonElement c : extConfigs.computeIfAbsent(str(r, "sn"), k -> new JsonArray())) {
                    configs.add(c.getAsJsonObject());
                }
                reply.add("data", page(configs, r.get("start").getAsInt(), r.get("count").getAsInt()));
                return 0;
            case "saveExtConfig":
            case "deleteExtConfig":
                JsonArray own = extConfigs.computeIfAbsent(str(r, "sn"), k -> new JsonArray());
                int id = r.get("id").getAsInt();
                boolean existed = false;
                for (int i = own.size() - 1; i >= 0; i--) {
                    if (own.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                        own.remove(i);
                        existed = true;
                    }
                }
                if (cmd.equals("saveExtConfig")) {
                    JsonObject config = new JsonObject();
                    config.addProperty("id", id);
                    config.add("name", r.get("name"));
                    config.add("data", r.get("data"));
                    config.addProperty("status", 1);
                    own.add(config);
                    return 0;
                }
                return existed ? 0 : 1;
            case "pasteExtConfigs":
                JsonArray pasted = r.getAsJsonArray("list").deepCopy();
                for (JsonElement c : pasted) {
                    c.getAsJsonObject().addProperty("status", 1);
                }
                extConfigs.put(str(r, "sn"), pasted);
                return 0;
            default:
                return 1;
        }
    }

    private int lightControl(JsonObject r, List<String> changed) {
        for (JsonObject light : select(str(r, "sn"), 1, r.get("room").getAsInt(), r.get("subgroup").getAsInt())) {
            if (r.get("on").getAsInt() >= 0) {
                light.add("on", r.get("on"));
            }
            if (r.get("level").getAsDouble() >= 0) {
                light.add("level", r.get("level"));
                light.addProperty("on", 1);
            }
            for (String key : new String[]{"kelvin", "rgb"}) {
                if (r.get(key).getAsInt() >= 0) {
                    light.add(key, r.get(key));
                }
            }
            changed.add(str(light, "sn"));
        }
        return changed.isEmpty() ? 1 : 0;
    }

    private int sceneExec(int id, List<String> changed) {
        JsonObject scene = scene(id);
        if (scene == null) {
            return 1;
        }
        for (JsonElement e : scene.getAsJsonArray("executers")) {
            JsonObject ex = e.getAsJsonObject();
            for (JsonObject d : select(str(ex, "sn"), ex.get("devType").getAsInt(), ex.get("roomId").getAsInt(), ex.get("subgroup").getAsInt())) {
                for (JsonElement i : ex.getAsJsonArray("instructs")) {
                    JsonObject in = i.getAsJsonObject();
                    int type = in.get("type").getAsInt();
                    if (type == 4 || type == 9) {
                        d.add("on", in.get(type == 4 ? "on" : "power"));
                    } else if (type == 5) {
                        d.addProperty("level", in.get("level").getAsDouble() / 65535);
                    } else if (type == 6 || type == 7) {
                        d.add(type == 6 ? "kelvin" : "rgb", in.get(type == 6 ? "kelvin" : "color"));
                    } else if (type == 8) {
                        d.addProperty("travel", in.get("openedPercent").getAsDouble() / 100);
                    }
                }
                changed.add(str(d, "sn"));
            }
        }
        return 0;
    }

    private int musicControl(JsonObject music, int action, JsonElement data, List<String> changed) {
        int names = music.getAsJsonArray("avNames").size();
        int playing = music.get("playingId").getAsInt();
        switch (action) {
            case 5:
            case 7:
                music.addProperty("playState", action == 5 ? 1 : 0);
                break;
            case 21:
            case 23:
                music.addProperty("playingId", (playing + (action == 23 ? 1 : names - 1)) % names);
                music.addProperty("playingTime", 0);
                break;
            case 29:
                music.add("playingId", data);
                music.addProperty("playState", 1);
                break;
            case 31:
                music.add("playingTime", data);
                break;
            case 33:
                music.add("volume", data);
                break;
            case 35:
                music.addProperty("volume", 0.0);
                break;
            case 37:
                music.add("playMode", data);
                break;
            default:
                return 1;
        }
        changed.add(str(music, "sn"));
        return 0;
    }

    private int saveScene(JsonObject scene, int nonce) {
        int id = scene.has("id") ? scene.get("id").getAsInt() : 0;
        int max = 0;
        for (JsonElement s : scenes) {
            JsonObject old = s.getAsJsonObject();
            if (old.get("name").equals(scene.get("name")) && old.get("id").getAsInt() != id) {
                return 2;
            }
            max = Math.max(max, old.get("id").getAsInt());
        }
        JsonObject old = scene(id);
        if (old == null) {
            id = max + 1;
            scene.addProperty("id", id);
        } else {
            scenes.remove(old);
        }
        scenes.add(scene);
        JsonObject progress = new JsonObject();
        progress.addProperty("completed", 1);
        progress.addProperty("id", id);
        // SceneAddActivity reads the saved scene's id under an empty key
        progress.addProperty("", id);
        progress.add("exceptions", new JsonArray());
        saves.put(nonce, progress);
        return 0;
    }

    /** The home screen's rooms: room 0 (the whole home) first; member lists only for what is open. */
    private JsonArray rooms(JsonElement expand) {
        JsonArray rooms = new JsonArray();
        JsonArray defs = json("[{id:0,icon:0,name:'Home'}]").getAsJsonArray();
        defs.addAll(settings.getAsJsonArray("rooms"));
        for (JsonElement def : defs) {
            JsonObject room = def.getAsJsonObject().deepCopy();
            int id = room.get("id").getAsInt();
            JsonObject open = null;
            for (JsonElement e : expand == null || expand.isJsonNull() ? new JsonArray() : expand.getAsJsonArray()) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) {
                    open = e.getAsJsonObject();
                }
            }
            List<JsonObject> lights = select(null, 1, id, 0);
            if (!lights.isEmpty()) {
                room.add("lights", group(lights, "lightsSubgroups", open == null ? null : open.getAsJsonObject("lights")));
            }
            List<JsonObject> curtains = select(null, 3, id, 0);
            if (!curtains.isEmpty()) {
                room.add("curtains", group(curtains, "curtainsSubgroups", open == null ? null : open.getAsJsonObject("curtains")));
            }
            room.add("switches", members(select(null, 2, id, 0), open != null && open.has("switches")));
            room.add("musics", members(select(null, 5, id, 0), open != null && open.has("musics")));
            JsonArray roomScenes = new JsonArray();
            for (JsonElement s : scenes) {
                if (id == 0 || s.getAsJsonObject().get("roomId").getAsInt() == id) {
                    JsonObject summary = new JsonObject();
                    for (String key : new String[]{"id", "name", "icon"}) {
                        if (s.getAsJsonObject().has(key)) {
                            summary.add(key, s.getAsJsonObject().get(key));
                        }
                    }
                    roomScenes.add(summary);
                }
            }
            JsonObject sceneList = new JsonObject();
            sceneList.addProperty("count", roomScenes.size());
            if (open != null && open.has("scenes")) {
                sceneList.add("list", roomScenes);
            }
            room.add("scenes", sceneList);
            rooms.add(room);
        }
        return rooms;
    }

    /** lights or curtains of a room: totals, then one entry per subgroup; devices for the open ones. */
    private JsonObject group(List<JsonObject> members, String subgroupsKey, JsonObject open) {
        JsonObject group = totals(members);
        JsonArray subgroups = new JsonArray();
        for (JsonElement def : settings.getAsJsonArray(subgroupsKey)) {
            int id = def.getAsJsonObject().get("id").getAsInt();
            List<JsonObject> in = new ArrayList<>();
            for (JsonObject d : members) {
                if (d.get("subgroup").getAsInt() == id) {
                    in.add(d);
                }
            }
            if (in.isEmpty()) {
                continue;
            }
            JsonObject subgroup = totals(in);
            for (String key : new String[]{"id", "name", "icon"}) {
                subgroup.add(key, def.getAsJsonObject().get(key));
            }
            int online = 0;
            int powerdown = 0;
            for (JsonObject d : in) {
                online += d.get("state").getAsInt() == 1 ? 1 : 0;
                powerdown += d.get("state").getAsInt() == 2 ? 1 : 0;
            }
            subgroup.addProperty("online", online);
            subgroup.addProperty("powerdown", powerdown);
            subgroup.addProperty("offline", in.size() - online - powerdown);
            boolean isOpen = false;
            for (JsonElement e : open == null || !open.has("subgroups") ? new JsonArray() : open.getAsJsonArray("subgroups")) {
                isOpen |= e.getAsJsonObject().get("id").getAsInt() == id;
            }
            if (isOpen) {
                JsonArray list = new JsonArray();
                in.forEach(list::add);
                subgroup.add("devices", list);
            }
            subgroups.add(subgroup);
        }
        group.add("subgroups", subgroups);
        return group;
    }

    /** on (any light on), level, kelvin and rgb of the first light that is on; travel on average. */
    private static JsonObject totals(List<JsonObject> members) {
        JsonObject t = new JsonObject();
        if (members.get(0).get("devType").getAsInt() == 3) {
            double travel = 0;
            for (JsonObject d : members) {
                travel += d.get("travel").getAsDouble();
            }
            t.addProperty("travel", travel / members.size());
            return t;
        }
        t.addProperty("on", 0);
        for (JsonObject d : members) {
            if (d.get("on").getAsInt() == 1 && t.get("on").getAsInt() == 0) {
                t.addProperty("on", 1);
                t.add("level", d.get("level"));
                t.add("kelvin", d.get("kelvin"));
                t.add("rgb", d.get("rgb"));
            }
        }
        return t;
    }

    private JsonObject members(List<JsonObject> members, boolean open) {
        JsonObject o = new JsonObject();
        o.addProperty("count", members.size());
        if (open) {
            JsonArray list = new JsonArray();
            for (JsonObject d : members) {
                JsonObject m = d.deepCopy();
                if (m.has("avNames")) {
                    m.addProperty("avNum", m.getAsJsonArray("avNames").size());
                    m.addProperty("avAllNamesCrc", crc(d));
                    m.remove("avNames");
                }
                if (m.has("buttons")) {
                    JsonObject b = m.getAsJsonObject("buttons");
                    JsonArray names = new JsonArray();
                    JsonArray rooms = new JsonArray();
                    for (int i = 0; i < b.getAsJsonArray("types").size(); i++) {
                        names.add("Key " + (i + 1));
                        rooms.add(roomName(b.getAsJsonArray("rooms").get(i).getAsInt()));
                    }
                    b.add("names", names);
                    b.add("rooms", rooms);
                }
                list.add(m);
            }
            o.add("devices", list);
        }
        return o;
    }

    private JsonArray deviceGroups() {
        JsonArray groups = new JsonArray();
        for (JsonElement room : settings.getAsJsonArray("rooms")) {
            int id = room.getAsJsonObject().get("id").getAsInt();
            JsonArray subIds = new JsonArray();
            for (JsonObject d : select(null, 1, id, 0)) {
                if (!subIds.contains(d.get("subgroup"))) {
                    subIds.add(d.get("subgroup"));
                }
            }
            if (subIds.size() > 0) {
                JsonObject group = new JsonObject();
                group.addProperty("roomId", id);
                group.add("subIds", subIds);
                groups.add(group);
            }
        }
        return groups;
    }

    /** A device's firmware state as the update list shows it (UpdateInfoBean fields). */
    private JsonObject updateInfo(JsonObject d) {
        JsonObject info = new JsonObject();
        info.add("sn", d.get("sn"));
        info.add("name", d.get("name"));
        info.add("label", d.get("model"));
        JsonObject part = new JsonObject();
        part.addProperty("name", "firmware");
        boolean updated = updating.contains(str(d, "sn"));
        part.addProperty("state", !updated ? 0 : updateState == 3 ? 6 : updateState == 2 ? 5 : 0);
        part.addProperty("progress", updated && updateState == 3 ? 100 : 0);
        part.add("version", d.get("version"));
        JsonArray parts = new JsonArray();
        parts.add(part);
        info.add("parts", parts);
        return info;
    }

    private static JsonObject page(List<JsonObject> all, int start, int count) {
        JsonObject page = new JsonObject();
        int from = Math.min(start, all.size());
        int to = Math.min(all.size(), from + count);
        JsonArray list = new JsonArray();
        all.subList(from, to).forEach(list::add);
        page.addProperty("start", from);
        page.addProperty("count", to - from);
        page.addProperty("total", all.size());
        page.add("list", list);
        return page;
    }

    /** One device by sn, or the devices of a type (0: any) in a room and subgroup (0: all). */
    private List<JsonObject> select(String sn, int devType, int room, int subgroup) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : devices) {
            if (sn != null && !sn.isEmpty() ? sn.equals(str(d, "sn"))
                    : (devType == 0 || d.get("devType").getAsInt() == devType)
                    && (room <= 0 || d.get("room").getAsInt() == room)
                    && (subgroup <= 0 || d.has("subgroup") && d.get("subgroup").getAsInt() == subgroup)) {
                list.add(d);
            }
        }
        return list;
    }

    private JsonObject find(String sn) {
        List<JsonObject> one = select(sn == null ? "-" : sn, 0, 0, 0);
        return one.isEmpty() ? null : one.get(0);
    }

    private JsonObject scene(int id) {
        for (JsonElement s : scenes) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private String roomName(int id) {
        for (JsonElement room : settings.getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("id").getAsInt() == id) {
                return str(room.getAsJsonObject(), "name");
            }
        }
        return "";
    }

    private static boolean typeIn(JsonObject request, JsonObject device) {
        JsonElement types = request.get("devTypes");
        return types == null || types.isJsonNull() || types.getAsJsonArray().size() == 0
                || types.getAsJsonArray().contains(device.get("devType"));
    }

    private static int crc(JsonObject music) {
        CRC32 crc = new CRC32();
        crc.update(music.get("avNames").toString().getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    private void publish(String topic, JsonObject message) {
        try {
            client.publish(topic, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }
}
