package app.device.config;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Locale;

public class FormatUtils {
    /**
     * 判断一个字符串数值是否在一个范围内
     *
     * @param str 字符串
     * @param min 最小值
     * @param max 最大值
     * @return 布尔值
     */
    public static boolean isInRangeString(String str, int min, int max) {
        if(TextUtils.isEmpty(str)) {
            return false;
        }
        // A non-empty string that isn't a plain integer is out of range.
        try {
            return isInRange(Integer.parseInt(str), min, max);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 将毫秒格式化为时间文本
     * @param timeMills 输入毫秒
     * @return 时间文本（MM:SS.mmm）
     */
    public static String formatTimeMillis(int timeMills) {
        return formatTime(timeMills, 3);
    }


    /**
     * 将毫秒格式化为时间文本
     * <p>根据分辨率不同，毫秒部分会被忽略。</p>
     * @param timeMills 输入毫秒
     * @param resolution 分辨率，0自动,1十分位,2百分位,3千分位
     * @return 时间文本（MM:SS.mmm）
     */
    public static String formatTime(int timeMills, int resolution) {
        // Minutes are not wrapped at 60, so 3,725,042 ms gives 62:05.042.
        int milliseconds = timeMills % 1000;
        int totalSeconds = timeMills / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        String formatString;
        if (resolution == 1) {
            formatString = "%02d:%02d.%1d";
            // Resolution 1 keeps tenths by truncation, not rounding: 1,299 ms gives 00:01.2.
            milliseconds /= 100;
        } else if (resolution == 2) {
            formatString = "%02d:%02d.%02d";
            milliseconds /= 10;
        } else if (resolution == 3) {
            formatString = "%02d:%02d.%03d";
        } else { // 0
            // Auto mode picks the coarsest width that still holds every nonzero digit from the
            // left: 1,050 ms has 50 ms and gives 00:01.05, while 1,005 ms gives 00:01.005.
            if (resolution == 0) {
                if (milliseconds % 10 != 0) {
                    return formatTime(timeMills, 3);
                }
                if (milliseconds % 100 != 0) {
                    return formatTime(timeMills, 2);
                }
                if (milliseconds > 0) {
                    return formatTime(timeMills, 1);
                }
            }
            // Reached when the millisecond part is zero in auto mode, or when resolution is
            // outside 0 to 3; either way milliseconds are dropped.
            formatString = "%02d:%02d";
        }

        // The milliseconds argument goes unused in the two-field format, which String.format
        // allows.
        return String.format(Locale.getDefault(), formatString, minutes, seconds, milliseconds);
    }

    /**
     * 带动态精度的数值格式化
     * <p>根据数值所处的范围动态调整精度。</p>
     *
     * @param value 输入数值
     * @param max_precision 最大精度
     * @return 格式化文本
     */
    public static String formatDecimal(double value, int max_precision) {
        int precision;
        // The larger the value, the fewer decimals: 12.3456 with max 4 gives 12.35, and 1500.7
        // gives 1501.
        if (value > 1000) {
            precision = 0;
        } else if (value > 100) {
            precision = Math.min(max_precision, 1);
        } else if (value > 10) {
            precision = Math.min(max_precision, 2);
        } else if (value > 1) {
            precision = Math.min(max_precision, 3);
        } else {
            precision = max_precision;
        }

        return roundToDecimals(value, precision);
    }


    /**
     * 将秒转为小时表示
     * <p>秒转为小时后，小数位最多保留两位</p>
     *
     * @param time 时间（秒）
     * @return 格式化后的文本
     */
    public static String formatHours(int time) {
        // 5,400 seconds gives 1.5 hours, shown as "1.5".
        return formatDecimal((double) time / 3600, 2);
    }

    /**
     * 秒转为格式化的时间表示
     * <br>
     * 例如：<br>
     * 30 -> 00:30<br>
     * 4999 -> 01:23:19<br>
     *
     * @param time 时间（秒）
     * @return 格式化后的文本(HH:MM:SS 或 MM:SS)
     */
    public static String formatDuration(int time) {
        // Hours are not capped, so 90,000 seconds gives 25:00:00.
        int seconds = time % 60;
        time /= 60;
        int minutes = time % 60;
        time /= 60;
        int hours = time;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * 数值四舍五入到小数点指定位数
     *
     * @param value 输入数值
     * @param decimalPlaces 小数位数
     * @return 格式文本
     */
    public static String roundToDecimals(double value, int decimalPlaces) {
        // Zero returns early as "0" whatever the precision.
        if (value == 0.0) {
            return "0";
        }

        DecimalFormat decimalFormat;
        if (decimalPlaces < 0) {
            decimalPlaces = 0;
        }
        double multiplier = Math.pow(10, decimalPlaces);
        // Rounding happens here, half up, before formatting; the "#" pattern then drops trailing
        // zeros, so 2.50 at two places shows as "2.5".
        double roundedValue = Math.round(value * multiplier) / multiplier;

        if (decimalPlaces == 0) {
            // Whole values go through an int cast, so values beyond the int range are clamped.
            return Integer.toString((int) roundedValue);
        } else {
            String patternString = "#";
            if (decimalPlaces > 0) {
                patternString += ".#";
            }
            for (int i = 1; i < decimalPlaces; i++) {
                patternString += "#";
            }

            decimalFormat = new DecimalFormat(patternString);
        }

        return decimalFormat.format(roundedValue);
    }

    /**
     * 数值*100 取整
     *
     * @param value 输入数值
     * @return 格式文本
     */
    public static String formatHundredths(double value) {
        // Rounded to the nearest whole number: 0.29 gives "29" and -0.129 gives "-13".
        return Integer.toString((int) Math.round(value * 100));
    }

    /**
     * 判断一个数值是否在一个范围内
     *
     * @param value 输入值
     * @param min 最小值
     * @param max 最大值
     * @return 布尔值
     */
    public static boolean isInRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
