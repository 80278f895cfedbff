package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.device.config.PlaceStore;

import java.util.Collections;

import json.JsonParser;

import org.json.JSONArray;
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
        PlaceStore.savePlaces(Collections.singletonList(
                new JsonParser().fromJson("{id:'p1',name:'Home'}", PlaceInfoBean.class)));
        HomeRoomBean.clearRooms();
        HomeRoomBean.updateAndSave(rooms("[{id:0,name:'All',icon:0},{id:1,name:'Hall',icon:1,"
                + "lights:{on:1,level:0.5,subgroups:[{id:3,name:'Ceiling',icon:0},{id:4,name:'Lamp',icon:0}]}},"
                + "{id:2,name:'Bed',icon:2}]"));
        HomeRoomBean hall = HomeRoomBean.findById(1);
        hall.setExpand(true);

        // the gateway leaves out room 2 and subgroup 4, and renames the hall
        HomeRoomBean.updateAndSave(rooms("[{id:0,name:'All',icon:0},{id:1,name:'Hallway',icon:1,"
                + "lights:{on:0,subgroups:[{id:3,name:'Ceiling',icon:0}]}}]"));
        assertSame(hall, HomeRoomBean.findById(1));
        assertNull(HomeRoomBean.findById(2));
        assertEquals("Hallway", hall.getName());
        assertTrue(hall.isExpand());
        assertEquals(1, hall.getLightsSubgroups().size());

        HomeRoomBean.clearRooms();
        assertEquals(2, HomeRoomBean.getRooms().size());
        HomeRoomBean stored = HomeRoomBean.findById(1);
        assertEquals("Hallway", stored.getName());
        assertTrue(stored.isExpand());
        assertEquals(3, stored.getLightsSubgroups().get(0).getId());
    }

    @Test
    public void aNullListChangesNothing() throws Exception {
        HomeRoomBean.clearRooms();
        HomeRoomBean.updateFromJson(rooms("[{id:0,name:'All',icon:0},{id:5,name:'Attic',icon:0}]"));
        HomeRoomBean.updateFromJson(null);
        assertEquals("Attic", HomeRoomBean.findById(5).getName());
    }
}
