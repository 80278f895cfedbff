package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

/**
 * The user of a login reply. Each name falls back to the other when the server sends only one.
 */
public class UserInfoBean {
    private String name;
    private String nickName;

    public String getName() {
        // When both names are empty, this returns nickName, which may be null or empty.
        return TextUtils.isEmpty(name) ? nickName : name;
    }

    public String getNickName() {
        return TextUtils.isEmpty(nickName) ? name : nickName;
    }
}
