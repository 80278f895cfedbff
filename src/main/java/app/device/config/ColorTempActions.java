/*
 * Maps the codes a kelvin key stores to up or down actions with display labels, and checks typed
 * kelvin values against the 2700..6500 range.
 */
package app.device.config;

import android.text.TextUtils;

import com.blankj.utilcode.util.StringUtils;
import com.sufn.android.marshmallow_home.R;

/**
 * Colour temperature: the actions of a kelvin key (IK3 key type 3) and the kelvin range of the lights.
 */
public class ColorTempActions {
    public static final int KELVIN_MIN = 2700;
    public static final int KELVIN_MAX = 6500;

    public enum ColorTempAction {
        UP(0, R.string.key_action_kelvin_up),
        DOWN(1, R.string.key_action_kelvin_down);

        private final int code;
        private final int labelRes;

        ColorTempAction(int code, int labelRes) {
            this.code = code;
            this.labelRes = labelRes;
        }

        public String getLabel() {
            return StringUtils.getString(labelRes);
        }
    }

    /**
     * Linear search by code; an unknown code gives null, so callers must check.
     */
    public static ColorTempAction find(int code) {
        for (ColorTempAction action : ColorTempAction.values()) {
            if (action.code == code) {
                return action;
            }
        }
        return null;
    }

    public static boolean isValidKelvin(String text) {
        // Empty, non-digit or longer-than-five text fails before the range check: "27a0" and
        // "123456" both fail there.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && text.length() <= 5
                && FormatUtils.isInRangeString(text, KELVIN_MIN, KELVIN_MAX);
    }
}
