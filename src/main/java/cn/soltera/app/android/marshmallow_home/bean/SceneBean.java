/*
 * A Gson-mapped model of a scene as a tree: the scene holds executers, and each executer holds the
 * instructs it runs. toJsonObject serializes the whole tree, and isUnchanged compares that text
 * with the JSON the scene came from. Gson can leave a list null, so the list getters create it on
 * demand. Static helpers sort scenes, find one by id and give a display name for an id. Instruct
 * keeps one flat set of fields for all its types, and which of them matter depends on type.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scene of the gateway: the executers (one device by sn, or a group by type, room and subgroup)
 * each with the instructs they run. The JSON form (Gson and toJsonObject) uses the field names.
 */
public class SceneBean {
    private int id;
    private String name = "";
    private int roomId;
    /**
     * Gson writes these field names as the JSON keys, so renaming a field changes the stored JSON
     * and makes isUnchanged report a change.
     */
    private List<Executer> executers = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    /**
     * Scene lists carry no executers: the list is made on first use.
     */
    public List<Executer> getExecuters() {
        if (executers == null) {
            executers = new ArrayList<>();
        }
        return executers;
    }

    /**
     * A scene with an id exists on the gateway; a new one (or a copy) has id 0.
     */
    public boolean isSavedOnDevice() {
        return id != 0;
    }

    public JSONObject toJsonObject() {
        try {
            // Gson writes the fields by name and leaves null fields out by default.
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            // On a parse failure an empty object comes back, whose text is "{}" when isUnchanged
            // compares it.
            return new JSONObject();
        }
    }

    /**
     * Nothing to compare with (the config is not loaded yet) counts as unchanged.
     */
    public boolean isUnchanged(JSONObject original) {
        // Equality is of the serialized text, so an original with the same values but another key
        // order or number format counts as changed.
        return original == null || toJsonObject().toString().equals(original.toString());
    }

    public static boolean isSceneId(int id) {
        // 0 and negative ids are not scenes; a scene still unsaved holds 0.
        return id > 0;
    }

    /**
     * By room, then id.
     */
    public static void sortScenes(List<SceneBean> scenes) {
        // E.g. (room 2, id 5), (room 1, id 9) and (room 1, id 3) sort to (1, 3), (1, 9), (2, 5).
        Collections.sort(scenes, (a, b) -> a.roomId != b.roomId ? Integer.compare(a.roomId, b.roomId) : Integer.compare(a.id, b.id));
    }

