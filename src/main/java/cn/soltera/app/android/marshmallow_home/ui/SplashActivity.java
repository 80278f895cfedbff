/*
 * Splash screen that, each time it becomes visible, checks four network and Wi-Fi permissions,
 * requests any missing ones through EasyPermissions, and moves on once all are held. Grants are
 * collected in grantedMap across permission callbacks, and a denial shows a dialog that can open
 * the app's system settings page. The next screen depends on whether UserSession returns a
 * session, and the splash finishes itself after starting it.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.soltera.app.android.marshmallow_home.bean.LoginSession;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import app.device.config.UserSession;

import ui.dialog.MessageDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import util.ArrayUtils;

import java.util.HashMap;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to EasyPermissions and handed back in both callbacks.
     */
    private static final int RC_PERMISSION = 1044;

    public MessageDialog dialog = null;

    public final String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };

    /**
     * Created in checkPermissions with every permission set to false, so onPermissionsGranted
     * needs checkPermissions to have run first; the map is kept across onStart calls, so an entry
     * once set to true stays true.
     */
    public HashMap<String, Boolean> grantedMap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions sorts the results into granted and denied lists and calls
        // onPermissionsGranted and onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again after returning from the settings page, so permissions granted there
        // are picked up by this check.
        checkPermissions();
    }

    public final void checkPermissions() {

        if (dialog == null) {
            dialog = new MessageDialog(this);
        }

        if (grantedMap == null) {

            grantedMap = new HashMap<>();
            for (String permission : permissions) {
                grantedMap.put(permission, false);
            }
        }

        // True only when every permission in the array is already held.
        if (EasyPermissions.hasPermissions(this, permissions)) {

            new StringBuilder().append("has permissions:").append(ArrayUtils.join(permissions));

            gotoNextScreen();

        } else {

            new StringBuilder().append("not permissions:").append(ArrayUtils.join(permissions));

            // The rationale text perm_first_req is shown before the system prompt when one is
            // needed.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_PERMISSION, permissions)
                    .setRationale(R.string.perm_first_req)
                    .setTheme(R.style.EasyPermissions)
                    .build()
            );
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        // perms holds only what was granted in this round, which may be a subset of the array.
        for (String perm : perms) {
            grantedMap.put(perm, true);
        }

        // Continue only once every requested permission has been granted
        boolean all = true;
        // If, for example, only INTERNET and ACCESS_WIFI_STATE were granted,
        // CHANGE_WIFI_MULTICAST_STATE is still false, so all stays false and the splash stays
        // open.
        for (String s : permissions) {
            if (!grantedMap.get(s)) {
                all = false;
                break;
            }
        }

        if (all) {
            new StringBuilder().append("onPermissionsGranted: All = ").append(ArrayUtils.join(perms.toArray()));

            gotoNextScreen();
        } else {
            new StringBuilder().append("onPermissionsGranted: Some =").append(ArrayUtils.join(perms.toArray()));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        new StringBuilder().append("onPermissionsDenied:").append(ArrayUtils.join(perms.toArray()));

        // Confirming opens the app's details settings page so the user can grant permissions by
        // hand; cancelling only closes the dialog.
        dialog.setMessage(getString(R.string.perm_first_failed_message))
                .setTitle(getString(R.string.perm_first_failed_title))
                .setCancelable(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        AppUtils.launchAppDetailsSettings();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    public final void gotoNextScreen() {

        Intent intent = null;

        LoginSession session = UserSession.getSession();
        // A non-null session leads to MainActivity, and a null one leads to LoginActivity.
        if (session != null) {

            new StringBuilder().append("session: nickName=").append(session.getUserInfo().getNickName())
                    .append(", mqttId=").append(session.getMqttId());

            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

}
