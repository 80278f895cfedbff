package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A room of the place settings ({id, icon, name}); id 0 is the whole home.
 */
public class RoomBean {
    private int id;
    private int icon;
    private String name;

    public RoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public boolean hasId(int id) {
        return this.id == id;
    }

    /**
     * Compares ids only, so a renamed room still matches.
     */
    public boolean isSameAs(RoomBean room) {
        return room != null && room.getId() == id;
    }

    /**
     * The name: room lists are shown in spinners through ArrayAdapter.
     */
    @Override
    public String toString() {
        return name;
    }
}
