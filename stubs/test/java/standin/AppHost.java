// Stands in for the Android system around the app under Robolectric: starts the hosts the app
// talks to (mosquitto, the cloud and gateway stand-ins) and points the app's settings at them,
// grants what the system would, binds MyMqttService as the system does, starts each screen the
// app asks for and runs the main looper. Used by StartApp and by the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;

import com.sufn.android.marshmallow_home.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppHost {
    public static final String USER = "ann@home.example";
    public static final String PASSWORD = "home pass";
    private static final String[] SETTINGS = {"home.api", "home.firmware", "home.control", "home.mqtt"};

    public final Application app = RuntimeEnvironment.getApplication();
    public Mosquitto broker;
    public CloudApiStandIn cloud;
    public GatewayStandIn gateway;
    /** The screens started and not yet finished, the front one last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private boolean mqttBound;

    /** Starts the hosts with one account and one place, and grants the app's permissions. */
    public AppHost startHosts() throws Exception {
        broker = Mosquitto.start();
        cloud = new CloudApiStandIn();
        gateway = GatewayStandIn.start(broker.url());
        for (String setting : SETTINGS) {
            System.setProperty(setting, setting.equals("home.mqtt") ? broker.url() : cloud.url());
        }
        cloud.addUser(USER, PASSWORD);
        cloud.addPlace(USER, "Home");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        return this;
    }

    public void stopHosts() throws Exception {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        gateway.close();
        cloud.close();
        broker.close();
    }

    /** The launcher screen, as the system starts the app. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen an intent names and brings it to the front. */
    public Activity start(Intent intent) {
        if (MyApplication.isLoggedIn() && !mqttBound) {
            // Robolectric binds a service only when told which one answers the intent
            Intent service = new Intent(app, MyMqttService.class);
            MyMqttService mqtt = Robolectric.buildService(MyMqttService.class, service).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                    new ComponentName(app, MyMqttService.class), mqtt.onBind(service));
            mqttBound = true;
        }
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(screen, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return front();
    }

    /** Makes the screen in front anew from its saved state, as the system does on a rotation. */
    public Activity recreate() {
        screens.get(screens.size() - 1).recreate();
        return front();
    }

    /** The screen in front. */
    public Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Logs the account in on the login screen, as a user does, and waits for the main screen. */
    public Activity logIn() throws InterruptedException {
        if (!(front() instanceof LoginActivity)) {
            launch();
            runUntil(() -> front() instanceof LoginActivity, 5000);
        }
        ((EditText) front().findViewById(R.id.et_login_user)).setText(USER);
        ((EditText) front().findViewById(R.id.et_login_password)).setText(PASSWORD);
        ((CheckBox) front().findViewById(R.id.cb_agreement)).setChecked(true);
        front().findViewById(R.id.btn_submit).performClick();
        runUntil(() -> front() instanceof MainActivity, 10000);
        return front();
    }

    /** Destroys the finished screens and brings the one left in front back, as the system does. */
    private void closeFinished() {
        boolean frontFinished = false;
        int top = screens.size() - 1;
        for (int i = top; i >= 0; i--) {
            if (screens.get(i).get().isFinishing()) {
                frontFinished |= i == top;
                ActivityController<? extends Activity> finished = screens.remove(i);
                // the screens below the front one were stopped when the next came up
                (i == top ? finished.pause().stop() : finished).destroy();
            }
        }
        if (frontFinished && !screens.isEmpty()) {
            screens.get(screens.size() - 1).restart().start().resume();
        }
    }

    /** Runs the main looper, starting the screens the app asks for, until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) {
                    start(next);
                }
            }
            closeFinished();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The texts the front screen shows. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(front().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the front screen into a PNG file. */
    public void savePicture(File file) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
