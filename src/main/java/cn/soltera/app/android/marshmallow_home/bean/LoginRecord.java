/*
 * Keeps a login name together with its password, held only as encoded ciphertext. setPassword,
 * which the constructor also calls, encrypts with AES/ECB/PKCS5Padding under a key getKeyBytes
 * builds from the per-phone key in the user preferences. getDecryptedPassword reverses this; when
 * that returns null, it tries a key built from the login name instead.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;

import util.AesCipher;
import util.SpHelper;
import util.StringCodec;

public class LoginRecord {
    private static final String TAG = "LoginRecord";
    private String loginName;
    private String password;

    /**
     * The key of every record: random, made once on this phone and kept in the app's preferences,
     * so that the login name alone opens no password.
     */
    private static String randomKey() {
        SpHelper sp = SpHelper.getInstance("user");
        String key = sp.getString("recordKey");
        if (TextUtils.isEmpty(key)) {
            byte[] bytes = new byte[12];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            sp.putString("recordKey", key);
        }
        return key;
    }

    /**
     * 自定义获取key。
     */
    public final byte[] getKeyBytes(String keyText) {
        // Always returns 16 bytes: the text's bytes in the default charset, cut at 16, with each
        // position i past the text's end holding the value i. A key made by randomKey is 12 random
        // bytes, which is 16 Base64 characters, so it fills the array exactly.
        byte[] keyArray = new byte[16];
        byte[] bytes = keyText.getBytes();

        for (int i = 0; i < 16; i++) {
            if (i < bytes.length) {
                keyArray[i] = bytes[i];
            } else {
                keyArray[i] = (byte) i;
            }
        }
        return keyArray;
    }

    /**
     * pwd must not be null, because setPassword calls getBytes on it.
     */
    public LoginRecord(String name, String pwd) {
        this.loginName = name;
        setPassword(pwd);
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getDecryptedPassword() {
        // Turns the stored text back into bytes first; the decrypted bytes are read as UTF-8 at
        // the end.
        byte[] bytes = StringCodec.toBytes(password);
        byte[] plain = AesCipher.decrypt(bytes, getKeyBytes(randomKey()), "AES/ECB/PKCS5Padding", null);
        if (plain == null) {
            // A record saved before the random key was made.
            plain = AesCipher.decrypt(bytes, getKeyBytes(loginName), "AES/ECB/PKCS5Padding", null);
        }
        return StringCodec.toText(plain, "UTF-8");
    }

    public void setPassword(String password) {
        byte[] bytes = password.getBytes();
        byte[] key = getKeyBytes(randomKey());
        bytes = AesCipher.encrypt(bytes, key, "AES/ECB/PKCS5Padding", null);
        this.password = StringCodec.encode(bytes);
    }

}
