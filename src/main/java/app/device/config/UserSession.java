/*
 * Every value is JSON text in the "user" preferences and is parsed again on each read, so what a
 * getter returns reflects the last write and can be changed by the caller without touching what is
 * stored. setLoginSession stores the session and mirrors its id into the token key, and a null
 * session clears both. The login list and the MQTT id map are read, changed and written back whole
 * each time.
 */
package app.device.config;

import android.text.TextUtils;
import android.util.Log;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonParser;
import com.google.gson.reflect.TypeToken;
import util.SpHelper;

/**
 * The logged-in session, its token, the saved logins (last first) and the MQTT id each login name
 * last got, kept in the app's preferences.
 */
public class UserSession {
    private static final String TAG = "UserSession";
    private static final String KEY_SESSION = "session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_RECORDS = "loginRecords";
    private static final String KEY_MQTT_IDS = "mqttIds";

    private static SpHelper sp() {
        return SpHelper.getInstance("user");
    }

    public static LoginSession getSession() {
        return new JsonParser().fromJson(sp().getString(KEY_SESSION), LoginSession.class);
    }

    /**
     * A session logs in: its id becomes the token. Null forgets the session.
     */
    public static void setLoginSession(LoginSession session) {
        // Null removes the session and, through setToken(null), the token key as well, so getToken
        // then gives null.
        if (session == null) {
            sp().remove(KEY_SESSION);
            setToken(null);
            return;
        }
        sp().putString(KEY_SESSION, new JsonParser().toJson(session));
        // Storing the session id under the token key keeps getToken in step with the stored
        // session.
        setToken(session.getSessionId());
        MyApplication.setLoggedIn(true);
    }

    public static UserInfoBean getUserInfo() {
        LoginSession session = getSession();
        return session == null ? null : session.getUserInfo();
    }

    public static String getToken() {
        String token = sp().getString(KEY_TOKEN);
        // An empty stored string counts as no token, so an empty value and a missing key both give
        // null.
        return TextUtils.isEmpty(token) ? null : token;
    }

    public static void setToken(String token) {
        if (token == null) {
            sp().remove(KEY_TOKEN);
        } else {
            sp().putString(KEY_TOKEN, token);
        }
    }

    public static List<LoginRecord> getLoginRecords() {
        List<LoginRecord> records = new JsonParser().fromJson(sp().getString(KEY_RECORDS),
                new TypeToken<List<LoginRecord>>() {}.getType());
        // A null parse result becomes an empty list, so callers never receive null.
        return records == null ? new ArrayList<>() : records;
    }

    /**
     * The record goes first, in place of an older one of the same name.
     */
    public static List<LoginRecord> saveLoginRecord(String name, String password) {
        // removeLoginRecord has already written the shortened list, and saveLoginRecords then
        // writes it again with the new record in front; e.g. [b, a, c] saving a gives [a, b, c].
        List<LoginRecord> records = removeLoginRecord(name);
        records.add(0, new LoginRecord(name, password));
        saveLoginRecords(records);
        return records;
    }

    /**
     * A new list without the name's record.
     */
    public static List<LoginRecord> removeLoginRecord(String name) {
        List<LoginRecord> records = getLoginRecords();
        // Walking backward lets remove(i) drop every record with the name without skipping the one
        // that shifts into slot i.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(records.get(i).getLoginName(), name)) {
                records.remove(i);
            }
        }
        saveLoginRecords(records);
        return records;
    }

    private static void saveLoginRecords(List<LoginRecord> records) {
        sp().putString(KEY_RECORDS, new JsonParser().toJson(records));
    }

    public static void logLoginRecords(String tag, List<LoginRecord> records) {
        for (LoginRecord record : records) {
            Log.d(tag, "loginRecord: " + record.getLoginName());
        }
    }

    private static Map<String, Long> getMqttIds() {
        Map<String, Long> ids = new JsonParser().fromJson(sp().getString(KEY_MQTT_IDS),
                new TypeToken<HashMap<String, Long>>() {}.getType());
        return ids == null ? new HashMap<>() : ids;
    }

    /**
     * 0 when the name has none.
     */
    public static long getMqttId(String loginName) {
        // A name never saved gives 0, the same result as an id of 0 saved for it.
        Long id = getMqttIds().get(loginName);
        return id == null ? 0 : id;
    }

    public static void saveMqttId(String loginName, long mqttId) {
        Map<String, Long> ids = getMqttIds();
        // put replaces any earlier id for the name, and the whole map is then rewritten.
        ids.put(loginName, mqttId);
        sp().putString(KEY_MQTT_IDS, new JsonParser().toJson(ids));
    }
}
