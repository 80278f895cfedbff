/*
 * Drives MainActivity's personal tab end to end under Robolectric. Before every test,
 * openPersonalTab starts the hosts, logs in and opens the tab; after each test, stopHosts shuts
 * the hosts down. Tests act through real views, then call host.runUntil with a condition and a
 * timeout in milliseconds and assert the boolean it returns. host.front() is taken as the activity
 * now in front. host.cloud serves the HTTP endpoint the app talks to: tests publish to it, read
 * its url() and, in endSessionOnServer, call it directly.
 */
package app.home.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.DebugActivity;
import cn.soltera.app.android.marshmallow_home.ui.FeedbackActivity;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.ModifyPasswordActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import app.device.config.UserSession;
import standin.AppHost;
import ui.dialog.DownloadProgressDialog2;
import ui.dialog.UpdateConfirmDialog;

/** The personal tab's jobs: name and version, password, logout, app update, feedback, debug screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {
    /**
     * Built anew for each test; its cloud and app fields are read directly by the update, feedback
     * and debug tests.
     */
    private AppHost host;
    private MainActivity main;

    @Before
    public void openPersonalTab() throws Exception {
        // startHosts returns the same AppHost, so the chained call both starts the hosts and keeps
        // them.
        host = new AppHost().startHosts();
        // The screen logIn returns is cast to MainActivity, so a login that lands anywhere else
        // fails here with a ClassCastException.
        main = (MainActivity) host.logIn();
        main.findViewById(R.id.navigation_personal).performClick();
        // Waits up to 5000 ms for the personal fragment to be visible, so every test starts with
        // the tab's views on screen.
        assertTrue(host.runUntil(() -> main.personalFragment.isVisible(), 5000));
    }

    @After
    public void stopHosts() throws Exception {
        // Runs after each test, failed or not, so hosts from one test do not carry into the next.
        host.stopHosts();
    }

    @Test
    public void showsTheUsersNameAndTheAppsVersion() {
        // The name shown is the login name the host logged in with, AppHost.USER.
        assertEquals(AppHost.USER, ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void theTabShownStaysShownWhenTheScreenIsMadeAnew() throws Exception {
        main.findViewById(R.id.navigation_home).performClick();
        assertTrue(host.runUntil(() -> main.homeFragment.isVisible(), 5000));
        // recreate returns a new MainActivity, so the checks on `again` show that the home tab
        // comes back from restored state and not from the old object.
        MainActivity again = (MainActivity) host.recreate();
        assertTrue(host.runUntil(() -> again.homeFragment.isVisible() && !again.personalFragment.isVisible(), 5000));
        // The bottom bar's selected item must follow the restored tab as well as the fragments.
        assertEquals(R.id.navigation_home, ((BottomNavigationView) again.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void aChangedPasswordLogsOutAndTheNewOneLogsIn() throws Exception {
        main.findViewById(R.id.tv_password).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ModifyPasswordActivity, 5000));
        ((EditText) host.front().findViewById(R.id.et_old_password)).setText(AppHost.PASSWORD);
        ((EditText) host.front().findViewById(R.id.et_new_password)).setText("new pass");
        // Submitting the change is expected to end the session and bring LoginActivity to the
        // front; the longer 10000 ms wait leaves room for the request.
        host.front().findViewById(R.id.btn_submit).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 10000));
        LoginActivity login = (LoginActivity) host.front();
        login.userEdit.setText(AppHost.USER);
        login.passwordEdit.setText("new pass");
        // Only the new password is typed, so reaching MainActivity shows the change took effect
        // for login.
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity, 10000));
    }

    @Test
    public void logoutFromTheTabAndOnAnAnswerOf401() throws Exception {
        main.findViewById(R.id.tv_logout).performClick();
        // Logout asks for confirmation first; the latest dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 5000));
        // Logging out must also drop the stored session, not just switch screens.
        assertNull(UserSession.getSession());

        MainActivity again = (MainActivity) host.logIn();
        // Ends the fresh session behind the app's back, so the app still holds a token the server
        // has ended.
        endSessionOnServer(UserSession.getToken());
        again.findViewById(R.id.navigation_personal).performClick();
        assertTrue(host.runUntil(() -> again.personalFragment.isVisible(), 5000));
        // The password change serves as the next request because it is reached from the tab and
        // carries the now dead token.
        again.findViewById(R.id.tv_password).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ModifyPasswordActivity, 5000));
        ((EditText) host.front().findViewById(R.id.et_old_password)).setText(AppHost.PASSWORD);
        ((EditText) host.front().findViewById(R.id.et_new_password)).setText("new pass");
        host.front().findViewById(R.id.btn_submit).performClick();
        // The app answers the refused request by going to LoginActivity and clearing its session,
        // as an explicit logout does.
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 10000));
        assertNull(UserSession.getSession());
    }

    @Test
    public void updateCheckSaysUpToDateThenDownloadsANewerVersionShowingProgress() throws Exception {
        main.findViewById(R.id.tv_app_update).performClick();
        // With nothing newer published, the first check ends in the app_update_latest toast.
        assertTrue(host.runUntil(() -> main.getString(R.string.app_update_latest).equals(ShadowToast.getTextOfLatestToast()), 10000));

        byte[] apk = new byte[50000];
        // Publishes a 50000-byte file with "2.0", 2 and the text "Faster", which the confirm
        // dialog must show as its message.
        host.cloud.publishApp("2.0", 2, "Faster", apk);
        main.findViewById(R.id.tv_app_update).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateConfirmDialog, 10000));
        assertEquals("Faster", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Confirming shows the progress dialog at once: it is already the latest dialog, with no
        // wait in between.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadProgressDialog2);
        // The download is expected at update.apk in the app's cache directory.
        File file = new File(main.getCacheDir(), "update.apk");
        // the file is handed to the installer (runUntil would drop that start, so the looper runs here)
        for (int i = 0; i < 500 && shadowOf(host.app).peekNextStartedActivity() == null; i++) {
            // At most 500 rounds of 20 ms, about 10 s; each round idles the main looper so posted
            // download and install work gets to run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getNextStartedActivity takes the intent the loop only peeked at; its MIME type marks the
        // file for the package installer.
        assertEquals("application/vnd.android.package-archive", shadowOf(host.app).getNextStartedActivity().getType());
        // The file on disk holds all 50000 bytes, and once done the dialog reads 100%.
        assertEquals(apk.length, file.length());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress_percent)).getText().toString());
    }

    @Test
    public void feedbackIsHandedOnToTheShareSheet() throws Exception {
        main.findViewById(R.id.tv_feedback).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof FeedbackActivity, 5000));
        ((EditText) host.front().findViewById(R.id.et_content)).setText("The lights are slow");
        host.front().findViewById(R.id.btn_submit).performClick();
        // Read without waiting, because the share sheet is expected to start during the click
        // itself.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the typed text travels
        // in it as EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The lights are slow", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void threeTapsOnTheAvatarOpenTheDebugScreen() throws Exception {
        main.findViewById(R.id.iv_head).performClick();
        main.findViewById(R.id.iv_head).performClick();
        // Two taps must start nothing; peeking leaves the queue of started activities as it is.
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        main.findViewById(R.id.iv_head).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof DebugActivity, 5000));
        String info = ((TextView) host.front().findViewById(R.id.tv_info)).getText().toString();
        // The info text must include the session token and host.cloud's URL; the text itself
        // becomes the failure message.
        assertTrue(info, info.contains(UserSession.getToken()) && info.contains(host.cloud.url()));
    }

    /** The session ends on the server's side, as when it expires there. */
    private void endSessionOnServer(String token) throws Exception {
        // HttpURLConnection defaults to GET, and the request is only sent when getResponseCode is
        // first called.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.cloud.url() + "/logout").openConnection();
        // The server picks out the session by the token header.
        connection.setRequestProperty("token", token);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
