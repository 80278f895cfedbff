/*
 * Lets the user set the room and light subgroup for one or more lighting devices passed in as JSON
 * extras, and locate those devices one at a time. For a single device it also shows power figures
 * and can open the advanced screen. Intent extras are parsed first, then views are found,
 * listeners bound and labels drawn, and a lone device has its current config fetched. Each request
 * keeps the sequence number returned by DeviceControl in its own field, and replies in
 * onMessageReceived or event codes in onMqttEventCode are routed by matching that number.
 * Submitting sends the devices one after another, each send starting only once the previous one
 * has resolved.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import ui.dialog.DownloadProgressDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RoomChoiceDialog;
import ui.dialog.SubgroupChoiceDialog;

import java.util.List;

import json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.FormatUtils;

/**
 * ILight设备设置界面
 */
public class ILightSettingsActivity extends BaseActivity {
    public TextView roomText;

    public TextView subgroupText;

    public Button submitButton;

    public Button advanceButton;

    public TextView powerActiveText;

    public TextView powerUnitText;

    public TextView powerSavingsText;

    public TextView powerWorkText;

    public TextView findText;

    /**
     * Sequence number of the settings request now awaiting a reply; -1 before any submit or when
     * the last send could not be started. It is overwritten for each device, which works because
     * only one settings request is outstanding at a time.
     */
    public int configSeq = -1;

    /**
     * Sequence number of the latest find request; a newer click replaces it, so replies to earlier
     * finds no longer match.
     */
    public int findSeq = -1;

    public List<DeviceBean> devices;

    public PlaceSettingsBean placeSettings;

    /**
     * Sequence number of the config fetch started by requestConfig; -1 when none was sent or the
     * send failed.
     */
    public int getConfigSeq = -1;

    /**
     * Device that the next find click targets; it wraps back to 0 after the last device.
     */
    public int findIndex = 0;

    /**
     * Next device to send during a submit; since it is advanced before sending, it also equals how
     * many devices have been sent so far.
     */
    public int deviceIndex = 0;

    /**
     * Replies counted for the current submit; reset together with deviceIndex in onSubmit.
     */
    public int successCount = 0;

    public int failCount = 0;

    /**
     * Created on first use by showProgress and reused for later submits.
     */
    public DownloadProgressDialog progressDialog;

    @Override
    public void onTitleBarReady() {
        super.onTitleBarReady();

        // Both extras are needed: initTitleBarViews and refreshViews call devices.get(0) and
        // placeSettings methods right after this, so devices must hold at least one entry.
        placeSettings = new JsonParser().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        String devicesJson = getIntent().getStringExtra("devices");
        // The anonymous TypeToken subclass captures the generic type List<DeviceBean>, which a
        // plain Class argument cannot express.
        devices = new JsonParser().fromJson(
                devicesJson,
                new TypeToken<List<DeviceBean>>() {
                }.getType()
        );
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        submitButton.setOnClickListener(this);
        subgroupText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        findText.setOnClickListener(this);
        advanceButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        // Set title
        setTitle(DeviceBean.buildTargetLabel(placeSettings.findRoom(devices.get(0).getRoom()), devices.get(0)));

        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
        subgroupText = findViewById(R.id.tv_subgroup);
        findText = findViewById(R.id.tv_find);
        advanceButton = setActionText(R.string.advance);
        // The advanced screen only edits devices.get(0), so the button is offered only for a
        // single device with a positive getCurrentPhyMax; applyDeviceConfig may show it again
        // later.
        if (devices.size() != 1 || devices.get(0).getCurrentPhyMax() <= 0) {
            advanceButton.setVisibility(View.GONE);
        }

        // Green detector
        if (devices.size() != 1 || devices.get(0).getWorkingTime() <= 0) {
            // The power section is shown only for a single device with positive working time,
            // matching refreshViews, which fills the power fields only when there is one device.
            findViewById(R.id.ll_green).setVisibility(View.GONE);
        }

        powerActiveText = findViewById(R.id.tv_power_active);
        powerUnitText = findViewById(R.id.tv_power_unit);
        powerSavingsText = findViewById(R.id.tv_power_savings);
        powerWorkText = findViewById(R.id.tv_power_work);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;

            case R.id.tv_subgroup:
                showSubgroupPicker();
                break;

            case R.id.btn_submit:
                onSubmit();
                break;

            case R.id.tv_find:
                onFindClick();
                break;

            case R.id.btn_title_bar_action:
                gotoAdvanced();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilight_settings);

