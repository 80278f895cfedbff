/*
 * Checks PlaceSettingsBean's name lookups on a place parsed from JSON with one room, one lights
 * subgroup and one curtains subgroup.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import static org.junit.Assert.assertEquals;

import json.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceSettingsBeanTest {
    private final PlaceSettingsBean place = new JsonParser().fromJson("{rooms:[{id:1,icon:2,name:'Kitchen'}],"
            + "lightsSubgroups:[{id:3,icon:0,name:'Ceiling'}],curtainsSubgroups:[{id:4,icon:1,name:'Drapes'}]}",
            PlaceSettingsBean.class);

    @Test
    public void idZeroIsAllUnknownIdsShowThemselvesAndTheAllEntryComesFirstOnlyWhenAsked() {
        // Id 0 reads "Whole home", and an id with no matching room comes back as its own number.
        assertEquals("Whole home", place.getRoomName(0));
        assertEquals("9", place.getRoomName(9));
        // Paired with 3, id 4 finds the curtains subgroup; paired with 1, id 3 finds the lights
        // one; an unknown pair shows as the two numbers joined by a dash.
        assertEquals("Drapes", place.getDisplayName(3, 4));
        assertEquals("Ceiling", place.getDisplayName(1, 3));
        assertEquals("2-5", place.getDisplayName(2, 5));
        // getRoomsAll(true) puts an entry with id 0 first; false leaves just the one parsed room.
        assertEquals(0, place.getRoomsAll(true).get(0).getId());
        assertEquals(1, place.getRoomsAll(false).size());
    }
}
