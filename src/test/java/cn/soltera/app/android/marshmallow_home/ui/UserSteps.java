package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sufn.android.marshmallow_home.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.BleGatewayStandIn;

/** What a user does in the device jobs' tests: opens a management entry, taps a list's row. */
final class UserSteps {
    private UserSteps() {
    }

    /** Runs the app until the condition holds, its clock going on as the phone's does. */
    static boolean until(AppHost host, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return host.runUntil(() -> {
            // Each round moves the looper's clock on by 20 ms, so posted delays and countdowns
            // fall due. runUntil's own idle only runs what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Logs in, waits for the home tab, opens the management tab, taps the entry and waits for its screen. */
    static <T extends Activity> T openFromMgmt(AppHost host, int entry, Class<T> screen) throws Exception {
        host.launch();
        // The launcher screen may not be the login screen, so wait for the login screen to reach
        // the front.
        assertTrue(until(host, () -> host.front() instanceof LoginActivity, 5000));
        host.logIn();
        // the home tab shows the gateway's rooms once the app is connected to it
        assertTrue(until(host, () -> host.texts().contains("Living room"), 20000));
        ((BottomNavigationView) host.front().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mgmt);
        // The entry is looked up again each round. It stays null or hidden until the management
        // tab has been drawn.
        assertTrue(until(host, () -> host.front().findViewById(entry) != null
                && host.front().findViewById(entry).isShown(), 5000));
        host.front().findViewById(entry).performClick();
        assertTrue(until(host, () -> screen.isInstance(host.front()), 5000));
        return screen.cast(host.front());
    }

    /** Waits until the screen's loading dialog has come and gone. */
    static boolean loaded(AppHost host, BaseActivity screen) throws InterruptedException {
        // A null loadingDialog means it has not been made yet. Requiring it to exist tells "not
        // yet shown" apart from "gone". A screen that never makes one times out after 15 s.
        return until(host, () -> screen.loadingDialog != null && !screen.loadingDialog.isShowing(), 15000);
    }

    /** The row at a position of the screen's list, scrolled into view. */
    static View row(AppHost host, Activity screen, int list, int position) throws InterruptedException {
        RecyclerView recycler = screen.findViewById(list);
        // The RecyclerView only makes holders for rows it has laid out. Scroll first, then let the
        // looper run until the row is bound.
        recycler.scrollToPosition(position);
        assertTrue(until(host, () -> recycler.findViewHolderForAdapterPosition(position) != null, 5000));
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at a position of the screen's list. */
    static void tapRow(AppHost host, Activity screen, int list, int position) throws InterruptedException {
        row(host, screen, list, position).performClick();
    }

    /** Opens the device list and the device at a position of it, then its entry named by a menu item if any. */
    static <T extends Activity> T openDevice(AppHost host, int position, int menuItem, Class<T> screen) throws Exception {
        DeviceMgmtActivity list = openFromMgmt(host, R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // The list counts as loaded once it holds at least eight rows. A list that never reaches
        // eight fails here after 15 s.
        assertTrue(until(host, () -> rows.getAdapter().getItemCount() >= 8, 15000));
        tapRow(host, list, R.id.recycler_view, position);
        // Resource ids are never 0, so 0 means "no menu entry to tap".
        if (menuItem != 0) {
            tapInDialog(host, list.getString(menuItem));
        }
        assertTrue(until(host, () -> screen.isInstance(host.front()), 5000));
        return screen.cast(host.front());
    }

    /** Waits for a dialog showing the text. */
    static boolean dialogShows(AppHost host, String text) throws InterruptedException {
        boolean shows = until(host, () -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(text), 15000);
        // Fails the test on timeout and lists the texts the dialog did show. A return from here is
        // therefore always true.
        assertTrue(text + " not in " + (dialog() == null ? "no dialog" : texts(dialog().getWindow().getDecorView())), shows);
        return shows;
    }

    /** Taps the text (or the row holding it) in the dialog in front, which may be redrawn meanwhile. */
    static void tapInDialog(AppHost host, String text) throws InterruptedException {
        assertTrue(text, until(host, () -> dialog() != null && find(dialog().getWindow().getDecorView(), text, new ArrayList<>()) != null, 5000));
        // Looked up again because the dialog may have been redrawn while waiting.
        View view = find(dialog().getWindow().getDecorView(), text, new ArrayList<>());
        // A row's label often has no listener of its own, so climb to the nearest ancestor that
        // has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the positive button of the dialog in front once it can be tapped (some count down first). */
    static void confirm(AppHost host) throws InterruptedException {
        // The positive button may stay disabled while a countdown runs. 30 s leaves room for the
        // longest one.
        assertTrue(until(host, () -> dialog() != null && dialog().findViewById(R.id.positive).isEnabled(), 30000));
        dialog().findViewById(R.id.positive).performClick();
    }

    /** Types into the input dialog in front and confirms it. */
    static void enter(AppHost host, String text) throws InterruptedException {
        assertTrue(until(host, () -> dialog() != null && dialog().findViewById(R.id.et_input) != null, 5000));
        ((EditText) dialog().findViewById(R.id.et_input)).setText(text);
        dialog().findViewById(R.id.positive).performClick();
    }

    /** Turns the phone's Bluetooth on and a new IG1-03 gateway near it. */
    static BleGatewayStandIn bleGateway(AppHost host) {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each call makes a new gateway with the same address and serial.
        BleGatewayStandIn gateway = new BleGatewayStandIn("00:11:22:33:44:55", "G0002");
        gateway.advertise();
        return gateway;
    }

    /** Turns the phone's Bluetooth off, so that no app can scan. */
    static void bluetoothOff(AppHost host) {
        // The BLE feature is still declared, so the app sees Bluetooth as off rather than absent.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Also turns off always-available scanning, so scanning cannot go on with the adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
    }

    /** Declines the screen's prompt to turn Bluetooth on. */
    static void declineBluetooth(Activity screen) {
        shadowOf(screen).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
    }

    /** The dialog shown last, when it is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed. Giving null then makes callers wait for a
        // fresh one.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * A null text never matches, so the whole visible tree is walked and every text is collected.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        find(root, null, texts);
        return texts;
    }

    private static View find(View view, String text, List<String> texts) {
        // A hidden view's children are skipped with it, even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            // Only a whole, exact match counts. Collecting texts stops at the first match.
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        // Depth first in child order, so the first match found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, texts);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
