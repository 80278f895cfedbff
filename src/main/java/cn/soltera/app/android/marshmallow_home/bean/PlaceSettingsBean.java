/*
 * Keeps a place's rooms and its light and curtain subgroups, and resolves ids to entries and
 * display names. Id 0 in each category maps to a built-in entry shared by all instances. That
 * entry is made when the class loads, from the application's string resources, so the application
 * instance must exist before first use. The getXxxAll methods rebuild one reused list per category
 * from the base lists, optionally led by the built-in entry, and copyFrom replaces the base lists
 * from another instance.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.MyApplication;

import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceSettingsBean {
    private static final String TAG = "PlaceSettingsBean";
    public static final int ROOM_ID_ALL = 0;  // 房间，全屋
    public static final int LIGHTS_SUBGROUP_ID_ALL = 0;  // 灯专辑，所有
    public static final int CURTAINS_SUBGROUP_ID_ALL = 0;  // 窗帘专辑，所有
    /**
     * Built once at class load; findRoom and getRoomsAll hand out this same object.
     */
    private static RoomBean roomAll =  new RoomBean(ROOM_ID_ALL, 0, MyApplication.getInstance().getApplicationContext().getString(R.string.room0));  // 房间名
    private static SubgroupBean lightsSubgroupAll =  new SubgroupBean(LIGHTS_SUBGROUP_ID_ALL, 0, MyApplication.getInstance().getApplicationContext().getString(R.string.light_subgroup_all));  // 灯专辑名
    private static SubgroupBean curtainsSubgroupAll =  new SubgroupBean(CURTAINS_SUBGROUP_ID_ALL, 0, MyApplication.getInstance().getApplicationContext().getString(R.string.curtain_subgroup_all));  // 窗帘专辑名
    public List<RoomBean> rooms = new ArrayList<>();
    public List<SubgroupBean> lightsSubgroups = new ArrayList<>();
    public List<SubgroupBean> curtainsSubgroups = new ArrayList<>();

    public List<RoomBean> roomsAll = new ArrayList<>();
    public List<SubgroupBean> lightsSubgroupsAll = new ArrayList<>();
    public List<SubgroupBean> curtainsSubgroupsAll = new ArrayList<>();

    /**
     * The built-in id is checked before the list is searched, so it takes precedence over any
     * stored entry; an unknown id gives null.
     */
    public SubgroupBean getCurtainsSubgroup(int id) {
        if (id == curtainsSubgroupAll.getId()) {
            return curtainsSubgroupAll;
        }
        for (SubgroupBean subgroup : curtainsSubgroups) {
            if (subgroup.hasId(id)) {
                return subgroup;
            }
        }
        return null;
    }

    /**
     * Falls back to the id as text when no entry exists, so id 7 gives "7".
     */
    public String getCurtainsSubgroupName(int id) {
        SubgroupBean subgroupById = getCurtainsSubgroup(id);
        if (subgroupById == null) {
            return id + "";
        }
        return subgroupById.getName();
    }

    public List<SubgroupBean> getCurtainsSubgroups() {
        return curtainsSubgroups;
    }

    /**
     * Clears and refills the same list on every call and returns it, so any list returned earlier
     * changes too; with addAll true the built-in entry comes first.
     */
    public List<SubgroupBean> getCurtainsSubgroupsAll(boolean addAll) {
        curtainsSubgroupsAll.clear();
        if (addAll) {
            curtainsSubgroupsAll.add(curtainsSubgroupAll);
        }
        curtainsSubgroupsAll.addAll(curtainsSubgroups);
        return curtainsSubgroupsAll;
    }

    /**
     * Tests the constant, which equals the built-in entry's id, so lookup works as in
     * getCurtainsSubgroup.
     */
    public SubgroupBean getLightsSubgroup(int id) {
        if (id == LIGHTS_SUBGROUP_ID_ALL) {
            return lightsSubgroupAll;
        }
        for (SubgroupBean subgroup : lightsSubgroups) {
            if (subgroup.hasId(id)) {
                return subgroup;
            }
        }
        return null;
    }

    public String getLightsSubgroupName(int id) {
        SubgroupBean subgroupById = getLightsSubgroup(id);
        if (subgroupById == null) {
            return id + "";
        }
        return subgroupById.getName();
    }

    public List<SubgroupBean> getLightsSubgroups() {
        return lightsSubgroups;
    }

    public List<SubgroupBean> getLightsSubgroupsAll(boolean addAll) {
        lightsSubgroupsAll.clear();
        if (addAll) {
            lightsSubgroupsAll.add(lightsSubgroupAll);
        }
        lightsSubgroupsAll.addAll(lightsSubgroups);
        return lightsSubgroupsAll;
    }

    public RoomBean findRoom(int id) {
        if (id == roomAll.getId()) {
            return roomAll;
        }
        for (RoomBean room : rooms) {
            if (room.hasId(id)) {
                return room;
            }
        }
        return null;
    }

    public String getRoomName(int id) {
        RoomBean r = findRoom(id);
        if (r == null) {
            return id + "";
        }
        return r.getName();
    }

    public List<RoomBean> getRooms() {
        return rooms;
    }

    /**
     * Rebuilt on each call the same way as getCurtainsSubgroupsAll, reusing the one roomsAll list.
     */
    public List<RoomBean> getRoomsAll(boolean addAll) {
        roomsAll.clear();
        if (addAll) {
            roomsAll.add(roomAll);
        }
        roomsAll.addAll(rooms);
        return roomsAll;
    }

    /**
     * Type 1 reads light subgroups and type 3 curtain subgroups; any other type gives type and id
     * joined by a dash, so (2, 5) gives "2-5".
     */
    public String getDisplayName(int subdevType, int subgroupId) {
        if (subdevType == 1) {
            return getLightsSubgroupName(subgroupId);
        } else if (subdevType == 3) {
            return getCurtainsSubgroupName(subgroupId);
        }  else {
            return subdevType + "-" + subgroupId;
        }
    }

    /**
     * A null source is ignored. The three base lists take the source's element objects themselves,
     * not copies; the *All lists are not touched and are rebuilt on their next getter call.
     */
    public void copyFrom(PlaceSettingsBean src) {
        if (src == null) {
            return;
        }
        rooms.clear();
        rooms.addAll(src.getRooms());
        lightsSubgroups.clear();
        lightsSubgroups.addAll(src.getLightsSubgroups());
        curtainsSubgroups.clear();
        curtainsSubgroups.addAll(src.getCurtainsSubgroups());
    }
}
