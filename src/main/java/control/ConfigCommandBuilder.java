/*
 * Builds the byte payloads of light commands. Each public method picks a command code and a
 * direction byte, then hands them, with the target and any 16-bit arguments, to one shared
 * encoder; the scene command writes its bytes directly. Each call returns a new array and nothing
 * is kept between calls; CommandFactory wraps the results in serial frames.
 */
package control;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The wireless light commands a serial bridge sends: CMD u8, DIR u8, the target, then 16-bit
 * big-endian arguments. The target is 01 len sn (one device), 02 room subgroup (a group) or 00.
 * DIR 0 is up/bright, 1 down/dark.
 */
public final class ConfigCommandBuilder {
    static final int CMD_SWITCH = 0x01;
    static final int CMD_SCENE = 0x02;
    static final int CMD_LEVEL_FADE = 0x05;
    static final int CMD_LEVEL_RUN = 0x06;
    static final int CMD_LEVEL_STEP = 0x07;
    static final int CMD_LEVEL_STOP = 0x08;
    static final int CMD_KELVIN_FADE = 0x09;
    static final int CMD_KELVIN_RUN = 0x0A;
    static final int CMD_KELVIN_STEP = 0x0B;
    static final int CMD_KELVIN_STOP = 0x0C;

    private ConfigCommandBuilder() {
    }

    /**
     * Scene recall has no direction and no device. It writes DIR 0, target type 00 with no further
     * target bytes, then the scene id, so scene 5 gives 02 00 00 00 05.
     */
    public static byte[] buildScene(int sceneId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CMD_SCENE);
        out.write(0);
        out.write(0);
        writeShort(out, sceneId);
        return out.toByteArray();
    }

    /**
     * On/off rides in the direction byte, on as 1 and off as 0, with no arguments after the
     * target.
     */
    public static byte[] buildPower(String sn, short room, short subgroup, boolean on) {
        return build(CMD_SWITCH, on ? 1 : 0, sn, room, subgroup);
    }

    /** Level fade: go to level (16-bit) in transTime (1/10 s). */
    public static byte[] buildTransTime(String sn, short room, short subgroup, short level, short transTime) {
        return build(CMD_LEVEL_FADE, 0, sn, room, subgroup, level, transTime);
    }

    public static byte[] buildSpeed(String sn, short room, short subgroup, boolean up, short speed) {
        return build(CMD_LEVEL_RUN, up ? 0 : 1, sn, room, subgroup, speed);
    }

    /** Level stop: ends a level run. */
    public static byte[] buildLevelStop(String sn, short room, short subgroup) {
        return build(CMD_LEVEL_STOP, 0, sn, room, subgroup);
    }

    /**
     * The arguments go out in the order speed, then transTime, each as a big-endian 16-bit value.
     */
    public static byte[] buildLevelTime(String sn, short room, short subgroup, boolean up, short speed, short transTime) {
        return build(CMD_LEVEL_STEP, up ? 0 : 1, sn, room, subgroup, speed, transTime);
    }

    public static byte[] buildKelvinTransTime(String sn, short room, short subgroup, short kelvin, short transTime) {
        return build(CMD_KELVIN_FADE, 0, sn, room, subgroup, kelvin, transTime);
    }

    public static byte[] buildKelvinSpeed(String sn, short room, short subgroup, boolean up, short speed) {
        return build(CMD_KELVIN_RUN, up ? 0 : 1, sn, room, subgroup, speed);
    }

    /** Kelvin stop: ends a kelvin run. */
    public static byte[] buildKelvinStop(String sn, short room, short subgroup) {
        return build(CMD_KELVIN_STOP, 0, sn, room, subgroup);
    }

    public static byte[] buildKelvinTime(String sn, short room, short subgroup, boolean bright, short speed, short transTime) {
        return build(CMD_KELVIN_STEP, bright ? 0 : 1, sn, room, subgroup, speed, transTime);
    }

    /**
     * A non-empty sn always wins over room and subgroup, so a group target needs sn to be null or
     * empty.
     */
    private static byte[] build(int cmd, int dir, String sn, short room, short subgroup, short... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd);
        out.write(dir);
        if (sn != null && !sn.isEmpty()) {
            // Characters outside ASCII become '?' bytes, and the length byte counts bytes. Power
            // on for "AB" gives 01 01 01 02 41 42.
            byte[] snBytes = sn.getBytes(StandardCharsets.US_ASCII);
            out.write(1);
            out.write(snBytes.length);
            out.write(snBytes, 0, snBytes.length);
        } else {
            out.write(2);
            // Only the low byte of each short is sent, so room 0x0103 goes out as 03.
            out.write(room & 0xFF);
            out.write(subgroup & 0xFF);
        }
        for (short arg : args) {
            writeShort(out, arg);
        }
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // High byte first, so 300 gives 01 2C; for an int only the low 16 bits are written.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
