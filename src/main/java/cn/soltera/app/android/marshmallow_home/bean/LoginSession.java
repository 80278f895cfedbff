package cn.soltera.app.android.marshmallow_home.bean;

/**
 * The logged-in session: the server's session id (the token of later requests), the user and the
 * MQTT identity.
 */
public class LoginSession {
    private String sessionId;
    private UserInfoBean userInfo;
    /**
     * Forms the MQTT client id "app-" + mqttId, e.g. 42 gives "app-42".
     */
    private long mqttId;

    public LoginSession(String sessionId, UserInfoBean userInfo, long mqttId) {
        this.sessionId = sessionId;
        this.userInfo = userInfo;
        this.mqttId = mqttId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public long getMqttId() {
        return mqttId;
    }
}
