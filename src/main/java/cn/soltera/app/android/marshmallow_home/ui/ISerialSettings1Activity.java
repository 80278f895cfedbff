/*
 * Shows one serial device's settings screen and builds serial command strings for scenes, single
 * lights, light groups and a custom screen. Place settings, the device and a device list arrive as
 * JSON intent extras; scenes are then requested, and device groups once scenes arrive. Replies
 * reach onMessageReceived and are matched against the seq numbers saved when each request was
 * sent. Light commands pass through a chain of dialogs: pick a target, pick an action, enter a
 * value, often enter a transition time, and finally see the CommandFactory string with an option
 * to copy it. Every built command carries this device's serial address.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import app.device.config.ColorTempActions;
import helper.CommandFactory;
import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.LevelActions;

import ui.dialog.ChoiceDialog;
import ui.dialog.DeviceChoiceDialog;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;
import ui.dialog.SceneChoiceDialog;

import util.KeyboardUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonParser;

/**
 * Keeps the loaded data in public fields that the dialog callbacks read later, so the fields must
 * be filled before the matching button works.
 */
public class ISerialSettings1Activity extends BaseActivity {

    /**
     * Decoded from the "placeSettings" extra; used for the title, the dialogs and forwarded
     * unchanged to the next screens.
     */
    public PlaceSettingsBean placeSettings;

    /**
     * The serial device being configured; its serial address goes into every command, whatever
     * light the user picks.
     */
    public DeviceBean device;

    /**
     * Holds only the devType 1 entries from the "devices" extra; these feed the single-light
     * selector and the custom screen.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    /**
     * Null means not loaded yet; showSceneSelector and startCustomSettingsActivity use null to
     * decide whether to re-request.
     */
    public List<SceneBean> scenes;
    /**
     * Same null-means-not-loaded rule as scenes, checked by the group selector and the custom
     * screen.
     */
    public List<DeviceGroupBean> deviceGroups;
    /**
     * Seq of the latest scene request; -1 means nothing was sent. A new request overwrites it, so
     * replies to older requests no longer match.
     */
    public int sceneRequestSeq = -1;
    public int deviceGroupRequestSeq = -1;

