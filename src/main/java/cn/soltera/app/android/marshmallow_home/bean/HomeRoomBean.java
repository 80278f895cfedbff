/*
 * Keeps one process-wide, in-memory list of the rooms of the current place, each with optional
 * device groups (lights, curtains, switches, music players, scenes and power figures), and keeps
 * it in step with JSON snapshots. updateFromJson merges a snapshot in three passes: it marks every
 * cached room and group deleted, clears the mark on each one the snapshot names, then removes
 * whatever is still marked and re-sorts. toJsonArray writes the same shape back, and saveData
 * stores it in a SpHelper store under a key built from the current place id. getRooms reloads from
 * that store when the list is empty. The setters setExpand, setFavorite and setFocusDevice, and
 * Music.updateAvNames, write the whole list back right away.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import app.device.config.PlaceStore;

import util.SpHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonParser;

import com.google.gson.reflect.TypeToken;

/**
 * Room entry; every nested group field may be null, and callers check with the has… methods or use
 * the getters that return 0, 0.0 or null for a missing group.
 */
public class HomeRoomBean {
    /**
     * Device-group codes stored in focusDevice and tested by supportsDevice; getEffectiveFocus
     * falls back through them in the order light, curtain, switch, music, scene, power when the
     * stored code has no matching group.
     */
    public static final int FOCUS_DEVICE_CURTAIN = 2;
    public static final int FOCUS_DEVICE_LIGHT = 1;
    public static final int FOCUS_DEVICE_MUSIC = 4;
    public static final int FOCUS_DEVICE_POWER = 98;
    public static final int FOCUS_DEVICE_SCENE = 99;
    public static final int FOCUS_DEVICE_SWITCH = 3;
    private static final String TAG = "HomeRoomBean";
    /**
     * The single shared room list: every static method reads or edits it in place, and getRooms
     * returns this live list, so a caller that holds it sees later merges, removals and re-sorts.
     */
    private static final List<HomeRoomBean> list = new ArrayList<>();
    /**
     * Created on first use by getSpUtils; stays null until then.
     */
    private static SpHelper spUtils = null;
    public Curtains curtains;
    /**
     * Mark used only while updateFromJson runs: set on every room at the start, cleared for each
     * room the snapshot names, and any room still marked at the end is removed.
     */
    public boolean deleted;
    /**
     * setExpand(true) clears this flag on every room in the list before setting it, but
     * updateFromJson copies the stored value as-is, so the list can hold more than one expanded
     * room after a load.
     */
    public boolean expand;
    /**
     * 0 means not a favorite; setFavorite stores System.currentTimeMillis(), and isFavorite tests
     * only for a value above 0.
     */
    public long favoriteTime;
    public int id;
    public int icon;
    public Green green;
    public Lights lights;
    public Musics musics;
    public String name;
    public Scenes scenes;
    public Switches switches;
    /**
     * Preferred group code as set by setFocusDevice or read from JSON; it may name a group the
     * room lacks, so the code that acts on it reads getEffectiveFocus instead.
     */
    public int focusDevice;

    /**
     * One curtain device inside a CurtainsSubgroup; the subgroup back-reference is set by
     * CurtainsSubgroup.addDevice, not by the constructor.
     */
    public static class Curtain {
        public CurtainsSubgroup subgroup;
        public String sn;
        public String name;
        public String model;
        public int state;
        public double travel;

        public String getName() {
            return this.name;
        }

        public String getSn() {
            return this.sn;
        }

        /**
         * state 1 counts as online and state 2 as powered down; any other value, including the
         * parser's default of 0, counts as neither.
         */
        public boolean isOnline() {
            return this.state == 1;
        }

        public boolean isPoweredDown() {
            return this.state == 2;
        }

        public final CurtainsSubgroup getSubgroup() {
            return this.subgroup;
        }

        public void setSubgroup(CurtainsSubgroup curtainsSubgroup) {
            this.subgroup = curtainsSubgroup;
        }

        public Curtain(String sn, String name, String model, int state, double travel) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.travel = travel;
        }

        public double getTravel() {
            return this.travel;
        }

        /**
         * Writes the same keys the curtain branch of updateFromJson reads back; the subgroup link
         * is not written, because addDevice restores it when the devices are rebuilt on reload.
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("sn", this.sn);
                json.put("name", this.name);
                json.put("model", this.model);
                json.put("state", this.state);
                json.put("travel", this.travel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Lights with an empty name sort first and compare equal among themselves. Otherwise lights
     * are ordered by name, and equal names fall back to sn.
     */
    public static int compareLights(Light l1, Light l2) {
        if (TextUtils.isEmpty(l1.getName())) {
            return TextUtils.isEmpty(l2.getName()) ? 0 : -1;
        }
        if (TextUtils.isEmpty(l2.getName())) {
            return 1;
        }
        // String.compareTo orders by UTF-16 code units, so for example "Zone" sorts before "hall",
        // since uppercase letters come before lowercase.
        int ret = l1.getName().compareTo(l2.getName());
        if (ret != 0) {
            return ret;
        }
        return l1.getSn().compareTo(l2.getSn());
    }

    /**
     * Room order is: id 0 first, then favorites by ascending favoriteTime, meaning oldest favorite
     * first, then the others by ascending id. Equal rooms, or favorites of the same time,
     * compare as 0.
     */
    public static int compareRooms(HomeRoomBean h1, HomeRoomBean h2) {
        if (h1.getId() == 0) {
            return h2.getId() == 0 ? 0 : -1;
        }
        if (h2.getId() == 0) {
            return 1;
        }
        // Worked order: rooms id 5 (not a favorite), id 2 (favorite at 2000), id 0 and id 9
        // (favorite at 1000) sort as 0, 9, 2, 5, because id 0 wins, then older favorites, then
        // plain ids.
        if (h1.isFavorite() && !h2.isFavorite()) {
            return -1;
        }
        if (!h1.isFavorite() && h2.isFavorite()) {
            return 1;
        }
        if (h1.isFavorite() && h2.isFavorite()) {
            // Favorites at times 1000 and 2000 give -1, so the room favorited earlier comes first;
            // equal times give 0 and Collections.sort, being stable, keeps their list order.
            return Long.compare(h1.getFavoriteTime(), h2.getFavoriteTime());
        } else if (h1.isSameRoom(h2)) {
            return 0;
        } else {
            // Ids differ here because isSameRoom already caught equal ones, so this branch never
            // yields 0; ids 3 and 7 give -1.
            return h1.getId() > h2.getId() ? 1 : -1;
        }
    }

    /**
     * Plain name order with no tie-break; scenes with equal names keep their prior order because
     * Collections.sort is stable.
     */
    public static int compareScenes(Scene s1, Scene s2) {
        return s1.getName().compareTo(s2.getName());
    }

