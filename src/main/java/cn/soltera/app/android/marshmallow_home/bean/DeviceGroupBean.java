package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The light subgroups present in one room, as the gateway's device-group list gives them.
 */
public class DeviceGroupBean {
    private int roomId;
    private int[] subIds;

    public int getRoomId() {
        return roomId;
    }

    public int[] getSubIds() {
        // Never null: a group without subIds gives an empty array.
        return subIds == null ? new int[0] : subIds;
    }
}
