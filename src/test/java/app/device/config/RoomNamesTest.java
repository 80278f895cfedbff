package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import standin.CloudApiStandIn;
import ui.dialog.UpdateConfirmDialog;

/** The app-update check: a newer release is offered, downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class RoomNamesTest {
    private CloudApiStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudApiStandIn();
        System.setProperty("home.firmware", cloud.url());
    }

    @After
    public void stopCloud() {
        cloud.close();
        System.clearProperty("home.firmware");
    }

    @Test
    public void newerReleaseIsOfferedAndDownloaded() throws Exception {
        byte[] apk = new byte[20000];
        cloud.publishApp("9.0", 900, "Faster", apk);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoomNames.checkUpdate(activity, true);
        Dialog offer = waitForDialog(UpdateConfirmDialog.class);
        assertEquals("Faster", ((TextView) offer.findViewById(R.id.message)).getText().toString());
        offer.findViewById(R.id.positive).performClick();
        File file = new File(activity.getCacheDir(), "update.apk");
        for (int i = 0; i < 250 && file.length() < apk.length; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(apk.length, Files.size(file.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private static Dialog waitForDialog(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 250 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(type.isInstance(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }
}