    /**
     * Linear search over the shared list that returns the first room with this id, or null when
     * none has it.
     */
    public static HomeRoomBean findById(int id) {
        for (HomeRoomBean room : list) {
            if (room.hasId(id)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Returns null when the room is not cached, has no switches, or has no switch with this sn;
     * hasSwitchesFor ignores its argument, so only the presence of a Switches group matters.
     */
    public static Switch findSwitch(int roomId, String sn) {
        HomeRoomBean room = findById(roomId);
        if (room == null || !room.hasSwitchesFor(true)) {
            return null;
        }
        for (Switch switchDevice : room.getSwitchList()) {
            if (switchDevice.matchesSn(sn)) {
                return switchDevice;
            }
        }
        return null;
    }

    /**
     * Matches by id through isSameRoom. It returns 0 both when the room is first and when no room
     * has its id, so the result alone does not show whether the room was found.
     */
    public static int indexOfRoom(HomeRoomBean room) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            if (list.get(i).isSameRoom(room)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Merges a snapshot array into the shared list, keeping existing objects where ids or sns
     * match so that references held elsewhere stay valid. Afterwards the rooms are sorted but
     * nothing is saved; updateAndSave adds the save.
     */
    public static void updateFromJson(JSONArray array) {
        // A null array leaves the list untouched and unsorted.
        if (array != null) {
            // Mark pass: every room and each group it has is marked deleted; the merge below
            // clears the mark on what the snapshot still contains, and the sweep after it removes
            // the rest.
            for (HomeRoomBean r : list) {
                r.deleted = true;
                if (r.hasLights()) {
                    r.getLights().deleted = true;
                }
                if (r.hasCurtains()) {
                    r.getCurtains().deleted = true;
                }
                if (r.hasSwitches()) {
                    r.getSwitches().deleted = true;
                }
                if (r.hasMusics()) {
                    r.getMusics().deleted = true;
                }
                if (r.hasScenes()) {
                    r.getScenes().deleted = true;
                }
                if (r.hasGreen()) {
                    r.getGreen().deleted = true;
                }
            }
            // Each entry is parsed inside its own try, so one malformed room is skipped without
            // stopping the others. Changes made to that room before the failing key remain. If id,
            // name or icon is missing, an existing room with that id stays marked and is removed
            // by the sweep.
            int n = array.length();
            for (int i = 0; i < n; i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    int id = json.getInt("id");
                    String name = json.getString("name");
                    int icon = json.getInt("icon");
                    // Rooms are matched by id; if the array names one id twice, the second entry
                    // updates the same object again, so its values win.
                    HomeRoomBean room = findById(id);
                    if (room == null) {
                        room = new HomeRoomBean(id, icon, name);
                        list.add(room);
                    } else {
                        room.updateIconAndName(icon, name);
                        room.deleted = false;
                    }
                    // Optional room keys: when one is absent an existing room keeps its previous
                    // value and a new room keeps its default (favoriteTime 0, expand false,
                    // focusDevice 0).
                    if (json.has("favoriteTime")) {
                        room.favoriteTime = json.getLong("favoriteTime");
                    }
                    if (json.has("expand")) {
                        room.expand = json.getBoolean("expand");
                    }
                    if (json.has("focusDevice")) {
                        room.focusDevice = json.getInt("focusDevice");
                    }
                    // "on" is required, while level, kelvin and rgb fall back to -1 when absent,
                    // so -1 in these fields means that the snapshot did not give a value.
                    if (json.has("lights")) {
                        JSONObject lightsJson = json.getJSONObject("lights");
                        int on = lightsJson.getInt("on");
                        double level = lightsJson.has("level") ? lightsJson.getDouble("level") : -1.0d;
                        int kelvin = lightsJson.has("kelvin") ? lightsJson.getInt("kelvin") : -1;
                        int rgb = lightsJson.has("rgb") ? lightsJson.getInt("rgb") : -1;
                        Lights lights = room.getLights();
                        if (lights == null) {
                            lights = new Lights(on, level, kelvin, rgb);
                            room.setLights(lights);
                        } else {
                            lights.update(on, level, kelvin, rgb);
                            lights.deleted = false;
                        }
                        JSONArray subgroupsJson = null;
                        if (lightsJson.has("subgroups")) {
                            subgroupsJson = lightsJson.getJSONArray("subgroups");
                        }
                        // When the snapshot gives no subgroups, the cached ones are left unmarked
                        // and so survive the sweep, except when this room is expanded with lights
                        // as its effective focus, in which case they are cleared. For example, a
                        // collapsed room keeps its old subgroups, but the open lights view becomes
                        // empty.
                        if (subgroupsJson == null || subgroupsJson.length() == 0) {
                            if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_LIGHT) {
                                lights.clearSubgroups();
                            }
                        } else {
                            // Marks the cached subgroups so the sweep can remove any that are
                            // missing from this snapshot; matched ones are unmarked in the update
                            // branch below.
                            for (LightsSubgroup subgroup : lights.getSubgroups()) {
                                subgroup.deleted = true;
                            }
                            int m = subgroupsJson.length();
                            for (int j = 0; j < m; j++) {
                                JSONObject subgroupJson = subgroupsJson.getJSONObject(j);
                                int groupId = subgroupJson.getInt("id");
                                String groupName = subgroupJson.getString("name");
                                int groupIcon = subgroupJson.getInt("icon");
                                // Device counts default to 0 and the on, level, kelvin and rgb
                                // values default to -1 when absent, the same way the room-level
                                // lights fields do.
                                int groupOnline = subgroupJson.has("online") ? subgroupJson.getInt("online") : 0;
                                int groupOffline = subgroupJson.has("offline") ? subgroupJson.getInt("offline") : 0;
                                int groupPowerdown = subgroupJson.has("powerdown") ? subgroupJson.getInt("powerdown") : 0;
                                int groupOn = subgroupJson.has("on") ? subgroupJson.getInt("on") : -1;
                                double groupLevel = subgroupJson.has("level") ? subgroupJson.getDouble("level") : -1.0d;
                                int groupKelvin = subgroupJson.has("kelvin") ? subgroupJson.getInt("kelvin") : -1;
                                int groupRgb = subgroupJson.has("rgb") ? subgroupJson.getInt("rgb") : -1;
                                // Subgroups are matched by id so that the same object, including
                                // its expand flag, carries over between snapshots.
                                LightsSubgroup subgroup = lights.findSubgroup(groupId);
                                if (subgroup == null) {
                                    subgroup = new LightsSubgroup(groupId, groupName, groupIcon, groupOnline, groupOffline, groupPowerdown, groupOn, groupLevel, groupKelvin, groupRgb);
                                    lights.addSubgroup(subgroup);
                                } else {
                                    subgroup.update(groupName, groupIcon, groupOnline, groupOffline, groupPowerdown, groupOn, groupLevel, groupKelvin, groupRgb);
                                    subgroup.deleted = false;
                                }
                                // The expand flag is overwritten only when the key is present;
                                // otherwise a matched subgroup keeps its local value.
                                if (subgroupJson.has("expand")) {
                                    subgroup.expand = subgroupJson.getBoolean("expand");
                                }
                                JSONArray devicesJson = null;
                                if (subgroupJson.has("devices")) {
                                    devicesJson = subgroupJson.getJSONArray("devices");
                                }
                                // With no device list, the cached devices are kept unless the room
                                // is expanded, lights are its effective focus and this subgroup is
                                // expanded, which together mean an empty snapshot list clears the
                                // visible list.
                                if (devicesJson == null || devicesJson.length() == 0) {
                                    if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_LIGHT && subgroup.isExpand()) {
                                        subgroup.clearDevices();
                                    }
                                } else {
                                    // A non-empty device list replaces the cached one wholesale,
                                    // so every Light is a new object after each snapshot and no
                                    // per-device merge or deleted mark is needed.
                                    subgroup.clearDevices();
                                    int t = devicesJson.length();
                                    for (int devIndex = 0; devIndex < t; devIndex++) {
                                        JSONObject deviceJson = devicesJson.getJSONObject(devIndex);
                                        String sn = deviceJson.getString("sn");
                                        String deviceName = deviceJson.getString("name");
                                        // Missing model becomes "", missing state 0 and missing
                                        // on, level, kelvin or rgb -1; sn and name are required,
                                        // and a missing one abandons the rest of this room entry.
                                        String model = deviceJson.has("model") ? deviceJson.getString("model") : "";
                                        int state = deviceJson.has("state") ? deviceJson.getInt("state") : 0;
                                        int deviceOn = deviceJson.has("on") ? deviceJson.getInt("on") : -1;
                                        double deviceLevel = deviceJson.has("level") ? deviceJson.getDouble("level") : -1.0d;
                                        int deviceKelvin = deviceJson.has("kelvin") ? deviceJson.getInt("kelvin") : -1;
                                        int deviceRgb = deviceJson.has("rgb") ? deviceJson.getInt("rgb") : -1;
                                        subgroup.addDevice(new Light(sn, deviceName, model, state, deviceOn, deviceLevel, deviceKelvin, deviceRgb));
                                    }
                                }
                            }
                        }
                    }
                    // The curtain branch follows the lights pattern: the group is created or
                    // updated, subgroups are merged by id with deleted marks, and device lists are
                    // replaced wholesale. travel defaults to 0.0 here rather than -1.
                    if (json.has("curtains")) {
                        JSONObject curtainsJson = json.getJSONObject("curtains");
                        double travel = curtainsJson.has("travel") ? curtainsJson.getDouble("travel") : 0.0d;
                        Curtains curtains = room.getCurtains();
                        if (curtains == null) {
                            curtains = new Curtains(travel);
                            room.setCurtains(curtains);
                        } else {
                            curtains.setTravel(travel);
                            curtains.deleted = false;
                        }
                        JSONArray subgroupsJson = null;
                        if (curtainsJson.has("subgroups")) {
                            subgroupsJson = curtainsJson.getJSONArray("subgroups");
                        }
                        // As with lights, a missing or empty subgroup list clears the cache only
                        // for an expanded room whose effective focus is curtains.
                        if (subgroupsJson == null || subgroupsJson.length() == 0) {
                            if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_CURTAIN) {
                                curtains.clearSubgroups();
                            }
                        } else {
                            for (CurtainsSubgroup subgroup : curtains.getSubgroups()) {
                                subgroup.deleted = true;
                            }
                            int m = subgroupsJson.length();
                            for (int j = 0; j < m; j++) {
                                JSONObject subgroupJson = subgroupsJson.getJSONObject(j);
                                int groupId = subgroupJson.getInt("id");
                                String groupName = subgroupJson.getString("name");
                                int groupIcon = subgroupJson.getInt("icon");
                                int groupOnline = subgroupJson.has("online") ? subgroupJson.getInt("online") : 0;
                                int groupOffline = subgroupJson.has("offline") ? subgroupJson.getInt("offline") : 0;
                                // Curtain subgroups have no powerdown count; only online and
                                // offline are read, both defaulting to 0.
                                double groupTravel = subgroupJson.has("travel") ? subgroupJson.getDouble("travel") : 0.0d;
                                CurtainsSubgroup subgroup = curtains.findSubgroup(groupId);
                                if (subgroup == null) {
                                    subgroup = new CurtainsSubgroup(groupId, groupName, groupIcon, groupOnline, groupOffline, groupTravel);
                                    curtains.addSubgroup(subgroup);
                                } else {
                                    subgroup.update(groupName, groupIcon, groupOnline, groupOffline, groupTravel);
                                    subgroup.deleted = false;
                                }
                                if (subgroupJson.has("expand")) {
                                    subgroup.expand = subgroupJson.getBoolean("expand");
                                }
                                JSONArray devicesJson = null;
                                if (subgroupJson.has("devices")) {
                                    devicesJson = subgroupJson.getJSONArray("devices");
                                }
                                // Cached curtain devices are cleared only when the room and this
                                // subgroup are expanded and curtains are the effective focus;
                                // otherwise an empty list keeps them.
                                if (devicesJson == null || devicesJson.length() == 0) {
                                    if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_CURTAIN && subgroup.isExpand()) {
                                        subgroup.clearDevices();
                                    }
                                } else {
                                    // A non-empty list rebuilds the devices from scratch, and
                                    // addDevice links each new Curtain back to this subgroup.
                                    subgroup.clearDevices();
                                    int t = devicesJson.length();
                                    for (int devIndex = 0; devIndex < t; devIndex++) {
                                        JSONObject deviceJson = devicesJson.getJSONObject(devIndex);
                                        String sn = deviceJson.getString("sn");
                                        String deviceName = deviceJson.getString("name");
                                        String model = deviceJson.has("model") ? deviceJson.getString("model") : "";
                                        int state = deviceJson.has("state") ? deviceJson.getInt("state") : 0;
                                        double deviceTravel = deviceJson.has("travel") ? deviceJson.getDouble("travel") : 0.0d;
                                        subgroup.addDevice(new Curtain(sn, deviceName, model, state, deviceTravel));
                                    }
                                }
                            }
                        }
                    }
                    // "count" is required and is stored as reported; it is not checked against the
                    // number of devices that follow.
                    if (json.has("switches")) {
                        JSONObject switchesJson = json.getJSONObject("switches");
                        int count = switchesJson.getInt("count");
                        Switches switches = room.getSwitches();
                        if (switches == null) {
                            switches = new Switches(count);
                            room.setSwitches(switches);
                        } else {
                            switches.setCount(count);
                            switches.deleted = false;
                        }
                        JSONArray devicesJson = switchesJson.has("devices") ? switchesJson.getJSONArray("devices") : null;
                        // Switches have no subgroups: an empty device list clears the cache only
                        // when the room is expanded with switches as its effective focus, and a
                        // non-empty list replaces every Switch object.
                        if (devicesJson == null || devicesJson.length() == 0) {
                            if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_SWITCH) {
                                switches.clearSwitches();
                            }
                        } else {
                            switches.clearSwitches();
                            int m = devicesJson.length();
                            for (int devIndex = 0; devIndex < m; devIndex++) {
                                JSONObject deviceJson = devicesJson.getJSONObject(devIndex);
                                String sn = deviceJson.getString("sn");
                                String deviceName = deviceJson.getString("name");
                                String model = deviceJson.has("model") ? deviceJson.getString("model") : "";
                                int state = deviceJson.has("state") ? deviceJson.getInt("state") : 0;
                                Switch device = new Switch(sn, deviceName, model, state);
                                List<SwitchButton> buttons = new ArrayList<>();
                                JSONObject buttonsJson = null;
                                if (deviceJson.has("buttons")) {
                                    buttonsJson = deviceJson.getJSONObject("buttons");
                                }
                                // Without a "buttons" object the switch gets an empty button list.
                                if (buttonsJson != null) {
                                    JSONArray roomsJson = null;
                                    if (buttonsJson.has("rooms")) {
                                        roomsJson = buttonsJson.getJSONArray("rooms");
                                    }
                                    // names, types and states are required once "buttons" exists,
                                    // and getJSONArray throws when one is missing, which abandons
                                    // the rest of this room entry; "rooms" is optional.
                                    JSONArray namesJson = buttonsJson.getJSONArray("names");
                                    JSONArray typesJson = buttonsJson.getJSONArray("types");
                                    JSONArray stateJson = buttonsJson.getJSONArray("states");
                                    // Buttons are built only when the three arrays have equal
                                    // length; for example, names 3, types 3 and states 2 give the
                                    // switch no buttons at all.
                                    if (namesJson != null && typesJson != null && stateJson != null && namesJson.length() == typesJson.length() && typesJson.length() == stateJson.length()) {
                                        int buttonCount = namesJson.length();
                                        for (int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++) {
                                            // A button's index is its position in the arrays, and
                                            // its room label falls back to "" past the end of
                                            // "rooms"; for example, with 3 names and 2 rooms,
                                            // button 2 gets "".
                                            buttons.add(new SwitchButton(buttonIndex, (roomsJson != null && buttonIndex < roomsJson.length()) ? roomsJson.getString(buttonIndex) : "", namesJson.getString(buttonIndex), typesJson.getInt(buttonIndex), stateJson.getInt(buttonIndex)));
                                        }
                                    }
                                }
                                device.setButtons(buttons);
                                if (deviceJson.has("relays")) {
                                    JSONArray relays = deviceJson.getJSONArray("relays");
                                    // The relay array is converted through JsonParser using a Gson
                                    // TypeToken for List<Integer>; when the key is absent the
                                    // Switch keeps the empty list its constructor made.
                                    device.setRelays(new JsonParser().fromJson(relays.toString(), new TypeToken<List<Integer>>() {
                                    }.getType()));
                                }
                                if (deviceJson.has("relaysNames")) {
                                    JSONArray relaysNames = deviceJson.getJSONArray("relaysNames");
                                    device.setRelaysNames(new JsonParser().fromJson(relaysNames.toString(), new TypeToken<List<String>>() {
                                    }.getType()));
                                }
                                switches.addSwitch(device);
                            }
                        }
                    }
                    // Music players, unlike switches, are merged by sn: existing players are
                    // marked, then updated or added, and the sweep removes the unmatched ones. The
                    // same Music objects therefore carry over between snapshots.
                    if (json.has("musics")) {
                        JSONObject musicsJson = json.getJSONObject("musics");
                        int count = musicsJson.getInt("count");
                        Musics musics = room.getMusics();
                        if (musics == null) {
                            musics = new Musics(count);
                            room.setMusics(musics);
                        } else {
                            musics.setCount(count);
                            musics.deleted = false;
                        }
                        JSONArray devicesJson = musicsJson.has("devices") ? musicsJson.getJSONArray("devices") : null;
                        // An empty player list clears the cache only when the room is expanded
                        // with music as its effective focus; otherwise the cached players stay
                        // unmarked and survive.
                        if (devicesJson == null || devicesJson.length() == 0) {
                            if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_MUSIC) {
                                musics.clearMusics();
                            }
                        } else {
                            for (Music music : musics.getDevices()) {
                                music.deleted = true;
                            }
                            int m = devicesJson.length();
                            for (int devIndex = 0; devIndex < m; devIndex++) {
                                JSONObject musicJson = devicesJson.getJSONObject(devIndex);
                                String sn = musicJson.getString("sn");
                                String deviceName = musicJson.getString("name");
                                String model = musicJson.has("model") ? musicJson.getString("model") : "";
                                int state = musicJson.has("state") ? musicJson.getInt("state") : 0;
                                double volume = musicJson.has("volume") ? musicJson.getDouble("volume") : 0.0d;
                                int playState = musicJson.has("playState") ? musicJson.getInt("playState") : 0;
                                int playMode = musicJson.has("playMode") ? musicJson.getInt("playMode") : 0;
                                int playingId = musicJson.has("playingId") ? musicJson.getInt("playingId") : 0;
                                int playingTime = musicJson.has("playingTime") ? musicJson.getInt("playingTime") : 0;
                                int playingWholeTime = musicJson.has("playingWholeTime") ? musicJson.getInt("playingWholeTime") : 0;
                                int avNum = musicJson.has("avNum") ? musicJson.getInt("avNum") : 0;
                                int avAllNamesCrc = musicJson.has("avAllNamesCrc") ? musicJson.getInt("avAllNamesCrc") : 0;
                                // avAllNamesCrc2 defaults to -1 while avAllNamesCrc defaults to 0,
                                // so a new player built without either key starts with
                                // hasAvNamesChanged returning true.
                                int avAllNamesCrc2 = musicJson.has("avAllNamesCrc2") ? musicJson.getInt("avAllNamesCrc2") : -1;
                                // Stays null when "avNames" is absent; the Music constructor then
                                // uses an empty list.
                                List<String> avNames = null;
                                if (musicJson.has("avNames")) {
                                    JSONArray avNamesJsonArray = musicJson.getJSONArray("avNames");
                                    avNames = new ArrayList<>();
                                    int nameIndex = 0;
                                    while (avNamesJsonArray != null && nameIndex < avNamesJsonArray.length()) {
                                        avNames.add(avNamesJsonArray.getString(nameIndex));
                                        nameIndex++;
                                    }
                                }
                                Music music = musics.findMusic(sn);
                                if (music == null) {
                                    musics.addMusic(new Music(sn, deviceName, model, state, volume, playState, playMode, playingId, playingTime, playingWholeTime, avNum, avAllNamesCrc, avAllNamesCrc2, avNames));
                                } else {
                                    // update leaves avAllNamesCrc2 and avNames as they were, so a
                                    // changed avAllNamesCrc shows through hasAvNamesChanged. For
                                    // example, a stored crc2 of 17 with a snapshot crc of 42 reads
                                    // true until updateAvNames sets both to 42.
                                    music.update(sn, deviceName, model, state, volume, playState, playMode, playingId, playingTime, playingWholeTime, avNum, avAllNamesCrc);
                                    music.deleted = false;
                                }
                            }
                        }
                    }
                    // Scenes follow the switch pattern: count is required, a non-empty list
                    // replaces all Scene objects, and an empty list clears them only for an
                    // expanded room with scenes as its effective focus.
                    if (json.has("scenes")) {
                        JSONObject scenesJson = json.getJSONObject("scenes");
                        int count = scenesJson.getInt("count");
                        Scenes scenes = room.getScenes();
                        if (scenes == null) {
                            scenes = new Scenes(count);
                            room.setScenes(scenes);
                        } else {
                            scenes.setCount(count);
                            scenes.deleted = false;
                        }
                        JSONArray listJson = scenesJson.has("list") ? scenesJson.getJSONArray("list") : null;
                        if (listJson == null || listJson.length() == 0) {
                            if (room.isExpand() && room.getEffectiveFocus() == FOCUS_DEVICE_SCENE) {
                                scenes.clearScenes();
                            }
                        } else {
                            if (listJson.length() != count) {
                                new StringBuilder().append("Invalid Scene: count=").append(count).append(", list.size=").append(listJson.length());
                            }
                            // The list is rebuilt from the snapshot whatever count says; for
                            // example, count 5 with 3 entries leaves 3 scenes while getSceneCount
                            // still returns 5.
                            scenes.clearScenes();
                            int m = listJson.length();
                            for (int sceneIndex = 0; sceneIndex < m; sceneIndex++) {
                                JSONObject sceneJson = listJson.getJSONObject(sceneIndex);
                                int sceneId = sceneJson.getInt("id");
                                String sceneName = sceneJson.getString("name");
                                // Scene icon defaults to 0; id and name are required.
                                int sceneIcon = sceneJson.has("icon") ? sceneJson.getInt("icon") : 0;
                                scenes.addScene(new Scene(sceneId, sceneName, sceneIcon));
                            }
                        }
                    }
                    // Both power figures are required; a missing one throws, leaving this room's
                    // Green marked so the sweep removes it.
                    if (json.has("green")) {
                        JSONObject greenJson = json.getJSONObject("green");
                        double lightsPower = greenJson.getDouble("lightsPower");
                        double lightsPowerSavings = greenJson.getDouble("lightsPowerSavings");
                        Green green = room.getGreen();
                        if (green == null) {
                            room.setGreen(new Green(lightsPower, lightsPowerSavings));
                        } else {
                            green.update(lightsPower, lightsPowerSavings);
                            green.deleted = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sweep pass, run from the end so that removing by index never skips an element. For
            // example, removing index 2 of 4 moves the former index 3 into slot 2, which has
            // already been visited.
            int i = list.size() - 1;
            while (i >= 0) {
                List<HomeRoomBean> rooms = list;
                HomeRoomBean room = rooms.get(i);
                if (room.deleted) {
                    new StringBuilder().append("Remove old room").append(": id=").append(rooms.get(i).getId()).append(",name=").append(rooms.get(i).getName());
                    rooms.remove(i);
                } else {
                    // For surviving rooms, a whole group still marked deleted is dropped, and
                    // otherwise its marked subgroups or players are pruned. Switches and scenes
                    // only have the group-level check because their contents were replaced
                    // wholesale.
                    if (room.hasLights()) {
                        if (room.getLights().deleted) {
                            room.setLights(null);
                            new StringBuilder().append("Remove old lights: roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName());
                        } else {
                            List<LightsSubgroup> subgroups = room.getLightsSubgroups();
                            for (int j = subgroups.size() - 1; j >= 0; j--) {
                                if (subgroups.get(j).deleted) {
                                    new StringBuilder().append("dRemove old's lights-subgroups: roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName()).append(",subgroup=").append(subgroups.get(j).getName());
                                    subgroups.remove(j);
                                }
                            }
                        }
                    }
                    if (room.hasCurtains()) {
                        if (room.getCurtains().deleted) {
                            new StringBuilder().append("Remove old curtains").append(": roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName());
                            room.setCurtains(null);
                        } else {
                            List<CurtainsSubgroup> subgroups = room.getCurtainsSubgroups();
                            // Uses -1 when there are no subgroups so the loop does not run.
                            int m = subgroups != null ? subgroups.size() : -1;
                            for (int j = m - 1; j >= 0; j--) {
                                if (subgroups.get(j).deleted) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Remove old curtains-subgroups").append(": roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName()).append(",subgroup=").append(subgroups.get(j).getName());
                                    subgroups.remove(j);
                                }
                            }
                        }
                    }
                    if (room.hasSwitches() && room.getSwitches().deleted) {
                        new StringBuilder().append("Remove old switches").append(": roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName());
                        room.setSwitches(null);
                    }
                    if (room.hasMusics()) {
                        if (room.getMusics().deleted) {
                            new StringBuilder().append("Remove old musics").append(": roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName());
                            room.setMusics(null);
                        } else {
                            List<Music> musicItems = room.getMusicList();
                            // Same backwards prune for music players that did not appear in this
                            // snapshot's device list.
                            for (int j = (musicItems != null ? musicItems.size() : -1) - 1; j >= 0; j--) {
                                if (musicItems.get(j).deleted) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("dRemove old's music: roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName()).append(",music=").append(musicItems.get(j).getSn());
                                    musicItems.remove(j);
                                }
                            }
                        }
                    }
                    if (room.hasScenes() && room.getScenes().deleted) {
                        new StringBuilder().append("Remove old scenes").append(": roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName());
                        room.setScenes(null);
                    }
                    if (room.hasGreen() && room.getGreen().deleted) {
                        new StringBuilder().append("Remove old Green").append(": roomId=").append(rooms.get(i).getId()).append(",roomName=").append(rooms.get(i).getName());
                        room.setGreen(null);
                    }
                }
                i--;
            }
            // Sorting runs after every merge, so the list order always follows compareRooms once
            // this returns.
            sortRooms();
        }
    }

    /**
     * Builds a JSON array listing each room that is expanded or whose effective focus is music,
     * with its id and an entry for the focused group. Returns null when the list is empty and an
     * empty array when no room qualifies.
     */
    public static JSONArray getExpandJson() {
        if (list != null && list.size() != 0) {
            JSONArray allExpandJson = new JSONArray();
            try {
                int index = 0;
                for (HomeRoomBean room : list) {
                    // Only expanded rooms and rooms focused on music are reported
                    if (!room.isExpand() && room.getEffectiveFocus() != FOCUS_DEVICE_MUSIC) {
                        continue;
                    }
                    JSONObject roomJson = new JSONObject();
                    roomJson.put("id", room.getId());
                    // Lights and curtains name at most one subgroup, the first expanded one.
                    // Switch, music and scene focus add a fixed object holding an empty array, and
                    // power focus or focus 0 leaves the room entry with only its id.
                    if (room.getEffectiveFocus() == FOCUS_DEVICE_LIGHT) {
                        JSONObject lightJson = new JSONObject();
                        JSONArray subgroups = new JSONArray();
                        if (room.getLightsSubgroups() != null) {
                            for (LightsSubgroup subgroup : room.getLightsSubgroups()) {
                                if (!subgroup.isExpand()) {
                                    continue;
                                }
                                JSONObject subgroupJson = new JSONObject();
                                subgroupJson.put("id", subgroup.getId());
                                // Only the first expanded subgroup is written, at index 0, before
                                // the loop breaks.
                                subgroups.put(0, subgroupJson);
                                break;
                            }
                        }
                        lightJson.put("subgroups", subgroups);
                        roomJson.put("lights", lightJson);
                    } else if (room.getEffectiveFocus() == FOCUS_DEVICE_CURTAIN) {
                        JSONObject curJson = new JSONObject();
                        JSONArray subgroups = new JSONArray();
                        // No null check is needed: a curtain effective focus means supportsDevice
                        // saw a curtains group, whose subgroup list is never null.
                        for (CurtainsSubgroup subgroup : room.getCurtainsSubgroups()) {
                            if (subgroup.isExpand()) {
                                JSONObject subgroupJson = new JSONObject();
                                subgroupJson.put("id", subgroup.getId());
                                subgroups.put(0, subgroupJson);
                                break;
                            }
                        }
                        curJson.put("subgroups", subgroups);
                        roomJson.put("curtains", curJson);
                    } else if (room.getEffectiveFocus() == FOCUS_DEVICE_SWITCH) {
                        roomJson.put("switches", new JSONObject("{\"devices\":[]}"));
                    } else if (room.getEffectiveFocus() == FOCUS_DEVICE_MUSIC) {
                        roomJson.put("musics", new JSONObject("{\"devices\":[]}"));
                    } else if (room.getEffectiveFocus() == FOCUS_DEVICE_SCENE) {
                        roomJson.put("scenes", new JSONObject("{\"list\":[]}"));
                    }
                    // index grows only for rooms that were written, so the array has no gaps.
                    allExpandJson.put(index, roomJson);
                    index++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return allExpandJson;
        }
        return null;
    }

    /**
     * Loads lazily: an empty list triggers a read of the stored text for the current place and a
     * merge without saving. With no current place the empty list is returned. Text that does not
     * parse as a JSON array prints the exception and also leaves the list empty. A place with no
     * rooms re-reads storage on every call.
     */
    public static List<HomeRoomBean> getRooms() {
        if (list.size() == 0) {
            PlaceInfoBean place = PlaceStore.getCurrentPlace();
            if (place != null) {
                String listStr = getSpUtils().getString("list." + place.getId());
                try {
                    updateFromJson(new JSONArray(listStr));
                    logDump("getData:");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Sorts the lights in every subgroup and the scene list of the first expanded room in the
     * current list order, then re-sorts the rooms. Both sorts happen in place on the lists the
     * room objects return.
     */
    public static void sortRooms() {
        for (HomeRoomBean room : list) {
            if (!room.isExpand()) {
                continue;
            }
            if (room.hasLights()) {
                for (LightsSubgroup subgroup : room.getLightsSubgroups()) {
                    Collections.sort(subgroup.getDevices(), (light, light1) -> compareLights(light, light1));
                }
            }
            if (room.hasScenes()) {
                Collections.sort(room.getSceneList(), (scene, scene1) -> compareScenes(scene, scene1));
            }
            // Only the first expanded room gets its lights and scenes sorted
            break;
        }
        // Collections.sort is stable, so rooms that compare as 0, such as favorites sharing a
        // favoriteTime, keep their relative order.
        Collections.sort(list, (room1, room2) -> compareRooms(room1, room2));
    }

    /**
     * Empties the shared list without touching storage, so the next getRooms call reloads from the
     * stored text.
     */
    public static void clearRooms() {
        list.clear();
    }

    public static String toJsonString() {
        return toJsonArray().toString();
    }

    /**
     * Serialises every room in list order in the same shape updateFromJson reads, including
     * expand, favoriteTime and focusDevice. The deleted marks are not written.
     */
    public static JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i).toJsonObject());
        }
        return array;
    }

    /**
     * Created on first call with the store name "homeRoomBean"; the null check has no locking.
     */
    public static SpHelper getSpUtils() {
        if (spUtils == null) {
            spUtils = SpHelper.getInstance("homeRoomBean");
        }
        return spUtils;
    }

    /**
     * Merges the snapshot, then writes the whole list under the current place; with no current
     * place only the merge takes effect.
     */
    public static void updateAndSave(JSONArray array) {
        updateFromJson(array);
        saveData();
    }

    public final Musics getMusics() {
        return this.musics;
    }

    public String getName() {
        return this.name;
    }

    public Scenes getScenes() {
        return this.scenes;
    }

    /**
     * Returns the count the snapshot reported, which may differ from the size of getSceneList; 0
     * without scenes.
     */
    public int getSceneCount() {
        return !hasScenes() ? 0 : this.scenes.getCount();
    }

    public final List<Scene> getSceneList() {
        if (hasScenes()) {
            return this.scenes.getScenes();
        }
        return null;
    }

    public final List<Switch> getSwitchList() {
        if (hasSwitches()) {
            return this.switches.getDevices();
        }
        return null;
    }

    public final Switches getSwitches() {
        return this.switches;
    }

    /**
     * Reported switch count, or 0 without a Switches group; not the size of getSwitchList.
     */
    public int getSwitchCount() {
        return !hasSwitches() ? 0 : this.switches.getCount();
    }

    public boolean hasCurtains() {
        return this.curtains != null;
    }

    /**
     * The argument is not used, so this returns the same result as hasCurtains.
     */
    public boolean hasCurtainsFor(boolean showInHome) {
        return hasCurtains();
    }

    /**
     * True only when the code names a group this room actually has; an unknown code, or 0, always
     * gives false.
     */
    public boolean supportsDevice(int deviceType) {
        return (deviceType == FOCUS_DEVICE_LIGHT && hasLights()) || (deviceType == FOCUS_DEVICE_CURTAIN && hasCurtains()) || ((deviceType == FOCUS_DEVICE_SWITCH && hasSwitches()) || ((deviceType == FOCUS_DEVICE_MUSIC && hasMusics()) || ((deviceType == FOCUS_DEVICE_SCENE && hasScenes()) || (deviceType == FOCUS_DEVICE_POWER && hasGreen()))));
    }

    public boolean hasGreen() {
        return this.green != null;
    }

    public boolean hasLights() {
        return this.lights != null;
    }

    /**
     * Returns hasLights; name matters only when lights are missing and is otherwise ignored.
     */
    public boolean checkLights(String name) {
        boolean found = hasLights();
        if (!found && name != null) {
            new StringBuilder().append("Error:").append(name).append(": not found lights");
        }
        return found;
    }

    public boolean hasMusics() {
        return this.musics != null;
    }

    public boolean hasScenes() {
        return this.scenes != null;
    }

    public boolean hasSwitches() {
        return this.switches != null;
    }

    public boolean hasSwitchesFor(boolean showInHome) {
        return hasSwitches();
    }

    public boolean isExpand() {
        return this.expand;
    }

    public boolean isFavorite() {
        return this.favoriteTime > 0;
    }

    /**
     * False when the room has no lights; otherwise true only for an on value of 1, so a missing on
     * value of -1 reads as off.
     */
    public boolean isLightsOn() {
        if (!checkLights("isLightsOn")) {
            return false;
        }
        return this.lights.isOn();
    }

    public void setCurtains(Curtains curtains) {
        this.curtains = curtains;
    }

    public boolean hasId(int id) {
        return this.id == id;
    }

    /**
     * Expanding first clears expand on every room in the list, this one included, so afterwards at
     * most this room is expanded. Collapsing touches only this room. Either way the whole list is
     * saved.
     */
    public void setExpand(boolean expand) {
        if (expand) {
            for (HomeRoomBean h : list) {
                h.expand = false;
            }
        }
        this.expand = expand;
        saveData();
    }

    public boolean isSameRoom(HomeRoomBean room) {
        return hasId(room.getId());
    }

    /**
     * Favoriting stamps the current time, so a room favorited again moves behind the older
     * favorites; unfavoriting returns it to id order. The list is then re-sorted and saved.
     */
    public void setFavorite(boolean favorite) {
        if (favorite) {
            this.favoriteTime = System.currentTimeMillis();
        } else {
            this.favoriteTime = 0;
        }
        sortRooms();
        saveData();
    }

    /**
     * Stores the code without checking it; getEffectiveFocus later falls back when the room lacks
     * that group, and the whole list is saved.
     */
    public void setFocusDevice(int focusDevice) {
        this.focusDevice = focusDevice;
        saveData();
    }

    public final Curtains getCurtains() {
        return this.curtains;
    }

    public void setGreen(Green green) {
        this.green = green;
    }

    public final List<CurtainsSubgroup> getCurtainsSubgroups() {
        if (hasCurtains()) {
            return this.curtains.getSubgroups();
        }
        return null;
    }

    public final void setLights(Lights lights) {
        this.lights = lights;
    }

    /**
     * 0.0 when the room has no curtains; otherwise the room-level travel from the last snapshot.
     */
    public double getCurtainsTravel() {
        if (!hasCurtainsFor(true)) {
            return 0.0d;
        }
        return this.curtains.getTravel();
    }

    public void setMusics(Musics musics) {
        this.musics = musics;
    }

    public void setScenes(Scenes scenes) {
        this.scenes = scenes;
    }

    public long getFavoriteTime() {
        return this.favoriteTime;
    }

    public void setSwitches(Switches switches) {
        this.switches = switches;
    }

    /**
     * Returns focusDevice when the room has that group, otherwise the first group it has in light,
     * curtain, switch, music, scene, power order, otherwise 0. For example, focus 4 with no music
     * but with curtains and scenes gives 2.
     */
    public int getEffectiveFocus() {
        if (supportsDevice(this.focusDevice)) {
            return this.focusDevice;
        }
        for (int type : new int[]{FOCUS_DEVICE_LIGHT, FOCUS_DEVICE_CURTAIN, FOCUS_DEVICE_SWITCH, FOCUS_DEVICE_MUSIC, FOCUS_DEVICE_SCENE, FOCUS_DEVICE_POWER}) {
            if (supportsDevice(type)) {
                return type;
            }
        }
        return 0;
    }

    public Green getGreen() {
        return this.green;
    }

    /**
     * 0.0 when the room has no Green group.
     */
    public double getGreenPower() {
        if (!hasGreen()) {
            return 0.0d;
        }
        return this.green.getLightsPower();
    }

    public double getGreenPowerSavings() {
        if (!hasGreen()) {
            return 0.0d;
        }
        return this.green.getLightsPowerSavings();
    }

    public int getIcon() {
        return this.icon;
    }

    public int getId() {
        return this.id;
    }

    public final Lights getLights() {
        return this.lights;
    }

    /**
     * Returns 0 without lights, but -1 when lights exist and the snapshot gave no kelvin, so
     * callers see two different "no value" results.
     */
    public int getLightsKelvin() {
        if (!checkLights("getLightsKelvin")) {
            return 0;
        }
        return this.lights.getKelvin();
    }

    /**
     * 0.0 without lights; -1.0 when lights exist but the snapshot gave no level.
     */
    public double getLightsLevel() {
        if (!checkLights("getLightsLevel")) {
            return 0.0d;
        }
        return this.lights.getLevel();
    }

    public int getLightsRgb() {
        if (!checkLights("getLightsRgb")) {
            return 0;
        }
        return this.lights.getRgb();
    }

    /**
     * Null without lights; otherwise the live subgroup list, which the updateFromJson sweep edits
     * in place.
     */
    public List<LightsSubgroup> getLightsSubgroups() {
        if (hasLights()) {
            return this.lights.getSubgroups();
        }
        return null;
    }

    /**
     * First player in list order, or null when the room has no music group or an empty one.
     */
    public Music getFirstMusic() {
        List<Music> musicItems = getMusicList();
        if (musicItems != null && musicItems.size() > 0) {
            return musicItems.get(0);
        }
        return null;
    }

    public final List<Music> getMusicList() {
        if (hasMusics()) {
            return this.musics.getDevices();
        }
        return null;
    }

    /**
     * A new room starts with every group null, favoriteTime 0, expand false and focusDevice 0
     * until updateFromJson fills them.
     */
    public HomeRoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    /**
     * Only groups the room has are written, so a reload leaves the others null; a JSONException
     * from put prints the trace and returns the object built so far.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", this.id);
            object.put("icon", this.icon);
            object.put("name", this.name);
            object.put("favoriteTime", this.favoriteTime);
            object.put("expand", this.expand);
            object.put("focusDevice", this.focusDevice);
            if (hasLights()) {
                object.put("lights", this.lights.toJsonObject());
            }
            if (hasCurtains()) {
                object.put("curtains", this.curtains.toJsonObject());
            }
            if (hasSwitches()) {
                object.put("switches", this.switches.toJsonObject());
            }
            if (hasMusics()) {
                object.put("musics", this.musics.toJsonObject());
            }
            if (hasScenes()) {
                object.put("scenes", this.scenes.toJsonObject());
            }
            if (hasGreen()) {
                object.put("green", this.green.toJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Changes icon and name only; groups, flags and favoriteTime stay as they were.
     */
    public void updateIconAndName(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    /**
     * Writes the whole list, not one room, under "list." plus the current place id, the same key
     * getRooms reads; with no current place nothing is stored.
     */
    public static void saveData() {
        PlaceInfoBean place = PlaceStore.getCurrentPlace();
        if (place != null) {
            getSpUtils().putString("list." + place.getId(), toJsonString());
        }
        logDump("saveData:");
    }

    public static void logDump(String action) {
        new StringBuilder().append("dumpData:").append(action).append(toJsonString());
    }

    /**
     * Room-wide light state plus its subgroups; on, level, kelvin and rgb hold -1 when the
     * snapshot left them out.
     */
    public static class Lights {
        public boolean deleted;
        public int kelvin;
        public double level;
        public int on;
        public int rgb;
        public List<LightsSubgroup> subgroups;

        /**
         * The subgroup list is created here, so getSubgroups never returns null and updateFromJson
         * can loop over it directly.
         */
        public Lights(int on, double level, int kelvin, int rgb) {
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
            this.subgroups = new ArrayList<>();
        }

        public void addSubgroup(LightsSubgroup subgroup) {
            this.subgroups.add(subgroup);
        }

        public void clearSubgroups() {
            this.subgroups.clear();
        }

        public int getKelvin() {
            return this.kelvin;
        }

        public double getLevel() {
            return this.level;
        }

        public int getRgb() {
            return this.rgb;
        }

        /**
         * Linear search by subgroup id; null when none matches.
         */
        public LightsSubgroup findSubgroup(int id) {
            for (LightsSubgroup subgroup : this.subgroups) {
                if (subgroup.hasId(id)) {
                    return subgroup;
                }
            }
            return null;
        }

        public List<LightsSubgroup> getSubgroups() {
            return this.subgroups;
        }

        /**
         * Only an on value of 1 counts as on; 0 and the missing-value -1 both read as off.
         */
        public boolean isOn() {
            return this.on == 1;
        }

        /**
         * Writes -1 values as they are, so a stored snapshot reloads with the same -1 "no value"
         * markers.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("on", this.on);
                object.put("level", this.level);
                object.put("kelvin", this.kelvin);
                object.put("rgb", this.rgb);
                JSONArray subgroupsJsonArray = new JSONArray();
                for (LightsSubgroup subgroup : this.subgroups) {
                    subgroupsJsonArray.put(subgroup.toJsonObject());
                }
                object.put("subgroups", subgroupsJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Leaves subgroups and the deleted mark alone; updateFromJson clears the mark itself right
         * after calling this.
         */
        public void update(int on, double level, int kelvin, int rgb) {
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }
    }

    public static class LightsSubgroup {
        public List<Light> devices;
        public boolean deleted;
        public boolean expand;
        public List<LightsSubgroup> subgroups;
        public int id;
        public int icon;
        public int kelvin;
        public double level;
        public String name;
        public int on;
        public int offline;
        public int online;
        public int powerdown;
        public int rgb;

        /**
         * The caller passes the sibling list; expanding clears every entry in it, this one
         * included, before setting the flag, so one subgroup stays expanded. Nothing is saved
         * here.
         */
        public void setExpand(boolean expand, List<LightsSubgroup> subgroups) {
            if (expand) {
                for (LightsSubgroup subgroup : subgroups) {
                    subgroup.expand = false;
                }
            }
            this.expand = expand;
        }

        public boolean isExpand() {
            return this.expand;
        }

        /**
         * Sets the device's back-reference before adding it, so each Light in devices points to
         * the subgroup holding it.
         */
        public void addDevice(Light light) {
            light.setSubgroup(this);
            this.devices.add(light);
        }

        public void clearDevices() {
            this.devices.clear();
        }

        public boolean hasId(int id) {
            return this.id == id;
        }

        /**
         * Matches on sn with equals; null when no device matches.
         */
        public Light findDevice(String sn) {
            for (Light device : this.devices) {
                if (device.getSn().equals(sn)) {
                    return device;
                }
            }
            return null;
        }

        public int getOffline() {
            return this.offline;
        }

        /**
         * Sums the three counts; for example, online 3, offline 1 and powerdown 2 give 6.
         */
        public int getTotalCount() {
            return this.offline + this.online + this.powerdown;
        }

        public List<Light> getDevices() {
            return this.devices;
        }

        public int getIcon() {
            return this.icon;
        }

        public int getId() {
            return this.id;
        }

        public int getKelvin() {
            return this.kelvin;
        }

        public double getLevel() {
            return this.level;
        }

        public String getName() {
            return this.name;
        }

        public int getRgb() {
            return this.rgb;
        }

        public boolean isOn() {
            return this.on == 1;
        }

        public LightsSubgroup(int id, String name, int icon, int online, int offline, int powerdown, int on, double level, int kelvin, int rgb) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.powerdown = powerdown;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
            this.devices = new ArrayList<>();
        }

        /**
         * Includes expand, which updateFromJson reads back on reload so the subgroup's open state
         * persists.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", this.id);
                object.put("name", this.name);
                object.put("icon", this.icon);
                object.put("online", this.online);
                object.put("offline", this.offline);
                object.put("powerdown", this.powerdown);
                object.put("on", this.on);
                object.put("level", this.level);
                object.put("kelvin", this.kelvin);
                object.put("rgb", this.rgb);
                object.put("expand", this.expand);
                JSONArray devicesJsonArray = new JSONArray();
                for (Light device : this.devices) {
                    devicesJsonArray.put(device.toJsonObject());
                }
                object.put("devices", devicesJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Leaves devices, expand and the deleted mark untouched; updateFromJson handles those
         * separately.
         */
        public void update(String name, int icon, int online, int offline, int powerdown, int on, double level, int kelvin, int rgb) {
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.powerdown = powerdown;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }
    }

    /**
     * One light device; on, level, kelvin and rgb are -1 when the snapshot left them out.
     */
    public static class Light {
        public int on;
        public String model;
        public int state;
        public LightsSubgroup subgroup;
        public String sn;
        public String name;

        /**
         * state 1 counts as online and 2 as powered down; the parser's default 0 is neither.
         */
        public boolean isOnline() {
            return this.state == 1;
        }

        public boolean isPoweredDown() {
            return this.state == 2;
        }

        public String getName() {
            return this.name;
        }

        public String getSn() {
            return this.sn;
        }

        public LightsSubgroup getSubgroup() {
            return this.subgroup;
        }

        public void setSubgroup(LightsSubgroup subgroup) {
            this.subgroup = subgroup;
        }

        public Light(String sn, String name, String model, int state, int on, double level, int kelvin, int rgb) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.on = on;
            this.level = level;
            this.kelvin = kelvin;
            this.rgb = rgb;
        }

        public double level;
        public int kelvin;
        public int rgb;

        /**
         * Only on == 1 counts as on, so the missing-value -1 reads as off.
         */
        public boolean isOn() {
            return this.on == 1;
        }

        public double getLevel() {
            return this.level;
        }

        public int getKelvin() {
            return this.kelvin;
        }

        public int getRgb() {
            return this.rgb;
        }

        /**
         * Writes the keys the lights device loop in updateFromJson reads; the subgroup link is
         * restored on reload by addDevice.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("sn", this.sn);
                object.put("name", this.name);
                object.put("model", this.model);
                object.put("state", this.state);
                object.put("on", this.on);
                object.put("level", this.level);
                object.put("kelvin", this.kelvin);
                object.put("rgb", this.rgb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Room-wide curtain travel plus its subgroups; the subgroup list is created in the constructor
     * and is never null afterwards.
     */
    public static class Curtains {
        public boolean deleted;
        public List<CurtainsSubgroup> subgroups;
        public double travel;

        public Curtains(double travel) {
            this.travel = travel;
            this.subgroups = new ArrayList<>();
        }

        public void addSubgroup(CurtainsSubgroup subgroup) {
            this.subgroups.add(subgroup);
        }

        public void clearSubgroups() {
            this.subgroups.clear();
        }

        /**
         * Linear search by subgroup id; null when none matches.
         */
        public final CurtainsSubgroup findSubgroup(int id) {
            for (CurtainsSubgroup subgroup : this.subgroups) {
                if (subgroup.getId() == id) {
                    return subgroup;
                }
            }
            return null;
        }

        public final List<CurtainsSubgroup> getSubgroups() {
            return this.subgroups;
        }

        public double getTravel() {
            return this.travel;
        }

        /**
         * Same shape the curtain branch of updateFromJson reads, with every subgroup nested in
         * order.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("travel", this.travel);
                JSONArray subgroupsJsonArray = new JSONArray();
                for (CurtainsSubgroup subgroup : this.subgroups) {
                    subgroupsJsonArray.put(subgroup.toJsonObject());
                }
                object.put("subgroups", subgroupsJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        public void setTravel(double travel) {
            this.travel = travel;
        }
    }

    /**
     * Curtain subgroup with only online and offline counts, so getTotalCount has no powered-down
     * part.
     */
    public static class CurtainsSubgroup {
        public boolean deleted;
        public List<Curtain> devices;
        public boolean expand;
        public int id;
        public int icon;
        public String name;
        public int offline;
        public int online;
        public double travel;

        /**
         * Expanding clears every subgroup in the passed list before setting this one; nothing is
         * saved here.
         */
        public void setExpand(boolean expand, List<CurtainsSubgroup> subgroups) {
            if (expand) {
                for (CurtainsSubgroup subgroup : subgroups) {
                    subgroup.expand = false;
                }
            }
            this.expand = expand;
        }

        public boolean isExpand() {
            return this.expand;
        }

        /**
         * Links the device back to this subgroup before adding it.
         */
        public void addDevice(Curtain device) {
            device.setSubgroup(this);
            this.devices.add(device);
        }

        public void clearDevices() {
            this.devices.clear();
        }

        public int getOffline() {
            return this.offline;
        }

        /**
         * Online plus offline; for example, 4 and 1 give 5.
         */
        public int getTotalCount() {
            return this.online + this.offline;
        }

        public final List<Curtain> getDevices() {
            return this.devices;
        }

        public int getIcon() {
            return this.icon;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public double getTravel() {
            return this.travel;
        }

        public CurtainsSubgroup(int id, String name, int icon, int online, int offline, double travel) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.travel = travel;
            this.devices = new ArrayList<>();
        }

        /**
         * Includes expand so the subgroup's open state comes back on reload.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", this.id);
                object.put("name", this.name);
                object.put("icon", this.icon);
                object.put("online", this.online);
                object.put("offline", this.offline);
                object.put("travel", this.travel);
                object.put("expand", this.expand);
                JSONArray devicesJsonArray = new JSONArray();
                for (Curtain device : this.devices) {
                    devicesJsonArray.put(device.toJsonObject());
                }
                object.put("devices", devicesJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Leaves devices, expand and the deleted mark as they were.
         */
        public void update(String name, int icon, int online, int offline, double travel) {
            this.name = name;
            this.icon = icon;
            this.online = online;
            this.offline = offline;
            this.travel = travel;
        }
    }

    /**
     * count holds the reported number of switches and devices the cached ones; the two are set
     * separately and need not match.
     */
    public static class Switches {
        public boolean deleted;
        public int count;
        public List<Switch> devices;

        public Switches(int count) {
            this.count = count;
            this.devices = new ArrayList<>();
        }

        public void addSwitch(Switch switchDevice) {
            this.devices.add(switchDevice);
        }

        public void clearSwitches() {
            this.devices.clear();
        }

        public int getCount() {
            return this.count;
        }

        public List<Switch> getDevices() {
            return this.devices;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("count", this.count);
                JSONArray devicesJsonArray = new JSONArray();
                for (Switch switchDevice : this.devices) {
                    devicesJsonArray.put(switchDevice.toJsonObject());
                }
                object.put("devices", devicesJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Switch device with buttons and relay data; the constructor creates empty lists so a switch
     * parsed without those keys still serialises.
     */
    public static class Switch {
        public List<SwitchButton> buttons;
        public String model;
        public String name;
        public List<Integer> relays;
        public List<String> relaysNames;
        public String sn;
        public int state;

        /**
         * state 2 counts as powered down and state 1 counts as on in isOn.
         */
        public boolean isPoweredDown() {
            return this.state == 2;
        }

        /**
         * Splits the buttons into four parallel arrays in button order, which is the layout
         * updateFromJson rejoins by index. getPosition turns a null room into "" so the arrays
         * stay the same length.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("sn", this.sn);
                object.put("name", this.name);
                object.put("model", this.model);
                object.put("state", this.state);
                JSONObject buttonsJsonObject = new JSONObject();
                JSONArray roomsJsonArray = new JSONArray();
                JSONArray namesJsonArray = new JSONArray();
                JSONArray typesJsonArray = new JSONArray();
                JSONArray statesJsonArray = new JSONArray();
                for (SwitchButton button : this.buttons) {
                    roomsJsonArray.put(button.getPosition());
                    namesJsonArray.put(button.getName());
                    typesJsonArray.put(button.getType());
                    statesJsonArray.put(button.getState());
                }
                buttonsJsonObject.put("rooms", roomsJsonArray);
                buttonsJsonObject.put("names", namesJsonArray);
                buttonsJsonObject.put("types", typesJsonArray);
                buttonsJsonObject.put("states", statesJsonArray);
                object.put("buttons", buttonsJsonObject);
                object.put("relays", new JSONArray(this.relays));
                object.put("relaysNames", new JSONArray(this.relaysNames));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        public Switch(String sn, String name, String model, int state) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.buttons = new ArrayList<>();
            this.relays = new ArrayList<>();
            this.relaysNames = new ArrayList<>();
        }

        /**
         * Compares with equals on this device's sn, so a null argument simply gives false.
         */
        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }

        public String getName() {
            return this.name;
        }

        public List<SwitchButton> getButtons() {
            return this.buttons;
        }

        public String getModel() {
            return this.model;
        }

        public List<Integer> getRelayStates() {
            return this.relays;
        }

        public List<String> getRelayNames() {
            return this.relaysNames;
        }

        public String getSn() {
            return this.sn;
        }

        public boolean isOn() {
            return this.state == 1;
        }

        public void setButtons(List<SwitchButton> buttons) {
            this.buttons = buttons;
        }

        public void setRelays(List<Integer> relays) {
            this.relays = relays;
        }

        public void setRelaysNames(List<String> relaysNames) {
            this.relaysNames = relaysNames;
        }

        /**
         * Null for any index outside 0 to size-1; for example, with 3 buttons, index 3 and index
         * -1 both give null.
         */
        public SwitchButton getButton(int index) {
            if (index >= 0 && index <= this.buttons.size() - 1) {
                return this.buttons.get(index);
            }
            new StringBuilder().append("getButton: Invalid index:").append(index);
            return null;
        }
    }

    /**
     * One switch button; index is its position in the arrays it was parsed from, and getId returns
     * it.
     */
    public static class SwitchButton {
        public int index;
        public String name;
        public String room;
        public int state;
        public int type;

        public SwitchButton(int index, String room, String name, int type, int state) {
            this.index = index;
            this.room = room;
            this.name = name;
            this.type = type;
            this.state = state;
        }

        /**
         * Only type 1 counts as momentary.
         */
        public boolean isMomentary() {
            return this.type == 1;
        }

        public String getName() {
            return this.name;
        }

        public String getPosition() {
            return this.room == null ? "" : this.room;
        }

        public int getState() {
            return this.state;
        }

        public int getType() {
            return this.type;
        }

        public int getId() {
            return this.index;
        }

        public boolean isOn() {
            return this.state == 1;
        }

        /**
         * Changes local state only; nothing is saved or sent.
         */
        public void setOn(boolean on) {
            this.state = on ? 1 : 0;
        }
    }

    /**
     * count holds the reported number of players and devices the cached Music objects, which
     * updateFromJson merges by sn.
     */
    public static class Musics {
        public boolean deleted;
        public int count;
        public List<Music> devices;

        public Musics(int count) {
            this.count = count;
            this.devices = new ArrayList<>();
        }

        public void addMusic(Music music) {
            this.devices.add(music);
        }

        public void clearMusics() {
            this.devices.clear();
        }

        /**
         * Linear search by sn; null when no player matches.
         */
        public Music findMusic(String sn) {
            for (Music device : this.devices) {
                if (device.matchesSn(sn)) {
                    return device;
                }
            }
            return null;
        }

        public List<Music> getDevices() {
            return this.devices;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("count", this.count);
                JSONArray devicesJsonArray = new JSONArray();
                for (Music music : this.devices) {
                    devicesJsonArray.put(music.toJsonObject());
                }
                object.put("devices", devicesJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Music player state. togglePlayState returns ACTION_PLAY or ACTION_PAUSE, and cyclePlayMode
     * steps through the four PLAY_MODE values.
     */
    public static class Music {
        public static final int ACTION_LAST = 21;
        public static final int ACTION_NEXT = 23;
        public static final int ACTION_PAUSE = 7;
        public static final int ACTION_PLAY = 5;
        public static final int ACTION_PLAY_MODE = 37;
        public static final int ACTION_PLAY_PROGRESS = 31;
        public static final int ACTION_PLAY_SPEC = 29;
        public static final int ACTION_VOLUME = 33;
        public static final int ACTION_VOLUME_MUTE = 35;
        public static final int PLAY_MODE_0 = 0;
        public static final int PLAY_MODE_1 = 1;
        public static final int PLAY_MODE_2 = 2;
        public static final int PLAY_MODE_3 = 3;
        public int avAllNamesCrc;
        public int avAllNamesCrc2;
        public int avNum;
        public List<String> avNames;
        public boolean deleted;
        public String model;
        public String name;
        public int playMode;
        public int playState;
        public int playingId;
        public int playingTime;
        public int playingWholeTime;
        public String sn;
        public int state;
        public double volume;

        /**
         * update fills the shared fields first; then crc2 and the name list are set, since update
         * never touches them. A null name list becomes an empty one, so getPlayingName and
         * updateAvNames can use it without a null check.
         */
        public Music(String sn, String name, String model, int state, double volume, int playState, int playMode, int playingId, int playingTime, int playingWholeTime, int avNum, int avAllNamesCrc, int avAllNamesCrc2, List<String> avNames) {
            this.avAllNamesCrc2 = -1;
            update(sn, name, model, state, volume, playState, playMode, playingId, playingTime, playingWholeTime, avNum, avAllNamesCrc);
            this.avAllNamesCrc2 = avAllNamesCrc2;
            if (avNames == null) {
                this.avNames = new ArrayList<>();
            } else {
                this.avNames = avNames;
            }
        }

        public int getPlayMode() {
            return this.playMode;
        }

        public int getPlayingId() {
            return this.playingId;
        }

        public int getPlayingTime() {
            return this.playingTime;
        }

        public int getPlayingWholeTime() {
            return this.playingWholeTime;
        }

        public String getSn() {
            return this.sn;
        }

        public double getVolume() {
            return this.volume;
        }

        public boolean isStateOn() {
            return this.state == 1;
        }

        public boolean matchesSn(String sn) {
            return this.sn.equals(sn);
        }

        /**
         * True while the reported name crc differs from the one last stored through updateAvNames
         * or the constructor.
         */
        public boolean hasAvNamesChanged() {
            return this.avAllNamesCrc != this.avAllNamesCrc2;
        }

        public List<String> getAvNames() {
            return this.avNames;
        }

        public boolean isPlaying() {
            return this.playState == 1;
        }

        /**
         * Steps back one without wrapping below 0, then reduces modulo avNum when it is positive.
         * For example, playingId 2 with avNum 4 gives 1, playingId 0 stays 0, and playingId 5 with
         * avNum 4 gives 4 % 4 = 0.
         */
        public void playPrevious() {
            int id = this.playingId - 1;
            int previousId = id < 0 ? 0 : id;
            setPlayingId(this.avNum > 0 ? previousId % this.avNum : previousId);
        }

        /**
         * Steps forward and wraps modulo avNum, or goes to 0 when avNum is 0 or less; for example,
         * playingId 3 with avNum 4 gives 0.
         */
        public void playNext() {
            setPlayingId(this.avNum > 0 ? (this.playingId + 1) % this.avNum : 0);
        }

        /**
         * Setting both crc fields to the same value makes hasAvNamesChanged false. The existing
         * name list is refilled in place rather than replaced, and then the whole room list is
         * saved.
         */
        public void updateAvNames(int avNum, int avAllNamesCrc, List<String> avNames) {
            this.avNum = avNum;
            this.avAllNamesCrc = avAllNamesCrc;
            this.avAllNamesCrc2 = avAllNamesCrc;
            this.avNames.clear();
            if (avNames != null) {
                this.avNames.addAll(avNames);
            }
            HomeRoomBean.saveData();
        }

        /**
         * Starting another track resets the elapsed time to 0 and marks it playing only when the
         * player's state is 1; nothing is saved.
         */
        public void setPlayingId(int id) {
            this.playingId = id;
            this.playingTime = 0;
            if (isStateOn()) {
                this.playState = 1;
            }
        }

        public void update(String sn, String name, String model, int state, double volume, int playState, int playMode, int playingId, int playingTime, int playingWholeTime, int avNum, int avAllNamesCrc) {
            this.sn = sn;
            this.name = name;
            this.model = model;
            this.state = state;
            this.volume = volume;
            this.playState = playState;
            this.playMode = playMode;
            this.playingId = playingId;
            this.playingTime = playingTime;
            this.playingWholeTime = playingWholeTime;
            this.avNum = avNum;
            this.avAllNamesCrc = avAllNamesCrc;
        }

        public void setPlayingTime(int playingTime) {
            this.playingTime = playingTime;
        }

        /**
         * Steps 0 to 1 to 2 to 3 and back to 0; a mode outside the four, such as 7, matches none
         * and becomes 0.
         */
        public int cyclePlayMode() {
            int[] playModes = {PLAY_MODE_0, PLAY_MODE_1, PLAY_MODE_2, PLAY_MODE_3};
            int newPlayMode = playModes[0];
            for (int i = 0; i < 4; i++) {
                if (playModes[i] == this.playMode) {
                    newPlayMode = playModes[(i + 1) % 4];
                }
            }
            this.playMode = newPlayMode;
            return newPlayMode;
        }

        /**
         * Flips playState and returns the action for the new state: 1 becomes 0 and returns
         * ACTION_PAUSE, and any other value becomes 1 and returns ACTION_PLAY.
         */
        public int togglePlayState() {
            int action;
            if (this.playState == 1) {
                action = ACTION_PAUSE;
                this.playState = 0;
            } else {
                this.playState = 1;
                action = ACTION_PLAY;
            }
            return action;
        }

        /**
         * "" when playingId is at or past the end of the name list; for example, id 3 with 3 names
         * gives "".
         */
        public String getPlayingName() {
            return this.playingId < this.avNames.size() ? this.avNames.get(this.playingId) : "";
        }

        /**
         * playState is always written as 0, so a list reloaded from storage shows every player as
         * not playing until a fresh snapshot arrives.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("sn", this.sn);
                object.put("name", this.name);
                object.put("model", this.model);
                object.put("state", this.state);
                object.put("volume", this.volume);
                object.put("playState", 0);
                object.put("playMode", this.playMode);
                object.put("playingId", this.playingId);
                object.put("playingTime", this.playingTime);
                object.put("playingWholeTime", this.playingWholeTime);
                object.put("avNum", this.avNum);
                object.put("avAllNamesCrc", this.avAllNamesCrc);
                object.put("avAllNamesCrc2", this.avAllNamesCrc2);
                JSONArray avNamesJsonArray = new JSONArray();
                for (String avName : this.avNames) {
                    avNamesJsonArray.put(avName);
                }
                object.put("avNames", avNamesJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Power figures for the room's lights; only lightsPower and lightsPowerSavings are read from
     * or written to JSON.
     */
    public static class Green {
        public boolean deleted;
        public double lightsPower;
        public double lightsPowerSavings;
        public int lightsWorkingTime;

        public Green(double lightsPower, double lightsPowerSavings) {
            this.lightsPower = lightsPower;
            this.lightsPowerSavings = lightsPowerSavings;
        }

        public double getLightsPower() {
            return this.lightsPower;
        }

        public double getLightsPowerSavings() {
            return this.lightsPowerSavings;
        }

        /**
         * Writes the two keys the green branch of updateFromJson requires.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("lightsPower", this.lightsPower);
                object.put("lightsPowerSavings", this.lightsPowerSavings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Leaves the deleted mark alone; updateFromJson clears it right after this call.
         */
        public void update(double lightsPower, double lightsPowerSavings) {
            this.lightsPower = lightsPower;
            this.lightsPowerSavings = lightsPowerSavings;
        }
    }

    /**
     * count holds the reported scene total and list the cached scenes; sortRooms sorts that list
     * in place by name.
     */
    public static class Scenes {
        public boolean deleted;
        public int count;
        public List<Scene> list;

        public Scenes(int count) {
            this.count = count;
            this.list = new ArrayList<>();
        }

        public void addScene(Scene scene) {
            this.list.add(scene);
        }

        public void clearScenes() {
            this.list.clear();
        }

        public int getCount() {
            return this.count;
        }

        public List<Scene> getScenes() {
            return this.list;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("count", this.count);
                JSONArray listJsonArray = new JSONArray();
                for (Scene scene : this.list) {
                    listJsonArray.put(scene.toJsonObject());
                }
                object.put("list", listJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * One scene; updateFromJson defaults icon to 0 when the snapshot leaves it out.
     */
    public static class Scene {
        public int icon;
        public int id;
        public String name;

        public Scene(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Writes the id, name and icon keys the scene loop of updateFromJson reads back.
         */
        public JSONObject toJsonObject() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", this.id);
                object.put("name", this.name);
                object.put("icon", this.icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }
}
