package cn.soltera.app.android.marshmallow_home.bean;

/**
 * A device type with its name and how many devices of it were found.
 */
public class SimpleProperty {
    /**
     * Plain public fields with no checks; each one counts a single device type.
     */
    public int devType;
    public int count;
    public String name;
}
