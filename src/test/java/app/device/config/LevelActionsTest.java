/*
 * Checks LevelActions' conversions between seek bar steps, level fractions, percents and 16-bit
 * device levels up to 65535. It also checks the range checks on typed percent, transition time and
 * kelvin.
 */
package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelActionsTest {
    @Test
    public void seekBarStepsAndLevelValuesAreInverse() {
        // Every step from 1 to LEVEL_STEPS survives the trip to a value and back; value 0 maps to
        // step 1, and the top step to 1.0.
        for (int step = 1; step <= LevelActions.LEVEL_STEPS; step++) {
            assertEquals(step, LevelActions.valueToLevel(LevelActions.levelToValue(step)));
        }
        assertEquals(1, LevelActions.valueToLevel(0));
        assertEquals(1.0, LevelActions.levelToValue(LevelActions.LEVEL_STEPS), 0);
    }

    @Test
    public void percentsAndDeviceLevels() {
        // Dot decimals for the expected strings.
        Locale.setDefault(Locale.US);
        assertEquals(65535, LevelActions.percentToLevel(100));
        // 0.01% of 65535 is 6.5535, and the expected level is 6.
        assertEquals(6, LevelActions.percentToLevel(0.01));
        assertEquals("100%", LevelActions.toPercent(65535));
        // A percent survives the trip through a device level. formatLevel takes a fraction, 0.125
        // for 12.5%, and shows -1 as empty text.
        assertEquals("12.5", LevelActions.toPercentInput(LevelActions.percentToLevel(12.5)));
        assertEquals("12.5%", LevelActions.formatLevel(0.125));
        assertEquals("", LevelActions.formatLevel(-1));
        // parseLevel gives hundredths of a percent, so 12.5 becomes 1250.
        assertEquals(1250, LevelActions.parseLevel("12.5"));
    }

    @Test
    public void typedValuesAreCheckedAgainstTheirRanges() {
        // Percent must lie in 0.01..100, transition time must be a whole number from 0 to 99999,
        // and kelvin must be 2700..6500. Text that is no number, or null, fails.
        assertTrue(LevelActions.isValidPercent("0.01") && LevelActions.isValidPercent("100"));
        assertFalse(LevelActions.isValidPercent("0") || LevelActions.isValidPercent("100.5")
                || LevelActions.isValidPercent(".") || LevelActions.isValidPercent(""));
        assertTrue(LevelActions.isValidTransTime("0") && LevelActions.isValidTransTime("99999"));
        assertFalse(LevelActions.isValidTransTime("100000") || LevelActions.isValidTransTime("1.5"));
        assertTrue(ColorTempActions.isValidKelvin("2700") && ColorTempActions.isValidKelvin("6500"));
        assertFalse(ColorTempActions.isValidKelvin("2699") || ColorTempActions.isValidKelvin("6501")
                || ColorTempActions.isValidKelvin("4k") || ColorTempActions.isValidKelvin(null));
    }
}
