/*
 * Describes the functions a switch key can have, and turns a device's per-key settings into
 * display text. init must run first. It fills the shared keyTypes list once and stores the
 * context. findKeyType, resolveKeyType, filterKeyTypes and isKeyTypeValid iterate that list.
 * buildKeyDisplay uses the stored context for the unknown-scene text. resolveKeyType falls back to
 * a per-model default when a stored type code is not in the list. filterKeyTypes offers light and
 * relay types only on the lower key indices a model allows. Types are integer codes whose labels
 * come from string resources.
 */
package app.device.config;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class KeyTypeHelper {
    /**
     * Null until init runs; its insertion order is the order in which filterKeyTypes returns
     * types.
     */
    static public List<KeyType> keyTypes;
    /**
     * Replaced on every init call and used for formatted resource strings.
     */
    static public Context appContext;

    /**
     * Returns {label, room}, with room left empty for types that carry no room. keyId is
     * zero-based. buttons.get takes a row and the key: row 1 holds the type code, 2 the value, 3
     * the room id and 4 the lamp id.
     */
    static public String[] buildKeyDisplay(int keyId, DeviceBean device, List<SceneBean> scenes, PlaceSettingsBean placeSettings) {
        // The fallback label is the one-based key number. It stays when no branch replaces it,
        // e.g. keyId 2 with an unknown brightness id shows "3".
        String key = "" + (keyId + 1);    // label: 1～8

        int value = 0;
        int lampId = 0;
        int roomId = 0;
        // 下面根据不同的按键类型，赋予字符串
        DeviceBean.SwitchButtons buttons = device.getButtons();
        // After init this is never null, because resolveKeyType ends on type -1, which init always
        // adds.
        KeyTypeHelper.KeyType keyTypeObj = KeyTypeHelper.resolveKeyType(device.getDisplayModel(),keyId, buttons.get(1,keyId)); // 某一路开关按键类型
        String room = "";       // 房间名称
        roomId = buttons.get(3,keyId);   // 房间ID
        lampId = buttons.get(4,keyId);   // 灯具ID
        value = buttons.get(2,keyId);   // 某一路开关按键值
        if(keyTypeObj.matches(-1) || keyTypeObj.matches(1)) {   // 无 / 仅继电器
            key = keyTypeObj.getLabel();
        }else if(keyTypeObj.matches(6)) {   // 窗帘
            // Curtains take their action from the value row, whereas colour temperature and
            // brightness below look up lampId. The subgroup name is appended even when the action
            // is not found, e.g. key 1 with no match shows "1" followed by the name.
            CurtainActions.CurtainAction curtain = CurtainActions.find(value);
            if(curtain != null) {
                key = curtain.getLabel();
            }
            key += placeSettings.getCurtainsSubgroupName(lampId);
            room = placeSettings.getRoomName(roomId);
        }else if(keyTypeObj.matches(4) ) {   // 场景
            // The scene is looked up by lampId. If it is missing, the label is a formatted
            // "unknown scene" text with that id, and room stays empty.
            SceneBean scene = SceneBean.findById(scenes,lampId);
            if(scene != null) {
                key = scene.getName();
                room = placeSettings.getRoomName(roomId);
            }else {
                key = appContext.getString(R.string.IK3_unknown_scene,lampId);
            }
        }else if(keyTypeObj.matches(5) || keyTypeObj.matches(7)) {   // 灯
            key = placeSettings.getLightsSubgroupName(lampId);
            room = placeSettings.getRoomName(roomId);
        }else if(keyTypeObj.matches(3)) {   // 色温
            ColorTempActions.ColorTempAction ct = ColorTempActions.find(lampId);
            if(ct != null) {
                key = ct.getLabel();
            }
        }else if(keyTypeObj.matches(2)) {   // 亮度
            LevelActions.LevelAction level = LevelActions.find(lampId);
            if(level != null) {
                key = level.getLabel();
            }
        }

        return new String[]{key,room};
    }

    /**
     * Counts keys by exact model match: the 1B1R, 2B2R and 3B3R models give 1, 2 and 3; every
     * other model gives 4. model must not be null.
     */
    static public int keyCountFromModel(String model) {
        int result = 4;

        if (model.equals("IK3-1B1R")) {    // 硬开关单键:
            result = 1;
        } else if (model.equals("IK3-2B2R")) {    // 硬开关2键
            result = 2;
        }else if(model.equals("IK3-3B3R")) {
            result = 3;
        }

        return result;
    }

    static public KeyType findKeyType(int type) {
        for(KeyType keyType : keyTypes) {
            if(keyType.matches(type)) {
                return keyType;
            }
        }
        return null;
    }

    /**
     * A stored type found in the list wins. Otherwise the model and key index pick a default. For
     * example, type 99 on "IK3-6B4R" key 5 resolves to brightness (2), and on key 7 to none.
     */
    static public KeyTypeHelper.KeyType resolveKeyType(String model, int key, int type) {
        KeyTypeHelper.KeyType keyType = findKeyType(type);

        if(keyType != null) {
            return keyType;
        }
        // 未设置类型时按型号给出默认类型：7普通灯，2亮度，3色温
        if(model.equals("IK3-4") || model.equals("IK3-8B4R")) {
            if(key == 0 || key == 1 || key == 2 || key == 3) {
                return findKeyType(7);
            }else if(key == 4 || key == 6) {
                return findKeyType(2);
            }else if(key == 5 || key == 7) {
                return findKeyType(3);
            }
        }else if(model.equals("IK3-6B4R")) {
            if(key == 0 || key == 1 || key == 2 || key == 3) {
                return findKeyType(7);
            }else if(key == 4 || key == 5) {
                return findKeyType(2);
            }
        }else if(model.equals("IK3-4B4R")) {
            if(key == 0 || key == 1 || key == 2 || key == 3) {
                return findKeyType(7);
            }
        }else if(model.equals("IK3-3B3R")) {
            if(key == 0 || key == 1 || key == 2) {
                return findKeyType(7);
            }
        }else if(model.equals("IK3-2B2R")) {
            if(key == 0 || key == 1) {
                return findKeyType(7);
            }
        }else if(model.equals("IK3-1B1R")) {
            if(key == 0) {
                return findKeyType(7);
            }
        }

        // Keys beyond a model's defaults, and models not listed, get "none".
        return findKeyType(-1);
    }

    /**
     * Types 5, 1 and 7 are offered only to keys whose zero-based index is at most the model's
     * limit; all other types are always offered. For example, "IK3-8B4R" key 5 gets -1, 2, 3, 4
     * and 6.
     */
    static public List<KeyType> filterKeyTypes(String model, int key) {
        List<KeyType> result = new ArrayList<>();
        for(KeyType keyType : keyTypes) {
            boolean isLimit = false;        // 是否受硬件按键限制，最多只能控制N个灯

            if(keyType.getType() == 5 || keyType.getType() == 1 || keyType.getType() == 7) {
                isLimit = true;
            }

            if(isLimit) {
                // 99 stands in for no limit on models not named below.
                int limitCount = 99;
                if (model.equals("IK3-4") || model.equals("IK3-8B4R") ||
                    model.equals("IK3-6B4R") || model.equals("IK3-4B4R")) {    // 硬开关4
                    limitCount = 3;
                }else if (model.equals("IK3-1B1R")) {    // 硬开关单键:
                    limitCount = 0;
                }else if (model.equals("IK3-2B2R")) {    // 硬开关2:
                    limitCount = 1;
                }else if (model.equals("IK3-3B3R")) {
                    limitCount = 2;
                }

                if(key > limitCount) {
                    continue;
                }
            }

            result.add(keyType);
        }

        return result;
    }

    /**
     * The list is built only on the first call, so later calls keep the first labels but still
     * replace appContext.
     */
    static public void init(Context context) {
        if(keyTypes == null) {
            keyTypes = new ArrayList<>();
            keyTypes.add(new KeyType(-1, context.getString(R.string.key_type_none)));
            keyTypes.add(new KeyType(1, context.getString(R.string.key_type_relay_only)));
            keyTypes.add(new KeyType(7, context.getString(R.string.key_type_light_normal)));
            keyTypes.add(new KeyType(5, context.getString(R.string.key_type_light)));
            keyTypes.add(new KeyType(2,context.getString(R.string.key_type_level)));
            keyTypes.add(new KeyType(3,context.getString(R.string.key_type_kelvin)));
            keyTypes.add(new KeyType(4,context.getString(R.string.key_type_scene)));
            keyTypes.add(new KeyType(6,context.getString(R.string.key_type_curtain)));
        }

        appContext = context;
    }

    /**
     * Rejects unknown type codes, a missing light id, and a negative action on controllable types.
     * A scene (4) with lightId 0 and action -1 passes, because it is neither targeted nor
     * controllable.
     */
    static public boolean isKeyTypeValid(int keyType, int modelType, int action, int lightId) {
        KeyTypeHelper.KeyType type = findKeyType(keyType);
        if(type == null) {
            return false;
        }

        // Types 5, 6 and 7 need a light id of 1 or more.
        if(type.needsTargetId() && lightId <= 0) {
            return false;
        }

        if(type.isControllable() && action < 0) {
            return false;
        }

        return true;
    }

    /**
     * Pairs a type code with its display label; both fields are public and mutable.
     */
    static public class KeyType {
        public int type;
        public String label;
        public KeyType(int type, String label) {
            this.type = type;
            this.label = label;
        }

        public boolean matches(int type) {
            return this.type == type;
        }

        public String getLabel() {
            return label;
        }

        public int getType() {
            return type;
        }

        public boolean needsTargetId() {
            // The key targets a light or curtain by id.
            return type != -1 && type != 1 && type != 2 && type != 3 && type != 4;
        }

        /**
         * Every type except none (-1) and scene (4) needs an action of 0 or more in
         * isKeyTypeValid.
         */
        public boolean isControllable() {
            return type != -1 && type != 4;
        }
    }



}
