package cn.soltera.app.android.marshmallow_home.bean;

import util.AesCipher;
import util.StringCodec;

public class LoginRecord {
    private static final String TAG = "LoginRecord";
    private String loginName;
    private String password;

    /**
     * 自定义获取key。
     */
    public final byte[] getKeyBytes(String randomKey) {
        byte[] keyArray = new byte[16];
        byte[] bytes = randomKey.getBytes();

        for (int i = 0; i < 16; i++) {
            if (i < bytes.length) {
                keyArray[i] = bytes[i];
            } else {
                keyArray[i] = (byte) i;
            }
        }
        return keyArray;
    }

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
        byte[] bytes = StringCodec.toBytes(password);
        byte[] key = getKeyBytes(loginName);
        bytes = AesCipher.decrypt(bytes, key, "AES/ECB/PKCS5Padding", null);
        return StringCodec.toText(bytes, "UTF-8");
    }

    public void setPassword(String password) {
        byte[] bytes = password.getBytes();
        byte[] key = getKeyBytes(loginName);
        bytes = AesCipher.encrypt(bytes, key, "AES/ECB/PKCS5Padding", null);
        this.password = StringCodec.encode(bytes);
    }

}
