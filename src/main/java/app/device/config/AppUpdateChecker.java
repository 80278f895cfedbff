/*
 * Checks for a newer app version and installs it in two requests. checkUpdate fetches the release
 * description as JSON (request code 1) and, if it names a release, shows a confirm dialog.
 * Confirming starts download, which fetches the package as bytes (request code 2) while a progress
 * dialog follows each chunk, then writes it to the cache directory and hands it to the installer.
 * Both requests extend Listener, which stops them if the activity is finishing and shows a generic
 * update error toast on failure.
 */
package app.device.config;

import android.app.Activity;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ui.dialog.DownloadProgressDialog2;
import ui.dialog.UpdateConfirmDialog;

/**
 * The app-update check: asks the update host for a newer version, offers it in
 * UpdateConfirmDialog, downloads it under DownloadProgressDialog2 and hands the file to the
 * installer.
 */
public final class AppUpdateChecker {
    private AppUpdateChecker() {
    }

    /** manual: the user asked, so "up to date" and failures are shown too. */
    public static void checkUpdate(Activity activity, boolean manual) {
        new HomeRequestTask(new Listener(activity) {
            @Override
            public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object response) {
                // A missing "data" object is taken to mean there is no newer release.
                JSONObject release = ((JSONObject) response).optJSONObject("data");
                if (release == null) {
                    if (manual) {
                        Toast.makeText(activity, R.string.app_update_latest, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                UpdateConfirmDialog dialog = new UpdateConfirmDialog(activity);
                // When the release is marked force, the negative button is hidden, so the dialog
                // offers no cancel.
                dialog.setVersion(release.optString("version"))
                        .setSize(release.optLong("size"))
                        .setMessage(release.optString("message"))
                        .setHideNegative(release.optBoolean("force"))
                        .setListener(new UpdateConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                dialog.dismiss();
                                download(activity, release.optString("url"), release.optLong("size"));
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }

            @Override
            public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
                // Automatic checks fail silently; only manual ones get the base toast.
                if (manual) {
                    super.onRequestFailure(type, e);
                }
                return true;
            }
        }).request(ApiUrls.appUpdateUrl(), 1);
    }

    private static void download(Activity activity, String url, long size) {
        // The total is at least 1, so a release reporting size 0 still gives the dialog a non-zero
        // total.
        DownloadProgressDialog2 progress = new DownloadProgressDialog2(activity).setTotal(Math.max(1, size)).setDownloaded(0);
        progress.show();
        new HomeRequestTask(new Listener(activity) {
            @Override
            public boolean onRequestProgress(HomeRequestTask.MessageType type, byte[] chunk, long bytes, long total, boolean completed) {
                // bytes is the running total received so far, not this chunk's length.
                progress.setDownloaded(bytes).show();
                return true;
            }

            @Override
            public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object response) {
                progress.dismiss();
                // Each download overwrites the same file in the cache directory.
                File apk = new File(activity.getCacheDir(), "update.apk");
                try (FileOutputStream out = new FileOutputStream(apk)) {
                    // The cast holds because getBytes with RESPONSE_BYTES delivers the whole body
                    // as a byte array.
                    out.write((byte[]) response);
                } catch (IOException e) {
                    // A write error takes the failure path, which dismisses the dialog and shows
                    // the update error toast.
                    return onRequestFailure(type, e);
                }
                AppUtils.installApp(apk);
                return true;
            }

            @Override
            public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
                progress.dismiss();
                return super.onRequestFailure(type, e);
            }
        }).getBytes(url, 2, HomeRequestTask.RESPONSE_BYTES);
    }

    /**
     * Default callbacks shared by both requests; the anonymous subclasses override only what they
     * need.
     */
    private static class Listener implements HomeRequestTask.MessageListener {
        final Activity activity;

        Listener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onRequestPrepare(HomeRequestTask.MessageType type) {
            // Returning false makes HomeRequestTask return before queuing, so nothing is sent for
            // an activity that is finishing.
            return !activity.isFinishing();
        }

        @Override
        public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object response) {
            return true;
        }

        @Override
        public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
            Toast.makeText(activity, ErrorMessages.getStringOrError(activity, R.string.err_app_update), Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override
        public boolean onRequestProgress(HomeRequestTask.MessageType type, byte[] chunk, long bytes, long total, boolean completed) {
            return true;
        }
    }
}
