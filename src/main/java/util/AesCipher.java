package util;

import com.blankj.utilcode.util.EncryptUtils;

/**
 * AES with a given transformation ("AES/ECB/PKCS5Padding") and an optional IV.
 */
public class AesCipher {
    /**
     * The key must be 16, 24 or 32 bytes, and decrypt needs the same key, transformation and IV.
     */
    public static byte[] encrypt(byte[] data, byte[] key, String transformation, byte[] iv) {
        return EncryptUtils.encryptAES(data, key, transformation, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, String transformation, byte[] iv) {
        return EncryptUtils.decryptAES(data, key, transformation, iv);
    }
}
