/*
 * Checks KeyTypeHelper on a device and a place parsed from lenient JSON (unquoted names, single
 * quotes). It covers the two texts shown for each key, the key type chosen by model and key index,
 * and which types a key may be given. It also covers the key count read from the model name and
 * whether a type with its settings is complete. The expected texts follow key n reading the n-th
 * entry of types, subtypes, rooms and specs.
 */
package app.device.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyTypeHelperTest {
    @Test
    public void keysShowWhatTheyControl() {
        PlaceSettingsBean place = new JsonParser().fromJson("{rooms:[{id:1,icon:0,name:'Hall'}],"
                + "lightsSubgroups:[{id:3,icon:0,name:'Ceiling'}],curtainsSubgroups:[{id:4,icon:0,name:'Drapes'}]}",
                PlaceSettingsBean.class);
        DeviceBean device = new JsonParser().fromJson("{model:'IK3-4',buttons:{types:[7,6,4,2,0],"
                + "subtypes:[0,1,0,0,0],rooms:[1,1,1,0,0],specs:[3,4,9,1,0]}}", DeviceBean.class);

        // Key 0 is type 7 in room 1 with spec 3, and lights subgroup 3 is Ceiling, so it shows
        // Ceiling and Hall.
        assertArrayEquals(new String[]{"Ceiling", "Hall"}, KeyTypeHelper.buildKeyDisplay(0, device, new ArrayList<>(), place));
        // Key 1 is type 6, subtype 1, spec 4: curtains subgroup 4, Drapes, with Open before it.
        assertArrayEquals(new String[]{"Open Drapes", "Hall"}, KeyTypeHelper.buildKeyDisplay(1, device, new ArrayList<>(), place));
        // Keys in room 0 get an empty second text; spec 9 on type 4 shows as Scene 9.
        assertArrayEquals(new String[]{"Scene 9", ""}, KeyTypeHelper.buildKeyDisplay(2, device, new ArrayList<>(), place));
        assertArrayEquals(new String[]{"Dimmer", ""}, KeyTypeHelper.buildKeyDisplay(3, device, new ArrayList<>(), place));
        // type 0 is no key type: the fifth key of an IK3-4 defaults to brightness
        assertArrayEquals(new String[]{"Brighter", ""}, KeyTypeHelper.buildKeyDisplay(4, device, new ArrayList<>(), place));
    }

    @Test
    public void theModelGivesDefaultsAndLimitsRelayKeys() {
        // For IK3-6B4R, key 4 defaults to type 2 and key 6 has none (-1); a non-zero third
        // argument of 4 comes back as the type.
        assertEquals(2, KeyTypeHelper.resolveKeyType("IK3-6B4R", 4, 0).getType());
        assertEquals(-1, KeyTypeHelper.resolveKeyType("IK3-6B4R", 6, 0).getType());
        assertEquals(4, KeyTypeHelper.resolveKeyType("IK3-6B4R", 0, 4).getType());
        assertEquals(3, KeyTypeHelper.resolveKeyType("IK3-8B4R", 7, 0).getType());

        // On IK3-2B2R the second key may take types 7 and 1, while the third may take neither of
        // those nor 5, though it keeps 4.
        List<Integer> second = types(KeyTypeHelper.filterKeyTypes("IK3-2B2R", 1));
        List<Integer> third = types(KeyTypeHelper.filterKeyTypes("IK3-2B2R", 2));
        assertTrue(second.contains(7) && second.contains(1));
        assertFalse(third.contains(7) || third.contains(5) || third.contains(1));
        assertTrue(third.contains(4));

        // Both counts equal the digit before R in the model.
        assertEquals(2, KeyTypeHelper.keyCountFromModel("IK3-2B2R"));
        assertEquals(4, KeyTypeHelper.keyCountFromModel("IK3-8B4R"));
    }

    @Test
    public void aKeyNeedsATargetAndAnAction() {
        // Type 4 passes with -1 as third argument, while type 7 with 0 and type 2 with -1 fail.
        // With 1 and 4 as the last two arguments, type 6 passes and type 8 fails.
        assertTrue(KeyTypeHelper.isKeyTypeValid(4, 0, -1, 0));
        assertFalse(KeyTypeHelper.isKeyTypeValid(7, 0, 0, 0));
        assertFalse(KeyTypeHelper.isKeyTypeValid(2, 0, -1, 0));
        assertTrue(KeyTypeHelper.isKeyTypeValid(6, 0, 1, 4));
        assertFalse(KeyTypeHelper.isKeyTypeValid(8, 0, 1, 4));
    }

    /**
     * Reduces KeyType objects to their type numbers so contains() can compare them.
     */
    private static List<Integer> types(List<KeyTypeHelper.KeyType> keyTypes) {
        List<Integer> result = new ArrayList<>();
        for (KeyTypeHelper.KeyType keyType : keyTypes) {
            result.add(keyType.getType());
        }
        return result;
    }
}