    public static SceneBean findById(List<SceneBean> scenes, int id) {
        // A null list is treated as empty, and when ids repeat the first match wins.
        if (scenes != null) {
            for (SceneBean scene : scenes) {
                if (scene.getId() == id) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * The id itself when no scene has it.
     */
    public static String getSceneName(List<SceneBean> scenes, int id) {
        // findById also covers a null list, so that case gives the id's text too, e.g. "7".
        SceneBean scene = findById(scenes, id);
        return scene == null ? String.valueOf(id) : scene.getName();
    }

    public static class Executer {
        private int kind;       // 1 one device by sn, 2 a group by devType, room and subgroup
        private int devType;
        private String sn;
        private int subgroup;
        private int roomId;
        private List<Instruct> instructs = new ArrayList<>();

        /**
         * Kind 1 targets sn, while kind 2 uses devType, roomId and subgroup; isSameTarget compares
         * the same fields.
         */
        public Executer(int kind, int devType, String sn, int subgroup, int roomId) {
            this.kind = kind;
            this.devType = devType;
            this.sn = sn;
            this.subgroup = subgroup;
            this.roomId = roomId;
        }

        public int getKind() {
            return kind;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }

        public int getDevType() {
            return devType;
        }

        public void setDevType(int devType) {
            this.devType = devType;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getSubgroup() {
            return subgroup;
        }

        public void setSubgroup(int subgroup) {
            this.subgroup = subgroup;
        }

        public int getRoomId() {
            return roomId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        public List<Instruct> getInstructs() {
            // Executer has no no-arg constructor, so when Gson builds one its field initializers
            // do not run, and the list stays null until this getter makes it.
            if (instructs == null) {
                instructs = new ArrayList<>();
            }
            return instructs;
        }

        /**
         * Kind 1 matches on sn alone, and a null sn matches nothing, not even another null. Any
         * other kind matches on type, room and subgroup and ignores sn.
         */
        public boolean isSameTarget(Executer other) {
            if (other == null || other.kind != kind) {
                return false;
            }
            if (kind == 1) {
                return sn != null && sn.equals(other.sn);
            }
            return devType == other.devType && roomId == other.roomId && subgroup == other.subgroup;
        }
    }

    /**
     * One step of an executer. Types: 1 loop, 2 run scene, 3 relay key, 4 on/off, 5 level,
     * 6 kelvin, 7 colour, 8 curtain percent, 9 power, 11 wait, 12 play, 13 seek, 14 volume, 15 pause.
     */
    public static class Instruct {
        private int type;
        private int delay;
        private int time;
        private int loopIndex;
        private int loopTimes;
        private int keyIndex;
        private int buttonState;
        private int openedPercent;
        private int level;
        private int kelvin;
        private int color;
        private int sceneId;
        /**
         * The only field with a non-zero start: a new Instruct holds -1 here, and copyFrom carries
         * whatever value src has.
         */
        private int playIndex = -1;
        private String playName;
        private int shiftTime;
        private double volume;
        private int on;
        private int power;

        /**
         * The first type a device of this type takes: light on/off, relay key, curtain percent, play.
         */
        public Instruct(int devType) {
            // E.g. a switch (2) starts as relay key (3), a curtain (3) as curtain percent (8) and
            // a music box (5) as play (12); lights and every other type, gateways included, start
            // as on/off (4).
            if (devType == 2) {
                type = 3;
            } else if (devType == 3) {
                type = 8;
            } else if (devType == 5) {
                type = 12;
            } else {
                type = 4;
            }
        }

        /**
         * Copies every field, type included, so afterwards this instruct serializes the same as
         * src; a new field must be added here as well.
         */
        public void copyFrom(Instruct src) {
            type = src.type;
            delay = src.delay;
            time = src.time;
            loopIndex = src.loopIndex;
            loopTimes = src.loopTimes;
            keyIndex = src.keyIndex;
            buttonState = src.buttonState;
            openedPercent = src.openedPercent;
            level = src.level;
            kelvin = src.kelvin;
            color = src.color;
            sceneId = src.sceneId;
            playIndex = src.playIndex;
            playName = src.playName;
            shiftTime = src.shiftTime;
            volume = src.volume;
            on = src.on;
            power = src.power;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public int getLoopIndex() {
            return loopIndex;
        }

        public void setLoopIndex(int loopIndex) {
            this.loopIndex = loopIndex;
        }

        public int getLoopTimes() {
            return loopTimes;
        }

        public void setLoopTimes(int loopTimes) {
            this.loopTimes = loopTimes;
        }

        public int getKeyIndex() {
            return keyIndex;
        }

        public void setKeyIndex(int keyIndex) {
            this.keyIndex = keyIndex;
        }

        public int getButtonState() {
            return buttonState;
        }

        public void setButtonState(int buttonState) {
            this.buttonState = buttonState;
        }

        /**
         * Only 1 reads as open; any other value, 0 included, reads as closed.
         */
        public boolean isButtonOpen() {
            return buttonState == 1;
        }

        public int getOpenedPercent() {
            return openedPercent;
        }

        public void setOpenedPercent(int openedPercent) {
            this.openedPercent = openedPercent;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getKelvin() {
            return kelvin;
        }

        public void setKelvin(int kelvin) {
            this.kelvin = kelvin;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getSceneId() {
            return sceneId;
        }

        public void setSceneId(int sceneId) {
            this.sceneId = sceneId;
        }

        public int getPlayIndex() {
            return playIndex;
        }

        public void setPlayIndex(int playIndex) {
            this.playIndex = playIndex;
        }

        public String getPlayName() {
            return playName;
        }

        public void setPlayName(String playName) {
            this.playName = playName;
        }

        public int getShiftTime() {
            return shiftTime;
        }

        public void setShiftTime(int shiftTime) {
            this.shiftTime = shiftTime;
        }

        public double getVolume() {
            return volume;
        }

        public void setVolume(double volume) {
            this.volume = volume;
        }

        /**
         * Only 1 reads as on, so the default 0 is off.
         */
        public boolean isOn() {
            return on == 1;
        }

        /**
         * Kept as an int so the JSON carries the number, which isOn reads back as on only when it
         * is 1.
         */
        public void setOn(int on) {
            this.on = on;
        }

        /**
         * Only 1 reads as powered on; the default 0 reads as off.
         */
        public boolean isPowerOn() {
            return power == 1;
        }

        public void setPower(int power) {
            this.power = power;
        }
    }
}
