/*
 * Lists, creates, shares and deletes backup files of the current place through HomeRequestTask
 * calls to the home server. Creating takes two channels. askFileName keeps the name,
 * requestPlaceSettings asks the gateway for the settings, and the reply matched by settingsSeq is
 * posted as the file's content. Every server reply comes back to onRequestSuccess, which tells the
 * requests apart by request code. Upload and delete both end in a list reload.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.BaseRecyclerAdapter;
import app.device.config.ApiUrls;
import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.HomeRequestTask;
import app.device.config.PlaceStore;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import ui.dialog.ChoiceDialog;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;

/**
 * The current place's backup files: a new one holds the place settings its gateway gives; a tap
 * shares (to the system's share sheet) or deletes one.
 */
public class BackupActivity extends BaseActivity {
    /** The file type of a place-settings backup. */
    public static final int FILE_TYPE_SETTINGS = 1;
    /**
     * Passed with each request and read back in onRequestSuccess through type.getRequestCode() to
     * choose the branch.
     */
    private static final int REQ_LIST = 1, REQ_UPLOAD = 2, REQ_DELETE = 3, REQ_SHARE = 4;

    /**
     * The adapter is built on this same list, so refilling it and calling notifyDataSetChanged
     * updates the rows.
     */
    public final List<JSONObject> files = new ArrayList<>();
    public FileAdapter adapter;
    public PlaceInfoBean place;
    /**
     * Holds the name from the confirmed dialog until the settings reply arrives and the upload is
     * posted.
     */
    public String fileName;
    /**
     * Seq of the pending settings request, or -1 when none is pending. It is reset on the reply
     * and on a failure event, so a late duplicate is not uploaded twice.
     */
    public int settingsSeq = -1;

    public class FileAdapter extends BaseRecyclerAdapter<JSONObject, BaseViewHolder> {
        public FileAdapter(List<JSONObject> data) {
            super(R.layout.item_mgmt, data);
        }

        @Override
        public void convert(BaseViewHolder helper, JSONObject item) {
            helper.setText(R.id.tv_name, item.optString("fileName"));
            // createTime is read as milliseconds since the epoch. A file without it shows the
            // epoch instant.
            helper.setText(R.id.tv_desc, DateFormat.format("yyyy-MM-dd HH:mm", item.optLong("createTime")));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.mgmt_backup);
        place = PlaceStore.getCurrentPlace();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter(files);
        recyclerView.setAdapter(adapter);
        // The adapter's data is files, so the position indexes it directly.
        adapter.setOnItemClickListener((a, view, position) -> showFileMenu(files.get(position)));
        findViewById(R.id.btn_add).setOnClickListener(v -> askFileName());
        loadFiles();
    }

    public final void loadFiles() {
        showLoading();
        // Only the first page is requested, with up to 100 settings files.
        new HomeRequestTask(this).request(ApiUrls.deviceFilePageUrl(place.getId(), FILE_TYPE_SETTINGS, 1, 100), REQ_LIST);
    }

