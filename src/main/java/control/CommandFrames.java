package control;

import java.io.ByteArrayOutputStream;

/**
 * The data of a serial bridge's extra config: a row of parts, each [tag u8][length u8][payload].
 * Tag 1 holds the wireless command, tag 2 the serial frame; both are edited as hex text.
 */
public final class CommandFrames {
    private CommandFrames() {
    }

    /** Hex text of the part with this tag, bytes joined by sep; "" when data has no such part. */
    public static String toText(byte[] data, byte tag, String sep) {
        byte[] payload = payloadOf(data, tag);
        return payload == null ? "" : toHex(payload, sep);
    }

    /** A copy of data with the part of this tag replaced by payload (added when absent). */
    public static byte[] withPayload(byte[] data, byte tag, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean written = false;
        // Each step skips 2 plus the stated length; a lone last byte is not a part and is dropped.
        for (int i = 0; data != null && i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            // The length is cut to the bytes present, so a short last part is kept and rewritten
            // with its real length.
            int len = Math.min(data[i + 1] & 0xFF, data.length - i - 2);
            // Every part with this tag is replaced, so duplicate tags each get the payload.
            if (data[i] == tag) {
                writePart(out, tag, payload);
                written = true;
            } else {
                writePart(out, data[i], java.util.Arrays.copyOfRange(data, i + 2, i + 2 + len));
            }
        }
        if (!written) {
            // A missing tag is added at the end.
            writePart(out, tag, payload);
        }
        return out.toByteArray();
    }

    /** withPayload with the payload read from hex text: spaces split bytes, an odd digit is padded. */
    public static byte[] fromText(byte[] data, byte tag, String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Spaces split bytes; an odd token gets a leading 0, so "A 1B2" gives 0A 01 B2. Empty text
        // gives an empty payload; any non-hex digit throws.
        for (String token : hex.trim().split(" +")) {
            if ((token.length() & 1) == 1) {
                token = "0" + token;
            }
            for (int i = 0; i + 1 < token.length(); i += 2) {
                out.write(Integer.parseInt(token.substring(i, i + 2), 16));
            }
        }
        return withPayload(data, tag, out.toByteArray());
    }

    /** Two upper-case hex digits per byte, joined by sep. */
    public static String toHex(byte[] bytes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            // Masked to 0..255, so a byte of -1 prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] payloadOf(byte[] data, byte tag) {
        // Returns the first part with the tag; null when there is none.
        for (int i = 0; data != null && i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            if (data[i] == tag) {
                int len = Math.min(data[i + 1] & 0xFF, data.length - i - 2);
                return java.util.Arrays.copyOfRange(data, i + 2, i + 2 + len);
            }
        }
        return null;
    }

    private static void writePart(ByteArrayOutputStream out, byte tag, byte[] payload) {
        out.write(tag);
        // The length takes one byte, so a payload must hold at most 255 bytes; only the low eight
        // bits of a longer length are written.
        out.write(payload.length);
        out.write(payload, 0, payload.length);
    }
}
