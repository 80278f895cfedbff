/*
 * Four parallel arrays describe the same type at each index: its number, name string, icon and
 * series prefix. A model or series name finds its index by prefix and takes that icon. A type
 * number finds its name by a linear search over TYPES. ProductDetail and ProductInfo carry the
 * same icon and name pair, and ProductType looks its label up through getName.
 */
package app.device.config;

import com.blankj.utilcode.util.StringUtils;
import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The products by device type (1 light, 2 switch, 3 curtain, 4 gateway, 5 music box, 6 serial
 * bridge): their names and icons, and the type of a model or series name.
 */
public final class ProductCatalog {
    /**
     * The four arrays must keep the same length and order, because one index picks the type, name,
     * icon and series together.
     */
    private static final int[] TYPES = {1, 2, 3, 4, 5, 6};
    private static final int[] NAMES = {R.string.dev_type_light, R.string.dev_type_switch, R.string.dev_type_curtain,
            R.string.dev_type_gateway, R.string.dev_type_music, R.string.dev_type_serial};
    private static final int[] ICONS = {R.mipmap.ic_light, R.mipmap.ic_switch, R.mipmap.ic_curtain,
            R.drawable.ic_gateway_accent_15, R.mipmap.ic_music, R.mipmap.ic_serial};
    private static final String[] SERIES = {"ILight", "IK3", "IEC1", "IG1", "IMusic", "ISerial"};

    public static class ProductInfo {
        private final int iconRes;
        private final String name;

        ProductInfo(int iconRes, String name) {
            this.iconRes = iconRes;
            this.name = name;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getName() {
            return name;
        }
    }

    public static class ProductDetail extends ProductInfo {
        ProductDetail(int iconRes, String name) {
            super(iconRes, name);
        }
    }

    public static class ProductType {
        private final int type;

        ProductType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Looked up again on every call rather than stored in the object.
         */
        public String getLabel() {
            return getName(type);
        }
    }

    /**
     * The index of the type a model ("IG1-03") or series ("IK3") belongs to, or -1.
     */
    private static int indexOf(String model) {
        // The first prefix that matches wins, so a series whose name starts another's must come
        // after it; e.g. "IG1-03" passes ILight, IK3 and IEC1 and matches IG1 at index 3.
        for (int i = 0; i < SERIES.length; i++) {
            if (model.startsWith(SERIES[i])) {
                return i;
            }
        }
        return -1;
    }

    public static ProductDetail getDetail(String model) {
        int i = indexOf(model);
        // An unmatched model gets icon 0 and keeps the model text itself as its name.
        return new ProductDetail(i < 0 ? 0 : ICONS[i], model);
    }

    public static ProductInfo getInfo(String series) {
        int i = indexOf(series);
        return new ProductInfo(i < 0 ? 0 : ICONS[i], series);
    }

    public static String getName(int devType) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == devType) {
                return StringUtils.getString(NAMES[i]);
            }
        }
        // A type missing from TYPES, e.g. 9, is shown as its number "9".
        return String.valueOf(devType);
    }

    public static List<ProductType> getProductTypes() {
        List<ProductType> types = new ArrayList<>();
        for (int type : TYPES) {
            types.add(new ProductType(type));
        }
        return types;
    }
}
