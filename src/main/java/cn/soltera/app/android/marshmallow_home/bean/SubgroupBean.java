package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A light or curtain subgroup of the place settings ({id, icon, name}); id 0 is "all".
 */
public class SubgroupBean {
    private int id;
    private int icon;
    private String name;

    public SubgroupBean(int id, int icon, String name) {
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

    /**
     * Compares by id only; icon and name are not checked.
     */
    public boolean hasId(int id) {
        return this.id == id;
    }

    /**
     * A null subgroup never matches; otherwise only the ids are compared.
     */
    public boolean isSameAs(SubgroupBean subgroup) {
        return subgroup != null && subgroup.getId() == id;
    }
}
