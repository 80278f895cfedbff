/*
 * Wraps each light command payload in a serial frame and returns it as hex text. Every public
 * method builds the wireless payload through ConfigCommandBuilder, passing group as the room, and
 * hands it with the bus address to one framing method. Nothing is kept between calls.
 */
package helper;

import control.CommandFrames;
import control.ConfigCommandBuilder;

/**
 * The serial frames a third-party controller sends to a serial bridge to command lights, as hex
 * text: address u16, length u8, the wireless command (ConfigCommandBuilder), 8-bit sum of all
 * bytes before it.
 */
public final class CommandFactory {
    private CommandFactory() {
    }

    public static String buildSwitchCommand(short addr, String sn, short group, short subgroup, boolean on) {
        return frame(addr, ConfigCommandBuilder.buildPower(sn, group, subgroup, on));
    }

    public static String buildLevelCommand(short addr, String sn, short group, short subgroup, short level, short transTime) {
        return frame(addr, ConfigCommandBuilder.buildTransTime(sn, group, subgroup, level, transTime));
    }

    public static String buildLevelSpeedCommand(short addr, String sn, short group, short subgroup, boolean up, short speed) {
        return frame(addr, ConfigCommandBuilder.buildSpeed(sn, group, subgroup, up, speed));
    }

    public static String buildLevelStopCommand(short addr, String sn, short group, short subgroup) {
        return frame(addr, ConfigCommandBuilder.buildLevelStop(sn, group, subgroup));
    }

    public static String buildLevelStepCommand(short addr, String sn, short group, short subgroup, boolean up, short speed, short transTime) {
        return frame(addr, ConfigCommandBuilder.buildLevelTime(sn, group, subgroup, up, speed, transTime));
    }

    public static String buildKelvinCommand(short addr, String sn, short group, short subgroup, short kelvin, short transTime) {
        return frame(addr, ConfigCommandBuilder.buildKelvinTransTime(sn, group, subgroup, kelvin, transTime));
    }

    public static String buildKelvinSpeedCommand(short addr, String sn, short group, short subgroup, boolean up, short speed) {
        return frame(addr, ConfigCommandBuilder.buildKelvinSpeed(sn, group, subgroup, up, speed));
    }

    public static String buildKelvinStopCommand(short addr, String sn, short group, short subgroup) {
        return frame(addr, ConfigCommandBuilder.buildKelvinStop(sn, group, subgroup));
    }

    public static String buildKelvinStepCommand(short addr, String sn, short group, short subgroup, boolean bright, short speed, short transTime) {
        return frame(addr, ConfigCommandBuilder.buildKelvinTime(sn, group, subgroup, bright, speed, transTime));
    }

    /**
     * Scene frames carry no sn, room or subgroup, only the address and the scene id.
     */
    public static String buildSceneCommand(short addr, int sceneId) {
        return frame(addr, ConfigCommandBuilder.buildScene(sceneId));
    }

    private static String frame(short addr, byte[] payload) {
        // The frame is four bytes longer than the payload: two for the address, one for the length
        // and one for the checksum in the last slot.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) (addr >> 8);
        frame[1] = (byte) addr;
        // The payload length is one byte, so a five-byte scene payload gives 05.
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int sum = 0;
        // The loop stops before the last slot, so the still-empty checksum byte is not summed.
        // Address 0x0001 with scene 5 sums 00+01+05+02+00+00+00+05 = 0x0D.
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        // The cast keeps the low 8 bits, so a sum of 0x1F3 is sent as F3.
        frame[frame.length - 1] = (byte) sum;
        return CommandFrames.toHex(frame, " ");
    }
}
