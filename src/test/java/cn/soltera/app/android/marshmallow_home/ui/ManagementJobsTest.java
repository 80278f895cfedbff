/*
 * Drives the app's management screens end to end under Robolectric, in the order a user taps
 * through them. Each test reaches its screen through open, which logs in on first use, switches to
 * the Manage tab and taps an entry, then works the screen through dialogs, popups and list rows.
 * Replies arrive asynchronously, so assertions poll the AppHost with runUntil, and helpers drain
 * the main looper after each tap so the next dialog or screen already exists. Rows are found by
 * the texts they show (rowView, collect) after layOut has made the RecyclerView bind them. Results
 * are checked both on screen and in the device state that host.gateway keeps.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.config.PlaceStore;
import app.device.config.UserSession;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;
import json.JsonParser;
import standin.AppHost;
import standin.GatewayStandIn;
import ui.dialog.DeviceChoiceDialog;

/** The management tab's jobs, each from the app's start, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class ManagementJobsTest {
    /**
     * Made fresh in startHosts before each test and stopped after it, so no place, scene or device
     * change carries over between tests.
     */
    private AppHost host;

    @Before
    public void startHosts() throws Exception {
        // startHosts returns the AppHost itself, so it is built and started in one expression.
        host = new AppHost().startHosts();
    }

    @After
    public void stopHosts() throws Exception {
        host.stopHosts();
    }

    @Test
    public void roomsAndSubgroupsAreRenamedGivenIconsAndACurtainIsPutIntoASubgroup() throws Exception {
        RoomMgmtActivity rooms = open(R.id.tv_room, RoomMgmtActivity.class);
        // Waits for the gateway's room list first, because tap throws an AssertionError when no
        // row shows the text yet.
        assertTrue(host.runUntil(() -> host.texts().contains("Bedroom"), 10000));
        tap(rooms.findViewById(R.id.recycler_view), "Living room");
        // A blank name must be refused. The input dialog stays open, which the next line checks,
        // and the real name is then typed into that same dialog.
        type("   ");
        assertTrue(dialog().isShowing());
        type("Lounge");
        assertTrue(host.runUntil(() -> toasted(R.string.save_success), 10000));
        // Clears the earlier success toast, so the next toasted check can only match a toast from
        // the icon change.
        ShadowToast.reset();
        rowView(rooms.findViewById(R.id.recycler_view), "Bedroom").findViewById(R.id.iv_icon).performClick();
        // Picks the icon at adapter position 4. The final checks expect icon 4 on rooms.get(1), so
        // the tapped position is what gets stored.
        tapAt(dialog().findViewById(R.id.recycler_view), 4);
        assertTrue(host.runUntil(() -> toasted(R.string.save_success), 10000));
        back(rooms);

        LightSubgroupMgmtActivity lights = open(R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Reading"), 10000));
        ShadowToast.reset();
        rowView(lights.findViewById(R.id.recycler_view), "Reading").findViewById(R.id.iv_icon).performClick();
        tapAt(dialog().findViewById(R.id.recycler_view), 0);
        assertTrue(host.runUntil(() -> toasted(R.string.save_success), 10000));
        back(lights);

        CurtainSubgroupMgmtActivity curtains = open(R.id.tv_curtain_subgroup, CurtainSubgroupMgmtActivity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Terrace"), 10000));
        ShadowToast.reset();
        tap(curtains.findViewById(R.id.recycler_view), "Terrace");
        type("Patio");
        assertTrue(host.runUntil(() -> toasted(R.string.save_success), 10000));
        ShadowToast.reset();
        // The title bar action starts moving a curtain: first a device picker, then a subgroup
        // picker.
        curtains.findViewById(R.id.btn_title_bar_action).performClick();
        // dialogWith waits until a showing dialog holds a list, because the picker may open only
        // after its data arrives.
        tap(dialogWith(R.id.recycler_view).findViewById(R.id.recycler_view), "Window");
        tap(dialog().findViewById(R.id.recycler_view), "Patio");
        assertTrue(host.runUntil(() -> toasted(R.string.save_success), 10000));
        // The gateway itself must now list the curtain under subgroup 2, the one just renamed to
        // Patio.
        assertEquals(2, host.gateway.device("C0001").get("subgroup").getAsInt());
        back(curtains);

        // what was saved is what the gateway gives the screens again
        rooms = open(R.id.tv_room, RoomMgmtActivity.class);
        // The screen reloads from the gateway, so "Lounge" only shows if the rename was really
        // stored there.
        assertTrue(host.runUntil(() -> host.texts().contains("Lounge"), 10000));
        assertEquals(4, rooms.placeSettings.getRooms().get(1).getIcon());
        back(rooms);
        lights = open(R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Reading"), 10000));
        assertEquals(0, lights.placeSettings.getLightsSubgroups().get(1).getIcon());
    }

    @Test
    public void scenesAreRunAddedEditedAndCopied() throws Exception {
        open(R.id.tv_scene, SceneMgmtActivity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Night"), 10000));
        // On the first scene screen a tap runs the scene. The gateway's L0002 turning on is the
        // proof that its instructions reached the device.
        tap(host.front().findViewById(R.id.recycler_view), "Evening");
        assertTrue(host.runUntil(() -> toasted(R.string.home_scene_exec_success), 10000));
        assertEquals(1, host.gateway.device("L0002").get("on").getAsInt());
        back(host.front());

        SceneMgmt2Activity scenes = open(R.id.tv_scene_v2, SceneMgmt2Activity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Night"), 10000));
        scenes.findViewById(R.id.btn_title_bar_action).performClick();
        // Waits until the editor has loaded deviceGroups, because the device choice dialog opened
        // below lists from them.
        assertTrue(host.runUntil(() -> host.front() instanceof SceneAddActivity
                && ((SceneAddActivity) host.front()).deviceGroups != null, 10000));
        SceneAddActivity editor = (SceneAddActivity) host.front();
        ((EditText) editor.findViewById(R.id.et_name)).setText("Wake up");
        editor.findViewById(R.id.btn_executer_add).performClick();
        idle();
        // Picks the lamp in the device dialog, then confirms the choice with the dialog's title
        // bar action.
        tap(dialog().findViewById(R.id.recycler_view), "Bed lamp");
        dialog().findViewById(R.id.btn_title_bar_action).performClick();
        idle();
        editor.findViewById(R.id.btn_executer_add).performClick();
        idle();
        Spinner types = dialog().findViewById(R.id.sp_dev_type);
        // Selects the type option by its value and not by position, so a reordered spinner still
        // works. There is no break, so if several options matched, the last one would be selected.
        for (int i = 0; i < types.getCount(); i++) {
            if (((DeviceChoiceDialog.DeviceTypeOption) types.getItemAtPosition(i)).value == 5) {
                types.setSelection(i);
            }
        }
        idle();
        tap(dialog().findViewById(R.id.recycler_view), "Music");
        dialog().findViewById(R.id.btn_title_bar_action).performClick();
        idle();
        RecyclerView rows = editor.findViewById(R.id.rv_instruct);
        // the lamp: brightness 50% after 1.5 s, then colour FF8000, then back to the first twice more
        View action = addAction(rows, "Bed lamp", R.string.scene_add_action_name_level);
        // The level row opens a light dialog, and tv_level opens an input dialog on top of it.
        action.findViewById(R.id.ll_level).performClick();
        idle();
        // Kept in a local because dialog() returns the input dialog once it opens. type confirms
        // only that input dialog, so the light dialog is dismissed here by hand.
        Dialog light = dialog();
        light.findViewById(R.id.tv_level).performClick();
        idle();
        type("50");
        light.dismiss();
        idle();
        action.findViewById(R.id.ll_delay).performClick();
        idle();
        type("1500");
        // tv_ok confirms the action popup that addAction returned.
        action.findViewById(R.id.tv_ok).performClick();
        action = addAction(rows, "Bed lamp", R.string.scene_add_action_name_color);
        action.findViewById(R.id.ll_color).performClick();
        idle();
        light = dialog();
        light.findViewById(R.id.tv_color).performClick();
        idle();
        type("FF8000");
        light.dismiss();
        idle();
        action.findViewById(R.id.tv_ok).performClick();
        action = addAction(rows, "Bed lamp", R.string.scene_add_action_name_loop);
        action.findViewById(R.id.tv_times).performClick();
        idle();
        type("2");
        action.findViewById(R.id.tv_ok).performClick();
        // the music box plays its second track
        rowView(rows, "Music").findViewById(R.id.btn_add).performClick();
        idle();
        // ll_play opens the track list. positive then confirms the chosen track, and tv_ok closes
        // the action popup.
        popup().findViewById(R.id.ll_play).performClick();
        tap(dialogWith(R.id.recycler_view).findViewById(R.id.recycler_view), "Rain");
        dialog().findViewById(R.id.positive).performClick();
        idle();
        popup().findViewById(R.id.tv_ok).performClick();
        idle();
        save(editor);
        assertTrue(host.runUntil(() -> host.front() == scenes && host.texts().contains("Wake up"), 10000));

        // edit: the saved instructions come back; renamed
        editor = editScene("Wake up", R.string.modify);
        // Collects every text in the instruction rows, so each saved value can be looked for
        // without knowing which row holds it.
        List<String> saved = rowTexts(editor.findViewById(R.id.rv_instruct));
        // containsAll ignores order. The list is the failure message, so a missing value shows
        // what was there instead.
        assertTrue(saved.toString(), saved.containsAll(List.of("Bed lamp", "50%", "1500", "FF8000", host.app.getString(R.string.scene_add_loop), "Music", "Rain")));
        ((EditText) editor.findViewById(R.id.et_name)).setText("Morning");
        save(editor);
        assertTrue(host.runUntil(() -> host.front() == scenes && host.texts().contains("Morning")
                && !host.texts().contains("Wake up"), 10000));

        // copy: a new scene with the same instructions, under a name no other scene has
        editor = editScene("Morning", R.string.copy);
        // A copy starts with an empty name, so the user has to give a new one.
        assertEquals("", ((EditText) editor.findViewById(R.id.et_name)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_name)).setText("Night");
        // "Night" already belongs to a scene, so the save is refused with a message dialog. That
        // dialog is kept, and its text is polled until it equals the error string.
        editor.findViewById(R.id.btn_title_bar_action).performClick();
        TextView refusal = dialogWith(R.id.message).findViewById(R.id.message);
        assertTrue(host.runUntil(() -> refusal.getText().toString().equals(host.app.getString(R.string.err_scene_add_exist_name)), 10000));
        // negative closes the refusal and leaves the editor open for another name.
        dialog().findViewById(R.id.negative).performClick();
        ((EditText) editor.findViewById(R.id.et_name)).setText("Morning again");
        save(editor);
        assertTrue(host.runUntil(() -> host.front() == scenes && host.texts().contains("Morning again")
                && host.texts().contains("Morning"), 10000));
        editor = editScene("Morning again", R.string.modify);
        // Unlike the containsAll check, the copy must show the same texts in the same order as the
        // original.
        assertEquals(saved, rowTexts(editor.findViewById(R.id.rv_instruct)));
    }

    /** Taps a device's "add" in the scene editor and picks the kind of action; the action's popup. */
    private View addAction(RecyclerView rows, String device, int kind) {
        // Drains pending work first, so popups from the previous action are settled before the
        // device row is looked up.
        idle();
        rowView(rows, device).findViewById(R.id.btn_add).performClick();
        idle();
        // The popup is taken before ll_name opens the kind dialog, because the caller still needs
        // it after the kind is picked.
        View action = popup();
        action.findViewById(R.id.ll_name).performClick();
        idle();
        // The kind is picked by the text of its string resource, so the dialog's order of kinds
        // does not matter.
        tap(dialog().findViewById(R.id.recycler_view), host.app.getString(kind));
        return action;
    }

    /** Saves the scene in the editor, follows the save to its end and goes back to the list. */
    private void save(SceneAddActivity editor) throws InterruptedException {
        // Clears earlier toasts, so a save-success toast from a previous save cannot satisfy the
        // wait.
        ShadowToast.reset();
        editor.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue(host.runUntil(() -> toasted(R.string.scene_add_save_success), 10000));
        back(editor);
    }

    /** Taps a scene on the new scene screen and chooses to modify or copy it; the editor, loaded. */
    private SceneAddActivity editScene(String name, int choice) throws InterruptedException {
        // Tapping a row on this screen opens a menu dialog. The entry is matched by its resource
        // text, and the editor then loads the scene's data.
        tap(host.front().findViewById(R.id.recycler_view), name);
        tap(dialog().findViewById(R.id.recycler_view), host.app.getString(choice));
        assertTrue(host.runUntil(() -> host.front() instanceof SceneAddActivity
                && ((SceneAddActivity) host.front()).deviceGroups != null, 10000));
        return (SceneAddActivity) host.front();
    }

    @Test
    public void firmwareIsCheckedUpdatedForTheChosenOrAllAndStopped() throws Exception {
        UpdateDeviceActivity updates = open(R.id.tv_update, UpdateDeviceActivity.class);
        // The unfiltered list has eight devices. Choosing the light type narrows it to three.
        assertTrue(host.runUntil(() -> updates.devices.size() == 8, 10000));
        chooseType(updates, R.id.tv_light);
        assertTrue(host.runUntil(() -> updates.devices.size() == 3, 10000));
        check(updates, R.id.btn_refresh);
        updates.findViewById(R.id.btn_update).performClick();
        // Checked at once without polling, so the "nothing selected" toast must appear while the
        // click itself is handled.
        assertTrue(toasted(R.string.update_device_err_selected));
        tap(updates.findViewById(R.id.recycler_view), "Ceiling 1");
        updates.findViewById(R.id.btn_update).performClick();
        // Once the update has started, later(3) moves the main looper's clock so that the app's
        // timed progress requests run.
        assertTrue(host.runUntil(() -> updates.globalState == 2, 10000));
        later(3);
        assertTrue(host.runUntil(() -> host.texts().contains("firmware Updated(v1.1.0)"), 10000));
        // Only the tapped device, L0001, gets the new version, and L0002 keeps 1.0.0.
        assertEquals("1.1.0", host.gateway.device("L0001").get("version").getAsString());
        assertEquals("1.0.0", host.gateway.device("L0002").get("version").getAsString());

        check(updates, R.id.btn_check);
        chooseType(updates, R.id.tv_all);
        assertTrue(host.runUntil(() -> updates.devices.size() == 8, 10000));
        // Select all, then update. The wait lasts until each device's first part reports the same
        // state.
        updates.findViewById(R.id.cb_select_all).performClick();
        updates.findViewById(R.id.btn_update).performClick();
        assertTrue(host.runUntil(() -> updates.globalState == 2 && updates.devices.stream().allMatch(d -> d.getState(0) == 5), 10000));
        // Stopping asks for confirmation. Afterwards C0001 still has its old version on the
        // gateway.
        updates.findViewById(R.id.btn_stop).performClick();
        dialogWith(R.id.positive).findViewById(R.id.positive).performClick();
        assertTrue(host.runUntil(() -> updates.globalState == 4, 10000));
        assertEquals("1.0.0", host.gateway.device("C0001").get("version").getAsString());
        check(updates, R.id.btn_check); // the eight rows do not fit: the list scrolls
        // a device of two parts is done only when both are: one still updating its second, one failed in it
        updates.devices.clear();
        // The list is replaced with three two-part entries through the project's JsonParser and a
        // TypeToken for the bean list. refreshView must then count exactly one as done and one as
        // failed, and the first entry as neither.
        updates.devices.addAll(new JsonParser().fromJson("[{parts:[{state:6},{state:5}]},{parts:[{state:6},{state:6}]},"
                + "{parts:[{state:5},{state:7}]}]", new TypeToken<List<UpdateInfoBean>>() {}.getType()));
        updates.refreshView();
        assertEquals("Done: 1 Failed: 1", updates.tvSuccess.getText() + " " + updates.tvFail.getText());

        // left while the gateway checks, the screen asks it nothing more
        updates.findViewById(R.id.btn_check).performClick();
        dialogWith(R.id.positive).findViewById(R.id.positive).performClick();
        assertTrue(host.runUntil(() -> updates.globalState == 1, 10000));
        int seq = updates.listSeq;
        back(updates);
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity, 5000));
        later(3);
        // Three simulated seconds later listSeq is unchanged, so the closed screen sent no further
        // list request.
        assertEquals(seq, updates.listSeq);
    }

    private void chooseType(UpdateDeviceActivity updates, int type) {
        // Opens the device-type popup and taps the entry with the given id.
        updates.findViewById(R.id.tv_dev_type).performClick();
        popup().findViewById(type).performClick();
    }

    /** Checks for new firmware and waits while the gateway checks, a row tapped twice meanwhile. */
    private void check(UpdateDeviceActivity updates, int button) throws InterruptedException {
        updates.findViewById(button).performClick();
        dialogWith(R.id.positive).findViewById(R.id.positive).performClick();
        // Scrolls the list before the gateway's list has arrived, so an empty or short list must
        // take the scroll without failing.
        updates.recyclerView.scrollBy(0, 1000); // before the gateway's list is in
        assertTrue(host.runUntil(() -> updates.globalState == 1, 10000));
        int seq = updates.listSeq;
        // The same row is tapped twice while the gateway is still checking. The assertion below
        // allows exactly one reload, one step of listSeq, for both taps.
        tap(updates.findViewById(R.id.recycler_view), "Ceiling 1");
        tap(updates.findViewById(R.id.recycler_view), "Ceiling 1");
        later(3);
        assertEquals(seq + 1, updates.listSeq); // one reload, not one more for each tap
        // The check ends with the screen back in state 0 before the caller goes on.
        assertTrue(host.runUntil(() -> updates.globalState == 0, 10000));
    }

    /** Lets the given seconds pass on the main thread. */
    private static void later(int seconds) {
        // idleFor moves the paused looper's clock and runs every task due in that span, without
        // any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aScenesSaveProgressLeftUnansweredIsAskedForAgainAfterAPause() throws Exception {
        SceneMgmt2Activity scenes = open(R.id.tv_scene_v2, SceneMgmt2Activity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Night"), 10000));
        scenes.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof SceneAddActivity
                && ((SceneAddActivity) host.front()).deviceGroups != null, 10000));
        SceneAddActivity editor = (SceneAddActivity) host.front();
        // a gateway that takes the scene but does not tell how far it got
        host.gateway.close();
        MqttClient gateway = new MqttClient(host.broker.url(), "slow-gateway", new MemoryPersistence());
        gateway.connect();
        // '+' matches one topic level, so every home's request topics reach this listener. Only
        // saveScene is answered, and the request's seq is echoed so the app can pair reply and
        // request.
        gateway.subscribe("home/+/request/+", (topic, message) -> {
            JSONObject request = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            if (request.getString("cmd").equals("saveScene")) {
                String reply = "{\"seq\":" + request.getInt("seq") + ",\"ret\":0,\"\":0}";
                gateway.publish(topic.replace("/request/", "/reply/"), reply.getBytes(StandardCharsets.UTF_8), 1, false);
            }
        });
        ((EditText) editor.findViewById(R.id.et_name)).setText("Wake up");
        editor.findViewById(R.id.btn_title_bar_action).performClick();
        // pollSavedSeq stops being -1 once the editor has asked for the save's progress.
        assertTrue(host.runUntil(() -> editor.pollSavedSeq != -1, 10000));
        int poll = editor.pollSavedSeq;
        // Over exactly one reply timeout the editor must not ask again. Within two more seconds it
        // must send a new progress request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyMqttService.REPLY_TIMEOUT_MS));
        assertEquals(poll, editor.pollSavedSeq);
        later(2);
        assertTrue(editor.pollSavedSeq != poll);
        // The replacement client goes away and a fresh gateway starts, so stopHosts finds a
        // working host.
        gateway.disconnect();
        gateway.close();
        host.gateway = GatewayStandIn.start(host.broker.url());
    }

    @Test
    public void voiceDevicesPageOpensForThePlaceAndSession() throws Exception {
        open(R.id.tv_voice, VoiceDeviceActivity.class);
        // Reads the URL last loaded in the WebView. It must point at the cloud and carry the
        // current place's id, the session token and the user's account name, URL-encoded.
        String url = shadowOf((WebView) host.front().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(host.cloud.url()) && url.contains("envKey=" + PlaceStore.getCurrentPlace().getId())
                && url.contains("sessionId=" + UserSession.getToken()) && url.contains("userKey=ann%40home.example"));
    }

    @Test
    public void backupsAreListedUploadedSharedAndDeleted() throws Exception {
        BackupActivity backups = open(R.id.tv_backup, BackupActivity.class);
        // btn_add asks for the backup's name in an input dialog. The new backup must then show up
        // in the list.
        backups.findViewById(R.id.btn_add).performClick();
        idle();
        type("Before the party");
        assertTrue(host.runUntil(() -> host.texts().contains("Before the party"), 10000));
        tap(backups.findViewById(R.id.recycler_view), "Before the party");
        tap(dialog().findViewById(R.id.recycler_view), host.app.getString(R.string.backup_share));
        // Sharing goes through a chooser. The wrapped send intent is in EXTRA_INTENT, its subject
        // is the backup's name and its text holds a room name from the backup.
        Intent send = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Before the party", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Living room"));
        tap(backups.findViewById(R.id.recycler_view), "Before the party");
        tap(dialog().findViewById(R.id.recycler_view), host.app.getString(R.string.del));
        // Deleting asks for confirmation, and the row must then disappear.
        dialog().findViewById(R.id.positive).performClick();
        assertTrue(host.runUntil(() -> !host.texts().contains("Before the party"), 10000));
    }

    /** Back on the main screen (logged in first, the first time), opens the Manage tab and taps one of its entries. */
    private <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
        // A 100 ms check decides whether the main screen is already in front. If not, this is the
        // test's first screen, so it logs in and waits up to 15 s for the home tab.
        if (!host.runUntil(() -> host.front() instanceof MainActivity, 100)) {
            host.logIn();
            // the home tab shows the gateway's rooms once the app is connected to it
            assertTrue(host.runUntil(() -> host.texts().contains("Living room"), 15000));
        }
        MainActivity main = (MainActivity) host.front();
        main.findViewById(R.id.navigation_mgmt).performClick();
        // Drains the looper so that the Manage fragment's rootView exists before an entry is
        // looked up in it.
        idle();
        main.mgmtFragment.rootView.findViewById(entry).performClick();
        assertTrue(host.runUntil(() -> screen.isInstance(host.front()), 5000));
        return screen.cast(host.front());
    }

    /** Taps the title bar's back. */
    private void back(Activity screen) {
        // Drains the looper after the tap, so the screen underneath is in front when the caller
        // goes on.
        screen.findViewById(R.id.tv_title_bar_back).performClick();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        // The latest dialog created, which may already be dismissed. dialogWith also checks
        // isShowing.
        return ShadowDialog.getLatestDialog();
    }

    private boolean toasted(int text) {
        Toast toast = ShadowToast.getLatestToast();
        // There is no toast after ShadowToast.reset, so the null check keeps a missing toast from
        // throwing.
        return toast != null && ((TextView) toast.getView()).getText().toString().equals(host.app.getString(text));
    }

    /** Types text into the input dialog in front and confirms it. */
    private void type(String text) {
        ((EditText) dialog().findViewById(R.id.et_input)).setText(text);
        // dialog() is called again here, so the positive button is taken from whatever dialog is
        // latest at this moment.
        dialog().findViewById(R.id.positive).performClick();
        idle();
    }

    /** Taps the row of a list that shows the text (or the row's child view of the given id). */
    private void tap(RecyclerView list, String text) {
        // rowView lays the list out first, and the looper is drained after the click so its
        // effects are visible.
        rowView(list, text).performClick();
        idle();
    }

    /** The dialog in front, once it holds a view of the id. */
    private Dialog dialogWith(int id) throws InterruptedException {
        // Polls because the dialog may open only after an asynchronous reply. The id check keeps
        // an older dialog without that view from being returned.
        assertTrue(host.runUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null, 10000));
        return dialog();
    }

    /** The next screen the app asks the system for that is not one of its own (AppHost starts those). */
    private Intent startedIntent() throws InterruptedException {
        // Polls on the wall clock for up to 10 s, sleeping 20 ms between tries and draining the
        // looper each time. getNextStartedActivity consumes the intent it returns.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            Intent next = shadowOf(host.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("nothing started");
    }

    private void tapAt(RecyclerView list, int position) {
        layOut(list);
        // findViewHolderForAdapterPosition returns null for a row that is not bound, so the list
        // is laid out first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private View popup() {
        // The content view of the latest popup window the app showed.
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    private static List<String> texts(Dialog dialog) {
        // All texts in the dialog's whole window, from its decor view down.
        return texts(dialog.getWindow().getDecorView());
    }

    private static List<String> rowTexts(RecyclerView list) {
        layOut(list);
        return texts(list);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void layOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080 by 4000 px size makes the RecyclerView bind every row that fits in 4000
        // px. Rows below that are not children, and rowView cannot find them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The row that shows the text, or else the first that shows a text holding it. */
    private View rowView(RecyclerView list, String text) {
        layOut(list);
        // Two passes: first an exact match across all rows, then a substring match. So "Morning"
        // finds its own row even when "Morning again" comes earlier in the list.
        for (boolean whole : new boolean[]{true, false}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).stream().anyMatch(t -> whole ? t.equals(text) : t.contains(text))) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void collect(View view, List<String> texts) {
        // EditText and Button are TextViews too, so their texts are collected as well. The walk
        // goes depth-first through every ViewGroup.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
