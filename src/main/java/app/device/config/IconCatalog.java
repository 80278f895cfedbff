/*
 * Turns the numbers stored for rooms and for light and curtain subgroups into drawable ids, and
 * lists each set for choosing. A number is simply the icon's index in its array, so reordering or
 * removing entries changes what stored numbers display.
 */
package app.device.config;

import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons that rooms and light and curtain subgroups store by number; an unknown number shows the
 * first icon of its set.
 */
public class IconCatalog {
    private static final int[] ROOM_ICONS = {R.drawable.ic_room_0, R.drawable.ic_room_1, R.drawable.ic_room_2,
            R.drawable.ic_room_3, R.drawable.ic_room_4, R.drawable.ic_room_5};
    private static final int[] LIGHT_ICONS = {R.drawable.ic_subgroup_light_0, R.drawable.ic_subgroup_light_1,
            R.drawable.ic_subgroup_light_2, R.drawable.ic_subgroup_light_3};
    private static final int[] CURTAIN_ICONS = {R.drawable.ic_subgroup_curtain_0, R.drawable.ic_subgroup_curtain_1,
            R.drawable.ic_subgroup_curtain_2};

    /**
     * One choosable icon: the number to store and the drawable it shows.
     */
    public static class IconItem {
        private final int number;
        private final int iconRes;

        public IconItem(int number, int iconRes) {
            this.number = number;
            this.iconRes = iconRes;
        }

        public int getNumber() {
            return number;
        }

        public int getIconRes() {
            return iconRes;
        }

        public boolean matches(int number) {
            return this.number == number;
        }
    }

    /** Every icon of a set, numbered in order, for IconChoiceDialog. */
    private static List<IconItem> items(int[] icons) {
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<IconItem> items = new ArrayList<>();
        for (int i = 0; i < icons.length; i++) {
            items.add(new IconItem(i, icons[i]));
        }
        return items;
    }

    public static List<IconItem> getRoomIcons() {
        return items(ROOM_ICONS);
    }

    public static List<IconItem> getLightIcons() {
        return items(LIGHT_ICONS);
    }

    public static List<IconItem> getCurtainIcons() {
        return items(CURTAIN_ICONS);
    }

    private static int pick(int[] icons, int number) {
        // Out-of-range numbers, negative ones included, fall back to index 0: getLightIcon(7),
        // with four light icons, gives ic_subgroup_light_0.
        return number >= 0 && number < icons.length ? icons[number] : icons[0];
    }

    public static int getRoomIcon(int number) {
        return pick(ROOM_ICONS, number);
    }

    public static int getLightIcon(int number) {
        return pick(LIGHT_ICONS, number);
    }

    public static int getCurtainIcon(int number) {
        return pick(CURTAIN_ICONS, number);
    }
}
