package app.device.config;

import com.blankj.utilcode.util.ConvertUtils;

public final class SizeFormatter {
    private SizeFormatter() {
    }

    /**
     * A byte count in the largest fitting unit with the given decimals, e.g. 1572864 → "1.50MB".
     */
    public static String format(long bytes, int precision) {
        // Units step by 1024: 1572864 is 1.5 × 1024 × 1024.
        return ConvertUtils.byte2FitMemorySize(bytes, precision);
    }
}
