package util;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * Bytes as hex text and back, and bytes as text in a charset.
 */
public class StringCodec {
    /**
     * Two hex digits per byte, so the text is twice the byte count.
     */
    public static String encode(byte[] bytes) {
        return ConvertUtils.bytes2HexString(bytes);
    }

    public static byte[] toBytes(String hex) {
        return ConvertUtils.hexString2Bytes(hex);
    }

    public static String toText(byte[] bytes, String charset) {
        return ConvertUtils.bytes2String(bytes, charset);
    }
}
