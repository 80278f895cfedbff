/*
 * Checks how command frames come out as bytes and hex text: a serial level frame from
 * CommandFactory, power and colour-temperature payloads from ConfigCommandBuilder, and parts of a
 * byte array that CommandFrames adds, replaces and reads back by their tag.
 */
package control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import helper.CommandFactory;

import org.junit.Test;

public class CommandFramesTest {
    @Test
    public void serialFrameOfAGroupLevelCommand() {
        // address 1, room 3 / subgroup 2, level 0x7FFF in 15 tenths: length 9, sum A3
        assertEquals("00 01 09 05 00 02 03 02 7F FF 00 0F A3",
                CommandFactory.buildLevelCommand((short) 1, null, (short) 3, (short) 2, (short) 0x7FFF, (short) 15));
    }

    @Test
    public void deviceTargetCarriesTheSerialNumber() {
        // The serial number "AB" ends the frame as its ASCII bytes 41 42.
        assertEquals("01 00 01 02 41 42",
                CommandFrames.toHex(ConfigCommandBuilder.buildPower("AB", (short) -1, (short) -1, false), " "));
        // a room above 127 arrives sign-extended and is written as its low byte
        assertEquals("0B 01 02 C8 01 00 05 00 0A",
                CommandFrames.toHex(ConfigCommandBuilder.buildKelvinTime(null, (short) (byte) 200, (short) 1, false, (short) 5, (short) 10), " "));
    }

    @Test
    public void partsAreReplacedOrAddedByTag() {
        // Each space-separated group is read on its own, case-insensitively, and an odd-length
        // group reads as if led by a zero, so "B2c" gives 0B 2C; the result is tag 2, length 3,
        // then the bytes.
        byte[] data = CommandFrames.fromText(null, (byte) 2, "a1 B2c");
        assertArrayEquals(new byte[]{2, 3, (byte) 0xA1, 0x0B, 0x2C}, data);
        // The scene payload is added as a part under tag 1, and toText with tag 1 returns only
        // that part's bytes.
        data = CommandFrames.withPayload(data, (byte) 1, ConfigCommandBuilder.buildScene(7));
        assertEquals("02 00 00 00 07", CommandFrames.toText(data, (byte) 1, " "));
        // Writing tag 2 again replaces its three bytes with FF, and the tag-1 part is left as it
        // was.
        data = CommandFrames.fromText(data, (byte) 2, "FF");
        assertEquals("FF", CommandFrames.toText(data, (byte) 2, " "));
        assertEquals("02 00 00 00 07", CommandFrames.toText(data, (byte) 1, " "));
        // An array with no parts gives an empty string rather than an error.
        assertEquals("", CommandFrames.toText(new byte[0], (byte) 1, " "));
    }
}
