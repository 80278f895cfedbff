package app.device.config;

import android.text.TextUtils;

import com.blankj.utilcode.util.StringUtils;
import com.sufn.android.marshmallow_home.R;

/**
 * Light levels. A level value is a fraction 0..1; a raw level is the device's 16-bit one (6..65535);
 * a level step is a 1-based seek-bar position of LEVEL_STEPS; a percent is what the user types (0.01..100).
 */
public class LevelActions {
    /**
     * Step 1 is 0.01 and step 100 is 1.0.
     */
    public static final int LEVEL_STEPS = 100;
    public static final int RAW_MAX = 65535;

    /**
     * The actions of a level key (IK3 key type 2), by the code the key stores.
     */
    public enum LevelAction {
        UP(0, R.string.key_action_level_up),
        DOWN(1, R.string.key_action_level_down);

        private final int code;
        private final int labelRes;

        LevelAction(int code, int labelRes) {
            this.code = code;
            this.labelRes = labelRes;
        }

        public String getLabel() {
            return StringUtils.getString(labelRes);
        }
    }

    public static LevelAction find(int code) {
        for (LevelAction action : LevelAction.values()) {
            if (action.code == code) {
                return action;
            }
        }
        return null;
    }

    public static double levelToValue(int step) {
        // Step 50 gives 0.5.
        return (double) step / LEVEL_STEPS;
    }

    /**
     * The nearest step, at least 1.
     */
    public static int valueToLevel(double value) {
        // 0.125 rounds 12.5 up to 13; 0.004 rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(value * LEVEL_STEPS));
    }

    /**
     * A level value as a percent text: 0.125 gives "12.5%"; no level (-1) gives "".
     */
    public static String formatLevel(double value) {
        return value < 0 ? "" : formatLevelValue(value) + "%";
    }

    /**
     * A level value as the percent number to edit: 0.125 gives "12.5".
     */
    public static String formatLevelValue(double value) {
        return FormatUtils.formatDecimal(value * 100, 2);
    }

    public static String toPercent(int rawLevel) {
        return formatLevel((double) rawLevel / RAW_MAX);
    }

    public static String toPercentInput(int rawLevel) {
        return formatLevelValue((double) rawLevel / RAW_MAX);
    }

    /**
     * A typed percent as a raw level: 100 gives 65535, 0.01 gives 6.
     */
    public static int percentToLevel(double percent) {
        // Truncates toward zero: 50 gives 32767 (32767.5).
        return (int) (percent * RAW_MAX / 100);
    }

    /**
     * A typed speed percent in hundredths of a percent: 12.5 gives 1250.
     */
    public static int parseLevel(String percent) {
        // Throws NumberFormatException on text that is not a number; check with isValidPercent
        // first.
        return (int) Math.round(Double.parseDouble(percent) * 100);
    }

    public static boolean isValidPercent(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            double percent = Double.parseDouble(text);
            // "NaN" fails both comparisons and is rejected.
            return percent >= 0.01 && percent <= 100;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Milliseconds, 0..99999.
     */
    public static boolean isValidTransTime(String text) {
        // Digits only, so signs and decimal points are rejected.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && text.length() <= 5;
    }
}
