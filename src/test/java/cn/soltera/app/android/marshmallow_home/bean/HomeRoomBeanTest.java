/*
 * Tests HomeRoomBean's static room cache: a new room list merging into it, storage for the saved
 * place and reloading, the sort order of rooms and lamps, and a null list being ignored. The JSON
 * is written with single quotes and bare keys, which org.json's tokenizer accepts.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.device.config.PlaceStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import json.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeRoomBeanTest {
    private static JSONArray rooms(String json) throws Exception {
        return new JSONArray(json);
    }

    @Test
    public void aRoomListMergesIntoTheCacheAndIsStoredForThePlace() throws Exception {
        // Saves place p1 first so that updateAndSave has a place to store the rooms for.
        PlaceStore.savePlaces(Collections.singletonList(
                new JsonParser().fromJson("{id:'p1',name:'Home'}", PlaceInfoBean.class)));
        HomeRoomBean.clearRooms();
        HomeRoomBean.updateAndSave(rooms("[{id:0,name:'All',icon:0},{id:1,name:'Hall',icon:1,"
                + "lights:{on:1,level:0.5,subgroups:[{id:3,name:'Ceiling',icon:0},{id:4,name:'Lamp',icon:0}]}},"
                + "{id:2,name:'Bed',icon:2}]"));
        HomeRoomBean hall = HomeRoomBean.findById(1);
        // The expand flag is set on the cached object and not in the JSON, so it shows whether a
        // merge keeps local state.
        hall.setExpand(true);

        // the gateway leaves out room 2 and subgroup 4, and renames the hall
        HomeRoomBean.updateAndSave(rooms("[{id:0,name:'All',icon:0},{id:1,name:'Hallway',icon:1,"
                + "lights:{on:0,subgroups:[{id:3,name:'Ceiling',icon:0}]}}]"));
        // The merge updates the existing object in place: the same instance comes back renamed,
        // still expanded and down to one subgroup.
        assertSame(hall, HomeRoomBean.findById(1));
        // Rooms left out of the new list are dropped from the cache.
        assertNull(HomeRoomBean.findById(2));
        assertEquals("Hallway", hall.getName());
        assertTrue(hall.isExpand());
        assertEquals(1, hall.getLightsSubgroups().size());

        // After clearRooms the rooms come back from storage with two rooms, the new name, the
        // expand flag and only subgroup 3, so updateAndSave stored the merged result.
        HomeRoomBean.clearRooms();
        assertEquals(2, HomeRoomBean.getRooms().size());
        HomeRoomBean stored = HomeRoomBean.findById(1);
        assertEquals("Hallway", stored.getName());
        assertTrue(stored.isExpand());
        assertEquals(3, stored.getLightsSubgroups().get(0).getId());
    }

    @Test
    public void aLargerHomeSortsWithEqualRoomsAndUnnamedLightsSideBySide() throws Exception {
        HomeRoomBean.clearRooms();
        JSONArray home = new JSONArray();
        JSONArray lamps = new JSONArray();
        for (int i = 0; i < 32; i++) {
            // every other room is a favorite, marked at one of two times; every other lamp has no name
            home.put(new JSONObject().put("id", i).put("name", "Room " + i).put("icon", 0)
                    .put("favoriteTime", i % 2 == 0 && i > 0 ? 1 + i / 2 % 2 : 0));
            // Even lamps have an empty name, and odd lamp i is named Lamp (32-i), so lamp 1 is
            // Lamp 31 and lamp 31 is Lamp 1.
            lamps.put(new JSONObject().put("sn", "sn" + i).put("name", i % 2 == 0 ? "" : "Lamp " + (32 - i)));
        }
        home.getJSONObject(1).put("expand", true).put("lights", new JSONObject().put("on", 1).put("subgroups",
                new JSONArray().put(new JSONObject().put("id", 1).put("name", "Lamps").put("icon", 0).put("devices", lamps))));
        HomeRoomBean.updateFromJson(home);

        List<HomeRoomBean> rooms = HomeRoomBean.getRooms();
        // Room 0 comes first. The seven time-1 rooms (4, 8, …, 28) follow with 4 first. The eight
        // time-2 rooms (2, 6, …, 30) start at index 8. The sixteen odd rooms without a favorite
        // run from index 16 with room 1 to index 31 with room 31.
        assertEquals(Arrays.asList(0, 4, 2, 1, 31), Arrays.asList(rooms.get(0).getId(), rooms.get(1).getId(),
                rooms.get(8).getId(), rooms.get(16).getId(), rooms.get(31).getId()));
        List<HomeRoomBean.Light> sorted = HomeRoomBean.findById(1).getLightsSubgroups().get(0).getDevices();
        // The sixteen unnamed lamps fill indexes 0 to 15, and the named ones start at 16 with Lamp
        // 1.
        assertEquals(Arrays.asList("", "Lamp 1"), Arrays.asList(sorted.get(15).getName(), sorted.get(16).getName()));
    }

    @Test
    public void aNullListChangesNothing() throws Exception {
        HomeRoomBean.clearRooms();
        HomeRoomBean.updateFromJson(rooms("[{id:0,name:'All',icon:0},{id:5,name:'Attic',icon:0}]"));
        // A null list is ignored and does not clear the cache.
        HomeRoomBean.updateFromJson(null);
        assertEquals("Attic", HomeRoomBean.findById(5).getName());
    }
}
