/*
 * Checks the text FormatUtils gives for times, durations and decimals, and its range check on
 * typed numbers.
 */
package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormatUtilsTest {
    @BeforeClass
    public static void useDotDecimals() {
        // Set once for the class so expected strings use a dot as decimal separator on any
        // machine.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void millisecondsShowAsMinutesSecondsAndThousandths() {
        // 3725042 ms is 62 min 5 s 42 ms, so minutes are not rolled into hours.
        assertEquals("62:05.042", FormatUtils.formatTimeMillis(3725042));
        assertEquals("00:00.007", FormatUtils.formatTimeMillis(7));
        // auto: only as many digits as the milliseconds need
        assertEquals("00:01.005", FormatUtils.formatTime(1005, 0));
        // 150 ms gives .15, not .150, because the trailing zero is dropped.
        assertEquals("00:00.15", FormatUtils.formatTime(150, 0));
        assertEquals("00:02", FormatUtils.formatTime(2000, 0));
    }

    @Test
    public void durationShowsHoursOnlyWhenThereAreAny() {
        assertEquals("00:30", FormatUtils.formatDuration(30));
        // 4999 s is 1 h 23 min 19 s; 90000 s below is 25 h, as hours do not roll into days.
        assertEquals("01:23:19", FormatUtils.formatDuration(4999));
        assertEquals("25:00:00", FormatUtils.formatDuration(90000));
    }

    @Test
    public void decimalsShrinkAsTheValueGrows() {
        // Four significant digits: 12.3456 keeps two decimals, 1500.7 rounds to a whole 1501 and
        // 0.123456 keeps four.
        assertEquals("12.35", FormatUtils.formatDecimal(12.3456, 4));
        assertEquals("1501", FormatUtils.formatDecimal(1500.7, 4));
        assertEquals("0.1235", FormatUtils.formatDecimal(0.123456, 4));
        assertEquals("2.5", FormatUtils.roundToDecimals(2.5, 2));
        assertEquals("0", FormatUtils.roundToDecimals(0, 3));
        // 5400 s is 1.5 h. formatHundredths scales by 100, so -0.129 becomes -12.9 and rounds to
        // -13.
        assertEquals("1.5", FormatUtils.formatHours(5400));
        assertEquals("29", FormatUtils.formatHundredths(0.29));
        assertEquals("-13", FormatUtils.formatHundredths(-0.129));
        // 1.5 lies between 0 and 9 yet is refused as a decimal string.
        assertFalse(FormatUtils.isInRangeString("1.5", 0, 9));
    }
}
