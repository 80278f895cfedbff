/*
 * Drives the screens before login under Robolectric with native graphics, so the image-code bitmap
 * has real pixels for readImageCode to read. Each test gets fresh hosts from startHosts and stops
 * them afterwards. Screens are worked through their views, and anything that waits on host.cloud
 * is awaited with host.runUntil and a timeout in milliseconds. The helpers build on one another:
 * openLogin launches to LoginActivity, and tapForToast counts toasts before a tap so it returns
 * only a toast shown after it. submitForToast applies that to the login button, and
 * sendCodeAndSubmit runs the code-then-submit flow that RegisterActivity and FindPasswordActivity
 * share.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.device.config.UserSession;
import standin.AppHost;

/** The account jobs before login: start, log in, register, reset a password, the agreement pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * Fresh for each test; its app field gives the Robolectric application whose permissions,
     * package manager and started activities the tests inspect.
     */
    private AppHost host;

    @Before
    public void startHosts() throws Exception {
        host = new AppHost().startHosts();
    }

    @After
    public void stopHosts() throws Exception {
        host.stopHosts();
    }

    @Test
    public void startAsksForPermissionsExplainsADenialAndGoesStraightToMainWithAStoredSession() throws Exception {
        String[] needed = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.CHANGE_WIFI_STATE};
        // The four permissions are denied before launch, so the splash screen has to ask for them.
        shadowOf(host.app).denyPermissions(needed);
        // Registers an activity for this package's app-details settings intent so Robolectric's
        // package manager resolves it; the dialog's positive button is expected to start exactly
        // this intent.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "AppDetails";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + host.app.getPackageName())), settingsApp);

        SplashActivity splash = (SplashActivity) host.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // The splash must request exactly these permissions in this order, since list equality
        // compares order.
        assertEquals(Arrays.asList(needed), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the request but does not answer it, so the test replays it with the
        // same request code and every result denied.
        int[] denied = new int[needed.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(asked.requestCode, needed, denied);
        // The denial leaves the splash's dialog showing, with perm_first_failed_message as its
        // text.
        assertTrue(splash.dialog.isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.perm_first_failed_message), ((TextView) shown.findViewById(R.id.message)).getText().toString());
        shown.findViewById(R.id.positive).performClick();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        // The positive button opens the app's details in system settings, addressed by a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + host.app.getPackageName(), opened.getDataString());

        shadowOf(host.app).grantPermissions(needed);
        // With the permissions granted and no session, a new launch ends on LoginActivity.
        host.launch();
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 5000));
        Activity main = host.logIn();
        host.launch();
        // Once logIn has stored a session, a launch goes straight to MainActivity; the check
        // against main rules out the screen that was already open.
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity && host.front() != main, 5000));
    }

    @Test
    public void loginTellsWhatIsMissingAndAsksForTheImageCodeAfterRefusals() throws Exception {
        LoginActivity login = openLogin();
        // Each refusal names the first thing missing: the agreement before the user, and the user
        // before the password.
        assertEquals(login.getString(R.string.err_login_agreement), submitForToast(login));
        // performClick toggles the box, here from unchecked to checked, as the agreement toast
        // above showed.
        login.agreementCheckBox.performClick();
        assertEquals(login.getString(R.string.err_user_null), submitForToast(login));
        login.userEdit.setText("bob@home.example");
        assertEquals(login.getString(R.string.err_password_null), submitForToast(login));
        login.passwordEdit.setText("wrong");
        // Three refused logins in a row, each shown with the server's message.
        for (int i = 0; i < 3; i++) {
            assertEquals("Wrong user name or password", submitForToast(login));
        }
        // After them the image code is loaded and its row shown, and a submit without the code is
        // refused with err_auth_code_null.
        assertTrue(host.runUntil(() -> login.imageCodeView.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_login_image_code).getVisibility());
        assertEquals(login.getString(R.string.err_auth_code_null), submitForToast(login));

        login.userEdit.setText(AppHost.USER);
        login.passwordEdit.setText(AppHost.PASSWORD);
        // The code is read back off the drawn bitmap, as a user would read it.
        login.imageCodeEdit.setText(readImageCode(((BitmapDrawable) login.imageCodeView.getDrawable()).getBitmap()));
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity, 10000));
    }

    @Test
    public void rememberedAccountsArePickedAndDeletedInTheDropDown() throws Exception {
        LoginActivity login = openLogin();
        login.userEdit.performClick();
        // With no remembered accounts, tapping the user field gives the login_no_record toast
        // instead of a list.
        assertEquals(login.getString(R.string.login_no_record), latestToast());
        // setChecked, unlike performClick, leaves both boxes checked whatever their state.
        login.rememberCheckBox.setChecked(true);
        login.agreementCheckBox.setChecked(true);
        login.userEdit.setText("bob@home.example");
        login.passwordEdit.setText("bob's");
        // The second account is submitted with remember on; the two-row list below shows a record
        // was kept for it.
        submitForToast(login);
        login.userEdit.setText(AppHost.USER);
        login.passwordEdit.setText(AppHost.PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity, 10000));

        ((MainActivity) host.front()).logout(0);
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 5000));
        LoginActivity again = (LoginActivity) host.front();
        // Back at login, the last remembered account is filled in with its password, and remember
        // stays checked.
        assertEquals(AppHost.USER, again.userEdit.getText().toString());
        assertEquals(AppHost.PASSWORD, again.passwordEdit.getText().toString());
        assertTrue(again.rememberCheckBox.isChecked());
        again.userEdit.performClick();
        // The rows live in the popup window's content view; the test waits for two children before
        // touching a row.
        RecyclerView rows = again.recordPopup.getPopupWindow().getContentView().findViewById(R.id.recycler_view);
        assertTrue(host.runUntil(() -> rows.getChildCount() == 2, 5000));
        // Row 1 holds the second account, behind the newer record for the host user; tapping it
        // fills both fields and closes the popup.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("bob@home.example", again.userEdit.getText().toString());
        assertEquals("bob's", again.passwordEdit.getText().toString());
        assertFalse(again.recordPopup.getPopupWindow().isShowing());

        again.userEdit.performClick();
        RecyclerView shown = again.recordPopup.getPopupWindow().getContentView().findViewById(R.id.recycler_view);
        assertTrue(host.runUntil(() -> shown.getChildCount() == 2, 5000));
        // The delete icon removes that record from storage at once, checked without waiting, while
        // the shrinking row count is awaited.
        shown.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_login_record_delete).performClick();
        assertEquals(1, UserSession.getLoginRecords().size());
        assertEquals(AppHost.USER, UserSession.getLoginRecords().get(0).getLoginName());
        assertTrue(host.runUntil(() -> shown.getChildCount() == 1, 5000));
    }

    @Test
    public void registeringByEmailAndByPhoneLeadsBackToLoginWithTheNewName() throws Exception {
        openLogin();
        // One email with a plus sign and one phone number starting with +; each round starts and
        // ends on LoginActivity, so host.front() offers the register link again.
        for (String account : new String[]{"noor+lab@attic.example", "+4915550102030"}) {
            host.front().findViewById(R.id.tv_login_register).performClick();
            assertTrue(host.runUntil(() -> host.front() instanceof RegisterActivity, 5000));
            sendCodeAndSubmit((RegisterActivity) host.front(), account, "new pass");
        }
    }

    @Test
    public void aForgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
        openLogin().findViewById(R.id.tv_login_forget_password).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof FindPasswordActivity, 5000));
        assertEquals("Reset password", ((TextView) host.front().findViewById(R.id.btn_submit)).getText().toString());
        // The FindPasswordActivity casts to RegisterActivity, so it shares registration's fields
        // and code flow.
        LoginActivity login = sendCodeAndSubmit((RegisterActivity) host.front(), AppHost.USER, "new pass");
        // The returned login screen holds the account name; the new password and the agreement
        // still have to be set before submitting.
        login.passwordEdit.setText("new pass");
        login.agreementCheckBox.setChecked(true);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof MainActivity, 10000));
    }

    @Test
    public void agreementAndPrivacyPagesOpenFromLoginAndFromThePersonalTab() throws Exception {
        openLogin();
        // The same links are checked on the login screen and on the personal tab, and assertPage
        // goes back to the opener after each one.
        assertPage(R.id.tv_agreement, "/agreement?");
        assertPage(R.id.tv_privacy, "/privacy?");
        MainActivity main = (MainActivity) host.logIn();
        main.findViewById(R.id.navigation_personal).performClick();
        assertTrue(host.runUntil(() -> main.personalFragment.isVisible(), 5000));
        assertPage(R.id.tv_agreement, "/agreement?");
        assertPage(R.id.tv_privacy, "/privacy?");
    }

    @Test
    public void aWrongCodeOrOldPasswordIsRefusedWithTheServersMessageOnTheSameScreen() throws Exception {
        openLogin().findViewById(R.id.tv_login_register).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof RegisterActivity, 5000));
        RegisterActivity register = (RegisterActivity) host.front();
        register.accountEdit.setText("new@home.example");
        // A code that was never sent is refused with the server's text.
        register.codeEdit.setText("000000");
        register.passwordEdit.setText("new pass");
        assertEquals("The account exists or the code is wrong", tapForToast(register.findViewById(R.id.btn_submit)));
        // Checked right after the toast, so no move to another screen has happened by then.
        assertTrue(host.front() instanceof RegisterActivity);

        register.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 5000));
        MainActivity main = (MainActivity) host.logIn();
        main.findViewById(R.id.navigation_personal).performClick();
        assertTrue(host.runUntil(() -> main.personalFragment.isVisible(), 5000));
        main.findViewById(R.id.tv_password).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ModifyPasswordActivity, 5000));
        ModifyPasswordActivity modify = (ModifyPasswordActivity) host.front();
        modify.oldPasswordEdit.setText("not mine");
        modify.newPasswordEdit.setText("new pass");
        // An old password that does not match gets the server's "Wrong password", and
        // ModifyPasswordActivity stays in front.
        assertEquals("Wrong password", tapForToast(modify.findViewById(R.id.btn_submit)));
        assertTrue(host.front() instanceof ModifyPasswordActivity);
    }

    private LoginActivity openLogin() throws InterruptedException {
        // Without a stored session, a launch ends on LoginActivity.
        host.launch();
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 5000));
        return (LoginActivity) host.front();
    }

    /** Taps a link on the front screen, checks the page shown and goes back. */
    private void assertPage(int link, String path) throws InterruptedException {
        // The opener is kept so that going back must return to that very instance.
        Activity opener = host.front();
        opener.findViewById(link).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof AgreementActivity, 5000));
        WebView page = host.front().findViewById(R.id.web_view);
        // The page URL must start with host.cloud's URL plus the path, whose trailing ? means a
        // query follows; the URL is the failure message.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(host.cloud.url() + path));
        host.front().findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(host.runUntil(() -> host.front() == opener, 5000));
    }

    private LoginActivity sendCodeAndSubmit(RegisterActivity screen, String account, String password) throws InterruptedException {
        screen.accountEdit.setText(account);
        // Asks for a code, then waits until host.cloud holds one for this account and types that
        // in.
        screen.findViewById(R.id.btn_send_code).performClick();
        assertTrue(host.runUntil(() -> host.cloud.codeFor(account) != null, 10000));
        screen.codeEdit.setText(host.cloud.codeFor(account));
        screen.passwordEdit.setText(password);
        screen.findViewById(R.id.btn_submit).performClick();
        // Submitting returns to LoginActivity with the account already filled in.
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 10000));
        LoginActivity login = (LoginActivity) host.front();
        assertEquals(account, login.userEdit.getText().toString());
        return login;
    }

    private String submitForToast(LoginActivity login) throws InterruptedException {
        return tapForToast(login.findViewById(R.id.btn_submit));
    }

    /** Taps a button and waits for the toast it leads to. */
    private String tapForToast(View button) throws InterruptedException {
        // Counting toasts before the tap keeps an earlier toast from being taken for this one.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() > shown, 10000));
        return latestToast();
    }

    private static String latestToast() {
        View view = ShadowToast.getLatestToast().getView();
        // A toast whose view is a TextView gives that text; otherwise the text Robolectric
        // recorded for the toast is used.
        return view instanceof TextView ? ((TextView) view).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Reads the image code as a user does: the seven-segment digits the picture shows. */
    private static String readImageCode(Bitmap picture) {
        // Each entry is the segment bit pattern for the digit equal to its index; all ten differ,
        // so a cell matches at most one.
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        // One (dx, dy) sample point per segment s, offset from the cell's x and from y = 5.
        int[][] middles = {{6, 1}, {11, 6}, {11, 16}, {6, 21}, {1, 16}, {1, 6}, {6, 11}};
        StringBuilder code = new StringBuilder();
        // Cells start at x = 6 and repeat every 20 pixels while x + 12 stays inside; a
        // 120-pixel-wide picture gives cells at 6, 26, 46, 66, 86 and 106.
        for (int x = 6; x + 12 < picture.getWidth(); x += 20) {
            int bits = 0;
            for (int s = 0; s < 7; s++) {
                // getPixel gives ARGB and the low byte is blue; below 0x80 counts as dark and sets
                // bit s, so black 0xFF000000 sets it and white does not.
                bits |= (picture.getPixel(x + middles[s][0], 5 + middles[s][1]) & 0xFF) < 0x80 ? 1 << s : 0;
            }
            for (int d = 0; d < 10; d++) {
                // A pattern that matches no entry adds nothing, so an unreadable cell makes the
                // code shorter rather than adding a wrong digit.
                code.append(digits[d] == bits ? String.valueOf(d) : "");
            }
        }
        return code.toString();
    }
}
