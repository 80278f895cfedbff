/*
 * Drives the home tab of MainActivity end to end. AppHost starts its hosts, including the broker
 * and gateway used below, and logs in. Each test then taps, touches and drags views and checks the
 * device state the gateway holds as JSON, or the toasts shown. Rows are found by their visible
 * text, so one set of helpers serves rooms, subgroups, lights, curtains, keys, tracks and scenes.
 * Every action is followed by host.runUntil, which runs the app until a condition holds or time
 * runs out. The 3000dp tall screen lets lists lay out more rows without scrolling.
 */
package app.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sufn.android.marshmallow_home.R;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.device.config.PlaceStore;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import standin.AppHost;
import standin.GatewayStandIn;
import ui.dialog.LightControlDialog;
import ui.dialog.RelayDialog;

/** The home tab's jobs, from the login on, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HomeFragmentTest {
    private AppHost host;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // logIn returns the activity shown after login, here MainActivity.
        host = new AppHost().startHosts();
        main = (MainActivity) host.logIn();
        // Each test starts with the room list loaded.
        waitFor(() -> item("Bedroom") != null);
    }

    @After
    public void stopHosts() throws Exception {
        host.stopHosts();
    }

    @Test
    public void roomsOpenFoldTakeFavouritesRefreshAndShowWhatTheGatewayPushes() throws Exception {
        // Expanding Living room lists its subgroups and tapping Ceiling lists its lights.
        // tv_expand folds the room again, after which the folded rows are no longer found.
        click("Living room", R.id.cb_expand);
        waitFor(() -> item("Ceiling") != null);
        item("Ceiling").performClick();
        waitFor(() -> item("Ceiling 2") != null);
        click("Living room", R.id.tv_expand);
        waitFor(() -> item("Ceiling") == null);

        click("Bedroom", R.id.cb_favor);
        // Favouring Bedroom moves it ahead of Living room in the shown texts.
        assertTrue(host.texts().indexOf("Bedroom") < host.texts().indexOf("Living room"));

        // another phone turns the bed lamp off: the gateway pushes the change
        sendAsAnotherPhone("{seq:1,cmd:'lightControl',sn:'L0003',subgroup:0,room:0,on:0,level:-1,kelvin:-1,rgb:-1}");
        waitFor(() -> !checked("Bedroom", R.id.sw_on_off));
        // a change with no push shows after a trip to another tab
        host.gateway.device("L0003").addProperty("on", 1);
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        tabs.setSelectedItemId(R.id.navigation_mgmt);
        // The condition is never true, so this just runs the app for 100 ms.
        host.runUntil(() -> false, 100);
        tabs.setSelectedItemId(R.id.navigation_home);
        waitFor(() -> checked("Bedroom", R.id.sw_on_off));
    }

    @Test
    public void lightsOfARoomASubgroupAndOneLightFollowSwitchLevelTemperatureAndColour() throws Exception {
        // Light seek bars are expected to land one step above progress, in hundredths: 59 gives
        // level 0.6, and 19 gives 0.2 later. The drag also turns the light on.
        drag(item("Living room").findViewById(R.id.sb_level), 59);
        waitFor(() -> light("L0002", "level") == 0.6 && light("L0002", "on") == 1);
        click("Living room", R.id.btn_color);
        LightControlDialog dialog = main.homeFragment.lightControlDialog;
        assertTrue(dialog.isShowing());
        // Progress 1000 is expected as 3700 K, 2700 + 1000, on both lights of the room.
        drag(dialog.kelvinSeek, 1000);
        waitFor(() -> light("L0001", "kelvin") == 3700 && light("L0002", "kelvin") == 3700);
        dialog.dismiss();
        click("Living room", R.id.sw_on_off);
        waitFor(() -> light("L0001", "on") == 0 && light("L0002", "on") == 0);

        click("Living room", R.id.cb_expand);
        // After the room was switched off, its Ceiling subgroup shows off too.
        waitFor(() -> item("Ceiling") != null && !checked("Ceiling", R.id.sw_on_off));
        click("Ceiling", R.id.sw_on_off);
        waitFor(() -> light("L0001", "on") == 1 && light("L0002", "on") == 1);
        click("Ceiling", R.id.btn_color);
        // the colour row shows once the app has the subgroup's state from the gateway
        waitFor(() -> dialog.isShowing() && dialog.colorPicker.isShown() && dialog.colorPicker.getWidth() > 0);
        // A down and an up at (1, 1) pick a colour. The alpha byte is masked off to compare with
        // the 24-bit rgb the gateway stores.
        touch(dialog.colorPicker, MotionEvent.ACTION_DOWN);
        touch(dialog.colorPicker, MotionEvent.ACTION_UP);
        int picked = dialog.colorPicker.getColor() & 0xFFFFFF;
        waitFor(() -> light("L0001", "rgb") == picked && light("L0002", "rgb") == picked);
        dialog.dismiss();

        // Switching the single light Ceiling 2 (L0002) leaves L0001 on, and changing its level
        // leaves L0001 at 0.6.
        item("Ceiling").performClick();
        waitFor(() -> item("Ceiling 2") != null && checked("Ceiling 2", R.id.sw_on_off));
        click("Ceiling 2", R.id.sw_on_off);
        waitFor(() -> light("L0002", "on") == 0 && light("L0001", "on") == 1);
        waitFor(() -> !checked("Ceiling 2", R.id.sw_on_off));
        click("Ceiling 2", R.id.sw_on_off);
        drag(item("Ceiling 2").findViewById(R.id.sb_level), 19);
        waitFor(() -> light("L0002", "level") == 0.2 && light("L0001", "level") == 0.6);
        click("Ceiling 2", R.id.btn_color);
        // 32768 of 65535 is about 0.5000, hence the tolerance.
        drag(dialog.levelSeek, 32768);
        waitFor(() -> Math.abs(light("L0002", "level") - 0.5) < 0.001 && light("L0001", "level") == 0.6);
        // a typed level that is no number is refused and its input stays open
        dialog.levelText.performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(".");
        input.findViewById(R.id.positive).performClick();
        waitFor(() -> toast().equals(main.getString(R.string.dialog_ilight_control_level_invalid)));
        assertTrue(input.isShowing());
    }

    @Test
    public void curtainsOpenCloseStopAndGoToAPosition() throws Exception {
        // On the curtains tab, the room opens fully, the Windows subgroup closes, and the single
        // Window goes to 45 percent, which is travel 0.45.
        click("Living room", R.id.rb_curtains);
        waitFor(() -> item("Windows") != null);
        click("Living room", R.id.btn_open);
        waitFor(() -> travel() == 1.0);
        click("Windows", R.id.btn_close);
        waitFor(() -> travel() == 0.0);
        item("Windows").performClick();
        waitFor(() -> item("Window") != null);
        drag(item("Window").findViewById(R.id.sb_open_percent), 45);
        waitFor(() -> travel() == 0.45);
        click("Window", R.id.btn_stop);
        // A second of running after stop leaves travel at 0.45, and the last toast is no control
        // error.
        host.runUntil(() -> false, 1000);
        assertEquals(0.45, travel(), 0);
        assertFalse(toast().contains(main.getString(R.string.err_ctrl_device)));
    }

    @Test
    public void aSwitchKeyPressAndItsRelaysReachTheSwitch() throws Exception {
        // On the switches tab, Door keys opens the relay dialog. Relay 2's switch turns relays[1]
        // on and relay 1's switch turns relays[0] off. Holding key 2 sets states[1] to 1 until it
        // is released.
        click("Living room", R.id.rb_switches);
        waitFor(() -> item("Door keys") != null);
        item("Door keys").performClick();
        host.runUntil(() -> false, 50);
        RelayDialog dialog = main.homeFragment.relayDialog;
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.sw_relay2_enable).performClick();
        waitFor(() -> state("relays", 1) == 1);
        dialog.findViewById(R.id.sw_relay1_enable).performClick();
        waitFor(() -> state("relays", 0) == 0);
        touch(dialog.findViewById(R.id.btn2), MotionEvent.ACTION_DOWN);
        waitFor(() -> state("states", 1) == 1);
        touch(dialog.findViewById(R.id.btn2), MotionEvent.ACTION_UP);
        waitFor(() -> state("states", 1) == 0);
    }

    @Test
    public void musicPlaysPausesSkipsSeeksTakesAVolumeAModeAndATrackOfThePlaylist() throws Exception {
        // Play sets playState 1, and next and last step playingId. The progress bar sets the
        // seconds played and the mode button sets playMode 1. Volume 30 gives 0.3, and a tapped
        // track's id becomes playingId.
        click("Bedroom", R.id.rb_musics);
        waitFor(() -> item("Bedroom").findViewById(R.id.cl_musics).getVisibility() == View.VISIBLE);
        // the playing track's name shows once the names arrive
        waitFor(() -> item("Morning") != null);
        click("Bedroom", R.id.btn_play);
        waitFor(() -> music("playState") == 1);
        click("Bedroom", R.id.btn_next);
        waitFor(() -> music("playingId") == 1);
        click("Bedroom", R.id.btn_last);
        waitFor(() -> music("playingId") == 0);
        drag(item("Bedroom").findViewById(R.id.sb_progress), 60);
        waitFor(() -> music("playingTime") == 60);
        click("Bedroom", R.id.btn_play_mode);
        waitFor(() -> music("playMode") == 1);
        click("Bedroom", R.id.btn_volume);
        drag(ShadowDialog.getLatestDialog().findViewById(R.id.sb_volume), 30);
        waitFor(() -> music("volume") == 0.3);
        ShadowDialog.getLatestDialog().dismiss();
        click("Bedroom", R.id.btn_play_list);
        // Waits until the play list dialog is the latest dialog shown, so the rows below belong to
        // it.
        waitFor(() -> main.homeFragment.musicPlayListDialog.isShowing()
                && ShadowDialog.getLatestDialog() == main.homeFragment.musicPlayListDialog);
        RecyclerView tracks = main.homeFragment.musicPlayListDialog.findViewById(R.id.recycler_view);
        // Rows exist only after layout, so it runs for up to 2 s until row 2 has a view holder;
        // tapping it selects track id 2.
        host.runUntil(() -> tracks.findViewHolderForAdapterPosition(2) != null, 2000);
        tracks.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> music("playingId") == 2);
        click("Bedroom", R.id.btn_play);
        // Pressing play again pauses, giving playState 0.
        waitFor(() -> music("playState") == 0);
    }

    @Test
    public void aSceneRunsFromTheHomeTab() throws Exception {
        // Running the Evening scene turns L0002 on and shows the success toast.
        click("Living room", R.id.rb_scenes);
        waitFor(() -> item("Evening") != null);
        item("Evening").performClick();
        click("Evening", R.id.ll_exec);
        waitFor(() -> light("L0002", "on") == 1);
        waitFor(() -> toast().equals(main.getString(R.string.home_scene_exec_success)));
    }

    @Test
    public void aControlTheGatewayLeavesUnansweredIsReported() throws Exception {
        // With the gateway closed, nothing answers. The other phone echoes the first request as an
        // event on event/3, which carries the request's seq but is no reply, and then a second
        // request reaches the topic.
        host.gateway.close();
        // a push that carries the request's seq is no reply to it
        MqttClient phone = new MqttClient(host.broker.url(), "other-phone", new MemoryPersistence());
        phone.connect();
        String place = "home/" + PlaceStore.getCurrentPlace().getId();
        AtomicInteger requests = new AtomicInteger();
        phone.subscribe(place + "/request/+", (topic, message) -> {
            if (requests.incrementAndGet() == 1) {
                phone.publish(place + "/event/3", message.getPayload(), 1, false);
            }
        });
        click("Living room", R.id.sw_on_off);
        waitFor(() -> requests.get() > 1);
        // Advancing the main looper by REPLY_TIMEOUT_MS lets the unanswered control time out and
        // be reported.
        ShadowLooper.idleMainLooper(MyMqttService.REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        phone.disconnect();
        phone.close();
        // host.gateway gets a running gateway again before @After runs.
        host.gateway = GatewayStandIn.start(host.broker.url());
        // Every toast shown is searched for the control error text, not just the last one.
        assertTrue(shadowOf(main.getApplication()).getShownToasts().stream().anyMatch(toast -> main.getString(R.string.err_ctrl_device)
                .equals(((TextView) toast.getView()).getText().toString())));
    }

    private double light(String sn, String key) {
        return host.gateway.device(sn).get(key).getAsDouble();
    }

    private double travel() {
        return host.gateway.device("C0001").get("travel").getAsDouble();
    }

    private double music(String key) {
        return host.gateway.device("M0001").get(key).getAsDouble();
    }

    private int state(String list, int index) {
        JsonObject keys = host.gateway.device("K0001");
        // relays sit at the top of K0001's JSON, and states sit inside its buttons object.
        return (list.equals("relays") ? keys : keys.getAsJsonObject("buttons")).getAsJsonArray(list).get(index).getAsInt();
    }

    /** The text of the last toast (the app's toasts have a view of their own, ToastUtils' hold a message). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        // No toast, or a toast with no view, reads as empty text.
        return view == null ? "" : ((TextView) (view instanceof TextView ? view : view.findViewById(android.R.id.message)))
                .getText().toString();
    }

    private void touch(View view, int action) throws InterruptedException {
        // A touch at (1, 1) inside the view with zero times, then 50 ms of running.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        host.runUntil(() -> false, 50);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The test fails when 15 s pass before the condition holds.
        assertTrue(host.runUntil(condition, 15000));
    }

    /** The list row (a room, subgroup, light, ...) that shows the name, or null. */
    private View item(String name) {
        // Searches from the fragment's root view and climbs to the ancestor whose parent is a
        // RecyclerView; null when no visible text matches.
        View view = find(main.homeFragment.rootView, name);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Invisible or gone views and their children are skipped, so folded rows count as absent.
        // The first match in depth-first child order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(String name, int id) throws InterruptedException {
        // The row must be shown, or item returns null.
        item(name).findViewById(id).performClick();
        host.runUntil(() -> false, 50);
    }

    private boolean checked(String name, int id) {
        return ((CompoundButton) item(name).findViewById(id)).isChecked();
    }

    /** Drags a seek bar of a row to the progress and lets go, as a finger does. */
    private void drag(SeekBar bar, int progress) throws InterruptedException {
        // setProgress comes first so the bar holds the value inside the callbacks. The listener
        // then gets start, a change marked fromUser and stop, the order a finger gives.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(progress);
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        host.runUntil(() -> false, 50);
    }

    private void sendAsAnotherPhone(String request) throws Exception {
        // A separate MQTT client posts the request at QoS 1, not retained, on a request topic of
        // the current place under its own id, then disconnects.
        MqttClient phone = new MqttClient(host.broker.url(), "other-phone", new MemoryPersistence());
        phone.connect();
        phone.publish("home/" + PlaceStore.getCurrentPlace().getId() + "/request/other-phone",
                request.getBytes(StandardCharsets.UTF_8), 1, false);
        phone.disconnect();
        phone.close();
    }
}