    @Override
    public void onTitleBarReady() {
        super.onTitleBarReady();
        // Must run before updateTitle, which reads both placeSettings and device.
        placeSettings = new JsonParser().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new JsonParser().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
        // A missing serial gets default values here, so every later getSerial().getAddress() call
        // has an object to read.
        if (device.getSerial() == null) {
            device.setSerial(new DeviceBean.Serial(9600, 8, 0, 1, 0, 1));
        }
        List<DeviceBean> allDevices = new JsonParser().fromJson(getIntent().getStringExtra("devices"), new TypeToken<List<DeviceBean>>() {
        }.getType());
        // A null list from the extra leaves devices empty instead of failing.
        for (int i = 0; allDevices != null && i < allDevices.size(); i++) {
            if (allDevices.get(i).getDevType() == 1) {
                devices.add(allDevices.get(i));
            }
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // The loop count of 5 matches the length of this id array; adding a button means changing
        // both.
        int[] ids = {R.id.tv_config, R.id.tv_scene, R.id.tv_light, R.id.tv_lights, R.id.tv_custom};
        for (int i = 0; i < 5; i++) {
            findViewById(ids[i]).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The config screen gets the device with any default serial filled in above, and this
        // screen closes.
        if (v.getId() == R.id.tv_config) {
            Intent intent = new Intent(this, ISerialSettings3Activity.class);
            intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
            intent.putExtra("device", new JsonParser().toJson(device));
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.tv_scene) {
            showSceneSelector();
        } else if (v.getId() == R.id.tv_light) {
            // Target 1 passes only the single-device list, with no groups.
            showDeviceSelector(1, devices, null);
        } else if (v.getId() == R.id.tv_lights) {
            // Target 2 passes only the group list; showDeviceSelector checks that it has loaded.
            showDeviceSelector(2, null, deviceGroups);
        } else if (v.getId() == R.id.tv_custom) {
            startCustomSettingsActivity();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings1);
        // Extras are parsed first so that updateTitle on the last line has placeSettings and
        // device; requestScenes starts the scene-then-groups loading chain.
        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();
        requestScenes();
        updateTitle();
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // The seq is matched against the pending request seqs, so only an error for a
        // request this screen made shows a message.
        if (seq == sceneRequestSeq) {
            showSceneError();
        } else if (seq == deviceGroupRequestSeq) {
            showDeviceGroupError();
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject response) throws JSONException {
        // Replies the base class rejects are passed over without reading seq.
        if (!super.onMessageReceived(flag, topic, response)) {
            return false;
        }
        int seq = response.getInt("seq");
        // A reply with no "ret" counts as failure (1), so only an explicit 0 is treated as
        // success.
        int ret = response.has("ret") ? response.getInt("ret") : 1;
        if (seq == sceneRequestSeq) {
            if (ret != 0) {
                showSceneError();
                return false;
            }
            JSONArray sceneArr = response.getJSONArray("data");
            scenes = new JsonParser().fromJson(sceneArr.toString(), new TypeToken<List<SceneBean>>() {
            }.getType());
            // A null parse result leaves scenes null, so the scene button will request again.
            if (scenes == null) {
                showSceneError();
                return false;
            }
            // Groups are requested only after scenes succeed and only if not already loaded, so
            // both loads run in sequence and not in parallel.
            if (deviceGroups == null) {
                requestDeviceGroups();
            }
        } else if (seq == deviceGroupRequestSeq) {
            // A failed group reply leaves deviceGroups unchanged; a non-zero ret on a reply
            // matching neither seq falls through and still returns true.
            if (ret != 0) {
                showDeviceGroupError();
            } else {
                handleDeviceGroupsSuccess(response.getJSONArray("data"));
            }
        }
        return true;
    }

    /**
     * The null check reads the field, not the parameter of the same name. For target 2 with no
     * groups loaded it shows a toast, re-requests and returns; the user must tap again. The dialog
     * is single-select and does not allow an empty choice.
     */
    public final void showDeviceSelector(int target, List<DeviceBean> devices, List<DeviceGroupBean> deviceGroups) {
        if (target == 2 && this.deviceGroups == null) {
            showLongToast(R.string.try_later);
            requestDeviceGroups();
            return;
        }
        new DeviceChoiceDialog(this, devices, null, null, deviceGroups, placeSettings)
                .setFilterType(1)
                .setFilterMode(target)
                .setSingleSelect(true)
                .setAllowEmpty(false)
                .setSelectListener(this::onDeviceSelected)
                .show();
    }

    private void onDeviceSelected(List<DeviceBean> deviceBeanList) {
        // Takes the first entry, relying on the dialog's single, non-empty selection.
        DeviceBean device = deviceBeanList.get(0);
        if (device.isGroupDevice()) {
            // Room and subgroup pass through a byte cast, so values above 127 wrap: a room of 200
            // becomes -56. Group targets send a null sn.
            showLightActionDialog(null, (short) (byte) device.getRoom(), (short) (byte) device.getSubgroup());
        } else {
            // A single light is addressed by sn, with -1 for both group and subgroup.
            showLightActionDialog(device.getSn(), (short) -1, (short) -1);
        }
    }

    public final void showLightActionDialog(String sn, short group, short subgroup) {
        // Each item's value is its index in this string array, so the array's order must match the
        // case numbers in onLightActionSelected.
        String[] cmdCfg = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);
        List<ChoiceItem> choiceItemList = new ArrayList<>();
        for (int i = 0; i < cmdCfg.length; i++) {
            choiceItemList.add(new ChoiceItem(i, cmdCfg[i], true, false));
        }
        ChoiceDialog choiceDialog = new ChoiceDialog(this);
        choiceDialog.setTitle(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(choiceItemList)
                .setOnChoiceSelected(selected -> onLightActionSelected(choiceDialog, sn, group, subgroup, selected)).show();
    }

    /**
     * Choices 0, 1, 5 and 11 build a command at once. The others open a value dialog: 2 level, 3/4
     * run speed, 6/7 stop speed, 8 kelvin, 9/10 kelvin increase, 12/13 kelvin decrease. Any value
     * above 13 does nothing after the dialog closes.
     */
    private void onLightActionSelected(ChoiceDialog dialog, String sn, short group, short subgroup, List<ChoiceItem> selected) {
        int choice = selected.get(0).getValue();
        dialog.dismiss();
        switch (choice) {
            case 0:
                // Uses the field device, the serial device, for the address; sn, group and
                // subgroup come from the light picked earlier.
                showCommandDialog(CommandFactory.buildSwitchCommand((short) device.getSerial().getAddress(), sn, group, subgroup, true));
                break;
            case 1:
                showCommandDialog(CommandFactory.buildSwitchCommand((short) device.getSerial().getAddress(), sn, group, subgroup, false));
                break;
            case 2:
                showLevelDialog(sn, group, subgroup);
                break;
            case 3:
                // The short 0 or 1 is the direction flag; showSpeedPercentDialog turns arg 0 into
                // true for buildLevelSpeedCommand.
                showSpeedPercentDialog(sn, group, subgroup, CMD_CW_RUN_SPEED, (short) 0);
                break;
            case 4:
                showSpeedPercentDialog(sn, group, subgroup, CMD_CW_RUN_SPEED, (short) 1);
                break;
            case 5:
                showCommandDialog(CommandFactory.buildLevelStopCommand((short) device.getSerial().getAddress(), sn, group, subgroup));
                break;
            case 6:
                // Stop-speed choices become CMD_CW_STOP_SPEED_UP or _DOWN in
                // showSpeedPercentDialog, then go on to the transition-time step.
                showSpeedPercentDialog(sn, group, subgroup, CMD_CW_STOP_SPEED, (short) 0);
                break;
            case 7:
                showSpeedPercentDialog(sn, group, subgroup, CMD_CW_STOP_SPEED, (short) 1);
                break;
            case 8:
                showKelvinDialog(sn, group, subgroup);
                break;
            case 9:
                // CMD_COLOR_TEMP_INC builds its command straight after the speed input, with arg 0
                // giving true.
                showSpeedKelvinDialog(sn, group, subgroup, CMD_COLOR_TEMP_INC, (short) 0);
                break;
            case 10:
                showSpeedKelvinDialog(sn, group, subgroup, CMD_COLOR_TEMP_INC, (short) 1);
                break;
            case 11:
                showCommandDialog(CommandFactory.buildKelvinStopCommand((short) device.getSerial().getAddress(), sn, group, subgroup));
                break;
            case 12:
                // CMD_COLOR_TEMP_DEC is mapped to the BRIGHT or DARK code from arg before the
                // transition-time step.
                showSpeedKelvinDialog(sn, group, subgroup, CMD_COLOR_TEMP_DEC, (short) 0);
                break;
            case 13:
                showSpeedKelvinDialog(sn, group, subgroup, CMD_COLOR_TEMP_DEC, (short) 1);
                break;
        }
    }

    /**
     * Needs both lists. When scenes are missing only scenes are re-requested on this tap, and
     * groups are checked on a later one. Unlike the config button, this screen stays open.
     */
    public final void startCustomSettingsActivity() {
        if (scenes == null) {
            showLongToast(R.string.try_later);
            requestScenes();
            return;
        }
        if (deviceGroups == null) {
            showLongToast(R.string.try_later);
            requestDeviceGroups();
            return;
        }
        Intent intent = new Intent(this, ISerialSettings2Activity.class);
        intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
        intent.putExtra("sn", device.getSn());
        intent.putExtra("devices", new JsonParser().toJson(devices));
        intent.putExtra("scenes", new JsonParser().toJson(scenes));
        intent.putExtra("deviceGroups", new JsonParser().toJson(deviceGroups));
        startActivity(intent);
    }

    public final void requestDeviceGroups() {
        // A return of -1 means the request was not sent; any other value is kept for matching the
        // reply.
        deviceGroupRequestSeq = DeviceControl.getDeviceGroups();
        if (deviceGroupRequestSeq == -1) {
            showDeviceGroupError();
        }
    }

    public final void showDeviceGroupError() {
        // ErrorMessages chooses the shown text from this resource id.
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_device_group));
    }

    public final void handleDeviceGroupsSuccess(JSONArray deviceGroupArr) {
        // Loading is hidden only on a group reply; a scene reply does not call it.
        hideLoading();
        new StringBuilder().append("getDeviceGroupsSuccess: deviceGroups=").append(deviceGroupArr.toString());
        // If parsing yields null, deviceGroups stays null and the group button and custom screen
        // keep re-requesting.
        deviceGroups = new JsonParser().fromJson(deviceGroupArr.toString(), new TypeToken<List<DeviceGroupBean>>() {
        }.getType());
    }

    public final void requestScenes() {
        // Same seq rule as requestDeviceGroups: -1 means not sent.
        sceneRequestSeq = DeviceControl.getScenes();
        if (sceneRequestSeq == -1) {
            showSceneError();
        }
    }

    public final void showSceneError() {
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_scene));
    }

    /**
     * Kelvin input is limited to four digits. After ColorTempActions.isValidKelvin accepts it, the
     * number becomes the arg of CMD_COLOR_TEMP_FADE, and the transition-time dialog builds the
     * command.
     */
    public final void showKelvinDialog(String sn, short group, short subgroup) {
        InputDialog inputDialog = new InputDialog(this);

        inputDialog
                .setTitle(getString(R.string.ILight_kelvin))
                .setHint(getString(R.string.kelvin_range))
                .setMaxLength(4).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setPositiveText(getString(R.string.next))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = inputDialog.getText();
                        if (!ColorTempActions.isValidKelvin(text)) {
                            showLongToast(getString(R.string.kelvin_range));
                            return;
                        }
                        // Four digits at most, so 9999 fits in a short; for example "2700" gives
                        // arg 2700.
                        short value = (short) Integer.parseInt(text);
                        inputDialog.dismiss();
                        KeyboardUtil.hideKeyboard(getWindow());
                        sendSerialCommand(ISerialSettings1Activity.this, sn, group, subgroup, CMD_COLOR_TEMP_FADE, value);
                    }

                    @Override
                    public void onCancel() {
                        inputDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Speed input for kelvin increase or decrease. Only emptiness is checked here; the four-digit
     * limit keeps the value within short range.
     */
    public final void showSpeedKelvinDialog(String sn, short group, short subgroup, int action, short arg) {
        InputDialog inputDialog = new InputDialog(this);

        inputDialog
                .setTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.ISerial_Settings1_speed_kelvin_range))
                .setMaxLength(4).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = inputDialog.getText();
                        if (TextUtils.isEmpty(text)) {
                            showLongToast(getString(R.string.ISerial_Settings1_speed_kelvin_range));
                            return;
                        }
                        short value = (short) Integer.parseInt(text);
                        inputDialog.dismiss();
                        KeyboardUtil.hideKeyboard(getWindow());
                        // Increase builds at once; decrease picks BRIGHT for arg 0 or DARK for arg
                        // 1 and waits for a transition time.
                        if (action == CMD_COLOR_TEMP_INC) {
                            showCommandResult(ISerialSettings1Activity.this, CommandFactory.buildKelvinSpeedCommand((short) ISerialSettings1Activity.this.device.getSerial().getAddress(), sn, group, subgroup, arg == 0, value));
                        } else if (action == CMD_COLOR_TEMP_DEC) {
                            if (arg == 0) {
                                sendSerialCommand(ISerialSettings1Activity.this, sn, group, subgroup, CMD_COLOR_TEMP_DEC_BRIGHT, value);
                            } else {
                                sendSerialCommand(ISerialSettings1Activity.this, sn, group, subgroup, CMD_COLOR_TEMP_DEC_DARK, value);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        inputDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Accepts a decimal percentage of up to six characters, checked by
     * LevelActions.isValidPercent.
     */
    public final void showLevelDialog(String sn, short group, short subgroup) {
        InputDialog inputDialog = new InputDialog(this);
        inputDialog.
                setTitle(getString(R.string.ILight_level))
                .setHint(getString(R.string.level_percent_range))
                .setMaxLength(6).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setPositiveText(getString(R.string.next))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = inputDialog.getText();
                        if (!LevelActions.isValidPercent(text)) {
                            showLongToast(getString(R.string.level_percent_range));
                            return;
                        }
                        // LevelActions.percentToLevel turns the parsed percent into the level sent
                        // as the CMD_LEVEL_FADE arg.
                        short value = (short) LevelActions.percentToLevel(Double.parseDouble(text));
                        inputDialog.dismiss();
                        KeyboardUtil.hideKeyboard(getWindow());
                        sendSerialCommand(ISerialSettings1Activity.this, sn, group, subgroup, CMD_LEVEL_FADE, value);
                    }

                    @Override
                    public void onCancel() {
                        inputDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shares the percent check and hint with the level dialog but converts through
     * LevelActions.parseLevel. Run speed builds its command here; stop speed needs a transition
     * time next.
     */
    public final void showSpeedPercentDialog(String sn, short group, short subgroup, int action, short arg) {
        InputDialog inputDialog = new InputDialog(this);
        inputDialog.
                setTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.level_percent_range))
                .setMaxLength(5).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = inputDialog.getText();
                        if (!LevelActions.isValidPercent(text)) {
                            showLongToast(getString(R.string.level_percent_range));
                            return;
                        }
                        short value = (short) LevelActions.parseLevel(text);
                        inputDialog.dismiss();
                        KeyboardUtil.hideKeyboard(getWindow());

                        if (action == CMD_CW_RUN_SPEED) {
                            // arg 0 is passed as true, arg 1 as false.
                            showCommandResult(ISerialSettings1Activity.this, CommandFactory.buildLevelSpeedCommand((short) ISerialSettings1Activity.this.device.getSerial().getAddress(), sn, group, subgroup, arg == 0, value));
                        } else if (action == CMD_CW_STOP_SPEED) {
                            if (arg == 0) {
                                // arg 0 picks the UP code and arg 1 the DOWN code, and value
                                // becomes the arg of the transition-time step.
                                sendSerialCommand(ISerialSettings1Activity.this, sn, group, subgroup, CMD_CW_STOP_SPEED_UP, value);
                            } else {
                                sendSerialCommand(ISerialSettings1Activity.this, sn, group, subgroup, CMD_CW_STOP_SPEED_DOWN, value);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        inputDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Last step for fade and step commands: action picks the CommandFactory builder and arg
     * carries the value entered in the previous dialog. An action code matching no branch closes
     * the dialog without showing a command.
     */
    public final void showTransTimeDialog(String sn, short group, short subgroup, int action, short arg) {
        InputDialog inputDialog = new InputDialog(this);
        inputDialog.setTitle(getString(R.string.trans_time)).setHint(getString(R.string.ISerial_Settings1_trans_time_hint))
                .setMaxLength(5).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = inputDialog.getText();
                        if (!LevelActions.isValidTransTime(text)) {
                            showLongToast(getString(R.string.ISerial_Settings1_trans_time_range));
                            return;
                        }
                        // Integer division by 100 drops the remainder: "1550" gives 15 and "99"
                        // gives 0. Five digits at most keeps the result at or below 999.
                        short value = (short) (Integer.parseInt(text) / 100);
                        inputDialog.dismiss();
                        KeyboardUtil.hideKeyboard(getWindow());
                        if (action == CMD_LEVEL_FADE) {
                            showCommandResult(ISerialSettings1Activity.this, CommandFactory.buildLevelCommand((short) ISerialSettings1Activity.this.device.getSerial().getAddress(), sn, group, subgroup, arg, value));
                        } else if (action == CMD_CW_STOP_SPEED_UP || action == CMD_CW_STOP_SPEED_DOWN) {
                            // Direction comes from comparing action with CMD_CW_STOP_SPEED_UP:
                            // true for UP, false for DOWN.
                            showCommandResult(ISerialSettings1Activity.this, CommandFactory.buildLevelStepCommand((short) ISerialSettings1Activity.this.device.getSerial().getAddress(), sn, group, subgroup, action == CMD_CW_STOP_SPEED_UP, arg, value));
                        } else if (action == CMD_COLOR_TEMP_FADE) {
                            showCommandResult(ISerialSettings1Activity.this, CommandFactory.buildKelvinCommand((short) ISerialSettings1Activity.this.device.getSerial().getAddress(), sn, group, subgroup, arg, value));
                        } else if (action == CMD_COLOR_TEMP_DEC_BRIGHT || action == CMD_COLOR_TEMP_DEC_DARK) {
                            // Direction here is true for BRIGHT and false for DARK.
                            showCommandResult(ISerialSettings1Activity.this, CommandFactory.buildKelvinStepCommand((short) ISerialSettings1Activity.this.device.getSerial().getAddress(), sn, group, subgroup, action == CMD_COLOR_TEMP_DEC_BRIGHT, arg, value));
                        }
                    }

                    @Override
                    public void onCancel() {
                        inputDialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * The positive button only copies; it does not dismiss, so the dialog stays open after
     * copying.
     */
    public final void showCommandDialog(String cmd) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(getString(R.string.ISerial_Settings1_cmd_title))
                .setMessage(cmd)
                .setNegativeText(getString(R.string.close))
                .setPositiveText(getString(R.string.copy))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        copyCommand(ISerialSettings1Activity.this, cmd);
                    }

                    @Override
                    public void onCancel() {
                        messageDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Static relay used by the anonymous listener to reach the instance method.
     */
    public static void copyCommand(ISerialSettings1Activity activity, String cmd) {
        activity.copyToClipboard(cmd);
    }

    public final void copyToClipboard(String cmd) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip has an empty label and replaces whatever is on the clipboard.
        ClipData clip = ClipData.newPlainText("", cmd);
        clipboardManager.setPrimaryClip(clip);
        showLongToast(R.string.ISerial_Settings1_copy_success);
    }

    /**
     * When scenes are not loaded it shows a toast, re-requests and returns, so the user has to tap
     * again.
     */
    public final void showSceneSelector() {
        if (scenes == null) {
            showLongToast(R.string.try_later);
            requestScenes();
            return;
        }
        SceneChoiceDialog dialog = new SceneChoiceDialog(this, scenes, placeSettings);
        dialog.setSelectListener(sceneBean -> onSceneSelected(dialog, sceneBean)).show();
    }

    private void onSceneSelected(SceneChoiceDialog dialog, SceneBean sceneBean) {
        new StringBuilder().append("onPositive: scene=").append(sceneBean.getName());
        dialog.dismiss();
        // Scene commands need only the serial address and the scene id, with no light target.
        showCommandDialog(CommandFactory.buildSceneCommand((short) device.getSerial().getAddress(), sceneBean.getId()));
    }

    /**
     * Static relay that the dialog callbacks use to show a built command.
     */
    public static void showCommandResult(ISerialSettings1Activity activity, String cmd) {
        activity.showCommandDialog(cmd);
    }

    public final void updateTitle() {
        // The title combines the room that placeSettings finds for the device's room with the
        // device itself.
        setTitle(DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device));
    }

    /**
     * Builds nothing itself; it only opens the transition-time dialog, which builds and shows the
     * command.
     */
    public static void sendSerialCommand(ISerialSettings1Activity activity, String sn, short group, short subgroup, int action, short arg) {
        activity.showTransTimeDialog(sn, group, subgroup, action, arg);
    }

    // 灯光命令

    private static final int CMD_LEVEL_FADE = 5;
    /**
     * Action codes passed between the dialogs. RUN_SPEED builds at once; STOP_SPEED is replaced by
     * an UP or DOWN code before the transition-time step.
     */
    private static final int CMD_CW_RUN_SPEED = 6;
    private static final int CMD_CW_STOP_SPEED = 7;

    private static final int CMD_COLOR_TEMP_FADE = 9;
    /**
     * 0x0A is 10 and 0xB is 11. INC builds after the speed input; DEC is replaced by BRIGHT or
     * DARK.
     */
    private static final int CMD_COLOR_TEMP_INC = 0x0A;
    private static final int CMD_COLOR_TEMP_DEC = 0xB;

    // 控制命令
    private static final int CMD_CW_STOP_SPEED_UP = 0x0700;
    /**
     * UP is 0x0700 (1792) and DOWN is 0x0701 (1793). The high byte repeats CMD_CW_STOP_SPEED (7)
     * and the low byte gives the direction, so these never equal the small action codes above.
     */
    private static final int CMD_CW_STOP_SPEED_DOWN = CMD_CW_STOP_SPEED_UP | 0x01;

    /**
     * BRIGHT is 0x0B00 (2816) and DARK is 0x0B01 (2817): high byte CMD_COLOR_TEMP_DEC, low byte
     * the direction.
     */
    private static final int CMD_COLOR_TEMP_DEC_BRIGHT = 0x0B << 8;
    private static final int CMD_COLOR_TEMP_DEC_DARK = (0x0B << 8) | 0x01;
}
