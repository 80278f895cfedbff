package cn.soltera.app.android.marshmallow_home;

import android.app.Application;

import app.device.config.KeyTypeHelper;
import app.device.config.UserSession;

import com.blankj.utilcode.util.Utils;

/**
 * The app: whether a user is logged in, and the start-up of the helpers that need a context.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private static boolean loggedIn;
    private static boolean mainStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything started below can reach the application.
        instance = this;
        // Must run before the blankj helpers (StringUtils, ConvertUtils) are used.
        Utils.init(this);
        KeyTypeHelper.init(this);
        // Starts from the saved session. After this, only setLoggedIn changes it.
        loggedIn = UserSession.getSession() != null;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        MyApplication.loggedIn = loggedIn;
    }

    public static void setMainStarted(boolean started) {
        mainStarted = started;
    }

    /**
     * Forgets the session; saved logins and MQTT ids stay.
     */
    public static void clearUserData() {
        UserSession.setLoginSession(null);
    }
}