        // Order matters: the extras must be parsed before the views read devices, and the views
        // must be found before listeners are bound and refreshViews writes to them.
        onTitleBarReady();

        initTitleBarViews();

        bindClickListeners();

        refreshViews();

        // Only a lone device has its stored config fetched; with several devices the screen works
        // from the values passed in.
        if (devices.size() == 1) {
            requestConfig();
        }
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // An event code for a pending request is treated as that request failing, and takes the
        // same path as a non-zero ret in onMessageReceived.
        if (seq == configSeq) {
            handleResult(false);
        } else if (seq == findSeq) {
            showFindResult(false);
        } else if (seq == getConfigSeq) {
            showRetryDialog();
        }
    }

    public final void gotoAdvanced() {
        // Passes the first device, including any room or subgroup picked here but not yet sent,
        // and the place settings as JSON, then finishes this screen.
        Intent intent = new Intent(this, ILightSettings2Activity.class);
        intent.putExtra("device", new JsonParser().toJson(devices.get(0)));
        intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    public final void showRoomPicker() {
        RoomChoiceDialog dialog = new RoomChoiceDialog(this, placeSettings.getRooms());
        // Preselects the first device's room; the choice is then written to every device in the
        // list.
        dialog.setSelected(placeSettings.findRoom(devices.get(0).getRoom()))
                .setSelectListener(room -> applyRoom(dialog, room))
                .show();
    }

    private void applyRoom(RoomChoiceDialog dialog, RoomBean room) {
        // Only the in-memory beans change here; nothing reaches the devices until onSubmit.
        for (DeviceBean currDevice : devices) {
            currDevice.setRoom(room.getId());
        }
        dialog.dismiss();
        refreshViews();
    }

    public final void showSubgroupPicker() {
        SubgroupChoiceDialog dialog = new SubgroupChoiceDialog(this, placeSettings.getLightsSubgroups());
        dialog.setSelectedSubgroup(placeSettings.getLightsSubgroup(devices.get(0).getSubgroup()))
                .setSelectListener(subgroup -> applySubgroup(dialog, subgroup))
                .show();
    }

    private void applySubgroup(SubgroupChoiceDialog dialog, SubgroupBean subgroup) {
        // As with rooms, every device gets the chosen subgroup, and the change stays local until
        // submit.
        for (DeviceBean currDevice : devices) {
            currDevice.setSubgroup(subgroup.getId());
        }
        dialog.dismiss();
        refreshViews();
    }

    public final void onSubmit() {
        DeviceBean currDevice = devices.get(0);
        // Only the first device is checked; because the pickers write the same room and subgroup
        // to all devices, it stands for the rest once a choice has been made.
        if (currDevice.getRoom() <= 0) {
            showLongToast(R.string.ILight_settings_room_err);
            return;
        }
        if (currDevice.getSubgroup() <= 0) {
            showLongToast(R.string.ILight_settings_subgroup_err);
            return;
        }

        failCount = 0; deviceIndex = 0; successCount = 0;

        showProgress(devices.size(), failCount, successCount, deviceIndex);

        // Starts the chain: each reply lands in handleResult, which calls queryNextDevice again,
        // so the devices are configured strictly one at a time.
        queryNextDevice();
    }

    /**
     * With three devices, onSubmit shows 0 of 3, device 0 is sent and deviceIndex becomes 1. A ret
     * of 0 then gives success 1 and progress 1, and device 1 is sent. After the third reply the
     * progress shows 3 and queryNextDevice returns without sending.
     */
    public final void handleResult(boolean success) {
        if (success){
            successCount++;
            // The title is rebuilt because the first device's room may have just changed.
            setTitle(DeviceBean.buildTargetLabel(placeSettings.findRoom(devices.get(0).getRoom()), devices.get(0)));
        } else {
            failCount++;
        }

        showProgress(devices.size(), failCount, successCount, deviceIndex);

        queryNextDevice();
    }

    public final void queryNextDevice() {
        // Stops once every device has been sent; the progress dialog keeps showing the final
        // counts.
        if (deviceIndex >= devices.size()) {
            return;
        }
        DeviceBean currDevice = devices.get(deviceIndex);
        // Advanced before sending, so a send failure that re-enters through handleResult moves on
        // to the next device instead of retrying this one.
        deviceIndex++;
        configSeq = DeviceControl.sendSettings(
                currDevice.getSn(),
                currDevice.getRoom(),
                currDevice.getSubgroup()
        );
        // -1 means the request could not be sent; it counts as a failure at once and the loop
        // continues with the next device.
        if (configSeq == -1) {
            handleResult(false);
        }
    }

    public final void onFindClick() {
        // Each click targets the next device in turn. With three devices and findIndex 2, device 2
        // is asked, findIndex wraps to 0 and the label then reads [1/3].
        findSeq = DeviceControl.startFind(
                devices.get(findIndex).getSn(), devices.get(findIndex).getRoom(), devices.get(findIndex).getSubgroup()
        );
        // A send that fails shows the error immediately; no reply will arrive for it.
        if (findSeq == -1) {
            showFindResult(false);
        }

        if (++findIndex >= devices.size()) findIndex = 0;

        refreshViews();
    }

    public final void showFindResult(boolean success) {
        if (success) {
            showLongToast(R.string.ILight_settings_find_message);
        } else {
            showLongToast(
                    ErrorMessages.getStringOrError(this, R.string.err_ctrl_device)
            );
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        int seq = json.getInt("seq");
        // A reply without ret defaults to 1, so it counts as a failure rather than a success.
        int ret = json.has("ret")
                ? json.getInt("ret")
                : 1;
        if (seq == getConfigSeq) {
            if (ret != 0) {
                // Warn user
                showRetryDialog();
            } else {
                applyDeviceConfig(json.getJSONObject("data"));
            }
        } else if (seq == configSeq) {
            handleResult(ret == 0);
        } else if (seq == findSeq) {
            showFindResult(ret == 0);
        }

        return true;
    }

    public final void requestConfig() {
        // The loading indicator stays up until a reply, an event code or a send failure; each of
        // those ends in showRetryDialog or applyDeviceConfig, both of which hide it.
        showLoading();
        getConfigSeq = DeviceControl.sendGetConfig(
                devices.get(0).getSn()
        );
        if (getConfigSeq == -1) {
            showRetryDialog();
        }
    }

    public final void showRetryDialog() {
        // Hide loading indicator
        hideLoading();

        // Warn user
        MessageDialog dialog = new MessageDialog(this);
        // The dialog cannot be cancelled, so the user must choose. Retry runs requestConfig again
        // with a new sequence number; the other choice leaves the screen on the values from the
        // intent.
        dialog.setMessage(getString(R.string.err_get_config_message))
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(getString(R.string.retry))
                .setCancelable(false)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        requestConfig();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void applyDeviceConfig(JSONObject data) {
        // Hide loading indicator
        hideLoading();

        // Update device
        DeviceBean currDevice = new JsonParser().fromJson(data.toString(), DeviceBean.class);
        DeviceBean targetDevice = devices.get(0);
        // Only the listed configuration fields are copied onto the first device, so power and
        // working-time values from the intent are kept. A null parse hides the loading indicator
        // but leaves the views unchanged.
        if (currDevice != null) {
            targetDevice.setRoom(currDevice.getRoom());
            targetDevice.setSubgroup(currDevice.getSubgroup());
            targetDevice.setCurrentMax(currDevice.getCurrentMax());
            targetDevice.setLightModel(currDevice.getLightModel());
            targetDevice.setPwmChannels(currDevice.getPwmChannels());
            targetDevice.setPwmFreqMin(currDevice.getPwmFreqMin());
            targetDevice.setPwmFreqMax(currDevice.getPwmFreqMax());
            targetDevice.setPwrUpMode(currDevice.getPwrUpMode());
            targetDevice.setPwrUpScene(currDevice.getPwrUpScene());
            targetDevice.setPwrUpLevel(currDevice.getPwrUpLevel());
            targetDevice.setPwrUpRgb(currDevice.getPwrUpRgb());
            targetDevice.setPwrUpKelvin(currDevice.getPwrUpKelvin());
            targetDevice.setOnTransTime(currDevice.getOnTransTime());
            targetDevice.setOffTransTime(currDevice.getOffTransTime());
            targetDevice.setLevelMin(currDevice.getLevelMin());
            targetDevice.setLevelMax(currDevice.getLevelMax());
            targetDevice.setKelvinMin(currDevice.getKelvinMin());
            targetDevice.setKelvinMax(currDevice.getKelvinMax());
            // This only ever shows the button; a zero getCurrentMax does not hide it here.
            if (targetDevice.getCurrentMax() > 0) {
                advanceButton.setVisibility(View.VISIBLE);
            }

            refreshViews();
        }
    }

    /** Update views according to devices. */
    public final void refreshViews() {
        // Room
        DeviceBean currDevice = devices.get(0);
        // Room and subgroup are read from the first device; 0 or below means none is chosen and
        // clears the label.
        if (currDevice.getRoom() <= 0) {
            roomText.setText("");
        } else {
            roomText.setText(getString(R.string.ILight_settings_room, placeSettings.getRoomName(currDevice.getRoom())));
        }
        if (currDevice.getSubgroup() <= 0) {
            subgroupText.setText("");
        } else {
            subgroupText.setText(getString(R.string.ILight_settings_subgroup, placeSettings.getLightsSubgroupName(currDevice.getSubgroup())));
        }

        // With several devices the find label carries the 1-based position of the device the next
        // click will target.
        if (devices.size() > 1) {
            String text = "[" + (findIndex + 1) + "/" + devices.size() + "] " + getString(R.string.ILight_settings_find);
            findText.setText(text);
        } else {
            findText.setText(R.string.ILight_settings_find);

            // Power Active
            if (currDevice.getPower() >= 1.0) {
                powerActiveText.setText(FormatUtils.formatDecimal(currDevice.getPower(), 3));
                powerUnitText.setText("kW");
            } else {
                powerActiveText.setText(FormatUtils.formatDecimal(currDevice.getPower() * 1000.0, 3));
                powerUnitText.setText("W");
            }
            powerSavingsText.setText(FormatUtils.formatDecimal(currDevice.getPowerSavings(), 6));
            powerWorkText.setText(FormatUtils.formatHours(currDevice.getWorkingTime()));
        }
    }

    /** Shows how far sending the settings to the devices has got. */
    public final void showProgress(int max, int failed, int success, int progress) {
        // Created lazily, so repeated submits update one dialog instead of stacking new ones.
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(this);
        }

        progressDialog
                .setData(max, failed, success, progress)
                .show();
    }

    /**
     * Static entry point that only forwards to requestConfig on the given activity.
     */
    public static void retryRequestConfig(ILightSettingsActivity activity) {
        activity.requestConfig();
    }
}