    public final void askFileName() {
        InputDialog dialog = new InputDialog(this);
        // The suggested name is the place name followed by the current time in yyyy-MM-dd HH:mm
        // form, at most 64 characters.
        dialog.setTitle(getString(R.string.backup_name))
                .setText(place.getName() + " " + DateFormat.format("yyyy-MM-dd HH:mm", System.currentTimeMillis()))
                .setMaxLength(64)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        // A name that is blank after trimming keeps the dialog open and sends
                        // nothing.
                        if (dialog.getText().trim().isEmpty())
                            return;
                        dialog.dismiss();
                        fileName = dialog.getText().trim();
                        // the place settings come from the gateway, then go up as the file's content
                        showLoading();
                        settingsSeq = DeviceControl.requestPlaceSettings();
                        if (settingsSeq == -1) {
                            // A failed send goes through the failure path. Since settingsSeq is
                            // also -1, onMqttEventCode(-1) matches, hides the loading and shows
                            // the timeout message.
                            onMqttEventCode(-1);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void showFileMenu(JSONObject file) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, getString(R.string.backup_share), false));
        items.add(new ChoiceItem(2, getString(R.string.del), false));
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(file.optString("fileName")).setItems(items).setOnChoiceSelected(selected -> {
            dialog.dismiss();
            // Value 1 is share. Any other value, which here can only be 2, leads to the delete
            // confirmation.
            if (selected.get(0).getValue() == 1) {
                showLoading();
                // The server returns the file's name and content, which the REQ_SHARE branch hands
                // to the share sheet.
                new HomeRequestTask(this).request(ApiUrls.shareDeviceFileUrl(place.getId(), file.optLong("id")), REQ_SHARE);
            } else {
                confirmDelete(file);
            }
        }).show();
    }

    public final void confirmDelete(JSONObject file) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.backup_del_message, file.optString("fileName")))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        showLoading();
                        new HomeRequestTask(BackupActivity.this).request(ApiUrls.deleteDeviceFileUrl(file.optLong("id")), REQ_DELETE);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public boolean onMessageReceived(int flag, String topics, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topics, json))
            return false;
        if (json.optInt("seq") == settingsSeq) {
            settingsSeq = -1;
            // A missing "ret" defaults to 1, so a reply without it or without a "data" object
            // counts as a failure.
            if (json.optInt("ret", 1) != 0 || json.optJSONObject("data") == null) {
                hideLoading();
                showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_device));
                return true;
            }
            Map<String, String> params = new HashMap<>();
            params.put("envKey", place.getId());
            params.put("fileType", String.valueOf(FILE_TYPE_SETTINGS));
            params.put("fileName", fileName);
            // The file's content is the JSON text of the gateway's "data" object. The loading
            // indicator stays until the upload reply arrives.
            params.put("content", json.getJSONObject("data").toString());
            new HomeRequestTask(this).post(ApiUrls.uploadDeviceFileUrl(), params, REQ_UPLOAD);
        }
        return true;
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // Only a failure event for the pending settings request is handled. Failures of other seqs
        // are left to the base class.
        if (seq == settingsSeq) {
            settingsSeq = -1;
            hideLoading();
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_timeout));
        }
    }

    @Override
    public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object data) {
        if (!super.onRequestSuccess(type, data))
            return false;
        // Loading is hidden for every reply, including a failed code.
        hideLoading();
        JSONObject json = (JSONObject) data;
        // Any code other than 200 shows the server's "msg" and skips all branches.
        if (json.optInt("code") != 200) {
            showLongToast(json.optString("msg"));
        } else if (type.getRequestCode() == REQ_LIST) {
            JSONObject page = json.optJSONObject("data");
            JSONArray list = page == null ? null : page.optJSONArray("list");
            files.clear();
            // A missing "data" or "list" leaves files empty, and the empty list is still shown.
            for (int i = 0; list != null && i < list.length(); i++) {
                files.add(list.optJSONObject(i));
            }
            adapter.notifyDataSetChanged();
        } else if (type.getRequestCode() == REQ_SHARE) {
            // The content goes out as plain text, with the file name as the subject, through a
            // chooser titled with the share label.
            JSONObject file = json.optJSONObject("data");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, file.optString("fileName"));
            send.putExtra(Intent.EXTRA_TEXT, file.optString("content"));
            startActivity(Intent.createChooser(send, getString(R.string.backup_share)));
        } else {
            // REQ_UPLOAD and REQ_DELETE both land here. The reload shows the loading again until
            // the list arrives.
            loadFiles();
        }
        return true;
    }

    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
        // Any failed request hides the loading and shows the network error, whichever request it
        // was.
        hideLoading();
        showLongToast(R.string.err_network);
        return super.onRequestFailure(type, e);
    }
}
