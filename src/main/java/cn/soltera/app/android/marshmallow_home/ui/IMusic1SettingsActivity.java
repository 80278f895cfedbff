/*
 * Lets the user pick the room for a single music device and send it. It either edits an existing
 * device passed as JSON or finishes adding one known only by its serial number. Extras are read
 * first, then views are found, listeners bound and the title drawn. Submitting stores the
 * request's sequence number in saveSeq, and the reply in onMessageReceived or an event code in
 * onMqttEventCode resolves it through onSaveResult.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.sufn.android.marshmallow_home.R;

import ui.dialog.RoomChoiceDialog;

import json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;

/**
 * Activity to configure an IMusic1 device.
 */
public class IMusic1SettingsActivity extends BaseActivity {

    /** Settings of the place */
    public PlaceSettingsBean placeSettings;

    /** Device Room Changing */
    public TextView roomText;

    /** Submit button  */
    public Button submitButton;

    /** Id of selected room of the device. */
    public int roomId = 0;

    /** Target device */
    public DeviceBean device;

    /** Is modify mode? */
    public boolean isModify;

    /**
     * Sequence number of the pending room request; -1 before any submit or when the send could not
     * be started.
     */
    public int saveSeq = -1;

    /** Serial number of the device. */
    public String serialNumber;

    @Override
    public void onTitleBarReady() {
        super.onTitleBarReady();

        isModify = getIntent().getBooleanExtra("isModify", false);
        placeSettings = new JsonParser().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new JsonParser().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
        serialNumber = getIntent().getStringExtra("sn");

        // A device extra takes priority over the sn extra for both room and serial number. Without
        // one the first room of the place is preselected, and roomId stays 0 if the place has no
        // rooms.
        if (device != null) {
            roomId = device.getRoom();
            serialNumber = device.getSn();
        } else if (placeSettings.getRooms().size() > 0) {
            roomId = placeSettings.getRooms().get(0).getId();
        }
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        submitButton.setOnClickListener(this);
        roomText.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;

            case R.id.btn_submit:
                submit();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imusic1_settings);

        // Extras must be parsed before refreshTitle reads device and placeSettings, and the views
        // must be found before listeners are bound.
        onTitleBarReady();

        initTitleBarViews();

        bindClickListeners();

        refreshTitle();
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);

        // An event code for the pending save counts as a failed save.
        if (seq == saveSeq) {
            onSaveResult(false);
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        int seq = json.getInt("seq");
        // A reply without ret defaults to 1, so it is reported as a failed save.
        int ret = json.has("ret")
                ? json.getInt("ret")
                : 1;

        if (seq == saveSeq) {
            onSaveResult(ret == 0);
        }

        return true;
    }

    public final void showRoomPicker() {
        RoomChoiceDialog dialog = new RoomChoiceDialog(this, placeSettings.getRooms());
        dialog.setSelected(placeSettings.findRoom(roomId))
                .setSelectListener(room -> applyRoom(dialog, room))
                .show();
    }

    private void applyRoom(RoomChoiceDialog dialog, RoomBean room) {
        // Only roomId changes here; the device bean takes the new room after a successful save.
        roomId = room.getId();
        dialog.dismiss();
        refreshTitle();
    }

    public final void submit() {
        // Begin loading
        showLoading();

        // submit
        saveSeq = DeviceControl.setRoom(serialNumber, roomId);
        // -1 means nothing was sent, so the failure is reported at once and the loading indicator
        // is hidden.
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();

        if (success){
            // In modify mode the screen stays open and the device bean takes the new room so the
            // title follows; when adding, a successful save returns to the main screen.
            if (isModify) {
                showShortToast(R.string.save_success);
                device.setRoom(roomId);
                refreshTitle();
            } else {
                showLongToast(R.string.save_success);
                navigateToMain(this);
            }
        } else {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_save));
        }
    }

    /** Updates the title and the room text. */
    public final void refreshTitle() {
        if (device == null) {
            setTitle(getString(R.string.IMusic1_settings_title));
        } else {
            setTitle(DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device));
        }

        // The room label is built by replacing the literal %s in the string resource with the room
        // name, rather than through getString format arguments.
        roomText.setText(getString(R.string.IMusic1_settings_room).replace("%s", placeSettings.getRoomName(roomId)));
    }

}
