/*
 * Binds the shared place-settings list screen to rooms: the items are placeSettings' room list. An
 * edit builds a new RoomBean that keeps the room's id but takes the chosen icon and name. The icon
 * choices and their drawables come from the room set in IconCatalog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.sufn.android.marshmallow_home.R;

import app.device.config.IconCatalog;

import java.util.List;

/**
 * The rooms of the place: name and icon.
 */
public class RoomMgmtActivity extends PlaceSettingsMgmtActivity<RoomBean> {

    public RoomMgmtActivity() {
        super(R.layout.activity_room_mgmt, R.string.mgmt_room, 0);
    }

    @Override
    public List<RoomBean> getItems() {
        return placeSettings.getRooms();
    }

    @Override
    public String getName(RoomBean item) {
        return item.getName();
    }

    @Override
    public int getIcon(RoomBean item) {
        return item.getIcon();
    }

    @Override
    public RoomBean copy(RoomBean item, int icon, String name) {
        return new RoomBean(item.getId(), icon, name);
    }

    @Override
    public List<IconCatalog.IconItem> getIcons() {
        return IconCatalog.getRoomIcons();
    }

    @Override
    public int getIconRes(int icon) {
        return IconCatalog.getRoomIcon(icon);
    }
}
