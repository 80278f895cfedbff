/*
 * Shows one device's role, room and network settings, and lets the user change the room, pick a
 * network mode, choose or type an SSID and password, or clear the Wi-Fi settings. onCreate parses
 * the place settings and the device from intent JSON, finds and binds the views, draws them and
 * sends a device query. Each outgoing request stores the sequence number DeviceControl returns in
 * its own field, with -1 meaning the send failed. onMessageReceived and onMqttEventCode route
 * replies and error codes by comparing their seq against those fields. A successful device reply
 * replaces the device and redraws, and the Wi-Fi set and unset flows end in a countdown dialog
 * that queries the device again.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.JsonUtils;
import app.device.config.WifiUtils;

import ui.dialog.ChoiceDialog;
import ui.dialog.DelayButtonDialog;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RoomChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IG1Activity extends BaseActivity
{

    public TextView modeView;
    public TextView roomView;
    public TextView statusView;
    public TextView networkView;
    public TextView ssidView;
    public TextView passwordView;
    public TextView tipsView;

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Sequence numbers of the latest request of each kind, with -1 meaning none was sent or the
     * send failed. Incoming replies and error codes are matched against these to pick their
     * handler.
     */
    public int deviceSeq = -1;
    public int wifiScanSeq = -1;
    public int wifiConfigSeq = -1;
    public int unsetSeq = -1;
    public int roomSeq = -1;

    /**
     * SSIDs from the last successful scan. It stays null until a scan reply arrives, and until
     * then the choice dialog lists only the manual entry.
     */
    public List<String> ssidList = null;
    /**
     * The room the user last chose. It is set before the request is sent and is looked up again
     * from the device when setting it fails.
     */
    public RoomBean room;
    /**
     * The SSID to preselect in the choice dialog. It starts as the phone's current SSID and is
     * overwritten when the user picks a scanned network.
     */
    public String ssid;
    /**
     * Kept so a scan reply can tell whether the list is on screen and rebuild it, and so a new
     * dialog replaces any one still showing.
     */
    public ChoiceDialog wifiDialog;
    /**
     * Kept so checkWifiResult can close the countdown dialog once fresh device data arrives.
     */
    public DelayButtonDialog resultDialog;

    /**
     * Offers mode 1 always and mode 2 only to a place manager, marking whichever matches the
     * device's current type. Only the first selected item is read and passed to handleNetworkMode.
     */
    public final void showNetworkModeDialog()
    {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.IG1_network_mode_1), 1, device
                .getNetworkType() == 1));

        if (device.isPlaceManager()) {
            items.add(new ChoiceItem("", getString(R.string.IG1_network_mode_2), 2,
                    device.getNetworkType() == 2));
        }

        String title = getString(R.string.IG1_network_mode);
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(title).setItems(items).setOnChoiceSelected(
                new ChoiceDialog.ChoiceSelectListener()
                {
                    @Override
                    public void onSelect(List<ChoiceItem> selectedItems)
                    {
                        ChoiceItem item = selectedItems.get(0);
                        int mode = item.getValue();
                        handleNetworkMode(mode);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Lists the place's rooms with the current choice preselected. Picking one closes the dialog
     * before applyRoom sends the request.
     */
    public final void showRoomDialog()
    {
        final RoomChoiceDialog roomDialog = new RoomChoiceDialog(this, placeSettings.getRooms());
        roomDialog.setSelected(room);
        roomDialog.setSelectListener(new RoomChoiceDialog.SelectListener()
        {
            @Override
            public void onSelect(RoomBean result)
            {
                // the text is built but not output anywhere
                new StringBuilder().append("onPositive: room=").append(JsonUtils.toJson(result));
                roomDialog.dismiss();
                applyRoom(result);
            }
        }).show();
    }

    /**
     * Puts a manual-entry item valued -1 first, then each non-empty scanned SSID valued by its
     * index in ssidList, and marks the one equal to ssid. For example, ssidList ["Home", "",
     * "Lab"] with ssid "Lab" gives manual(-1), Home(0), Lab(2, selected).
     */
    public final void showSsidChoiceDialog()
    {
        final List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.IG1_wifi_manual), -1, false));
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String text = ssidList.get(i);
            if (!TextUtils.isEmpty(text)) {
                items.add(new ChoiceItem("", text, i, text.equals(ssid)));
            }
        }
        // the text is built but not output anywhere
        new StringBuilder().append("choiceSsid: itemCount=").append(items.size());
        String title = getString(R.string.wifi_ssid);
        // Closing any showing instance first lets a scan reply call this method again to redraw
        // with new SSIDs without stacking dialogs.
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }
        wifiDialog = new ChoiceDialog(this);
        wifiDialog.setTitle(title).setItems(items).setNeutralText(getString(R.string.refresh)).setOnChoiceSelected
                (new ChoiceDialog.ChoiceSelectListener()
                {
                    @Override
                    public void onSelect(List<ChoiceItem> selectedItems)
                    {
                        ChoiceItem item = selectedItems.get(0);
                        // -1 is the manual entry. Any other value is a scanned SSID, and its text
                        // becomes ssid before its password is asked for.
                        if (item.getValue() == -1) {
                            showSsidInput();
                        } else {
                            ssid = item.getText();
                            showPasswordInput(ssid);
                        }
                        wifiDialog.dismiss();
                    }
                }).setOnNeutralListener(new ChoiceDialog.NeutralListener()
        {
            @Override
            public void onNeutral()
            {
                // Refresh only starts a new scan. The list redraws when the reply arrives, and
                // only if this dialog is still showing.
                queryWifi();
            }
        }).show();
        // Applied after show, so the dialog can be dismissed by back or an outside touch without
        // choosing.
        wifiDialog.setCancelable(true);
        wifiDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * A -1 seq from DeviceControl means the send failed, so the error shows at once instead of
     * waiting for a reply.
     */
    public final void queryDevice()
    {
        deviceSeq = DeviceControl.queryDevice(device.getSn());
        if (deviceSeq == -1) {
            getDeviceFail();
        }
    }

    public final void getDeviceFail()
    {
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_device));
    }

    /**
     * Results arrive later in onMessageReceived and fill ssidList. Only a failed send is reported
     * here.
     */
    public final void queryWifi()
    {
        wifiScanSeq = DeviceControl.queryWifiList();
        if (wifiScanSeq == -1) {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_scan_wifi));
        }
    }

    public final void handleNetworkMode(int mode)
    {
        // modes 2 and 4 ask to clear the Wi-Fi settings, any other mode picks an SSID
        if (mode != 4 && mode != 2) {
            // The dialog opens at once with whatever ssidList already holds. The scan started next
            // refreshes it when its reply comes.
            showSsidChoiceDialog();
            queryWifi();
        } else {
            showUnsetWifiDialog();
        }
    }

    /**
     * Prefills the device's stored password, limited to 31 characters, and sends the trimmed input
     * together with the given SSID. An empty password is accepted here, unlike the empty-SSID
     * check in showSsidInput.
     */
    public final void showPasswordInput(final String ssid)
    {
        final InputDialog inputDialog = new InputDialog(this);
        inputDialog.setText(device.getWifiPassword()).setTitle(getString(R.string.IG1_wifi_password)).setHint
                (getString(R.string.password_hint_wifi)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD).setPositiveText(getString(R.string.save))
                .setMaxLength(31).setCallback(new InputDialog.InputDialogCallback()
        {
            @Override
            public void onConfirm()
            {
                String password = inputDialog.getText().trim();
                inputDialog.dismiss();
                setWifi(ssid, password);
            }

            @Override
            public void onCancel()
            {
                inputDialog.dismiss();
            }
        }).show();
    }

    /**
     * The room is stored before the request is sent; a failure puts back device.getRoom().
     */
    public final void applyRoom(RoomBean result)
    {
        // The loading indicator shown here is hidden only in onSetRoomResult, which is reached
        // from the reply, an error code or a failed send.
        room = result;
        showLoading();
        roomSeq = DeviceControl.setRoom(device.getSn(), result.getId());
        if (roomSeq == -1) {
            onSetRoomResult(false);
        }
    }

    public final void onSetRoomResult(boolean success)
    {
        hideLoading();
        if (success) {
            showShortToast(R.string.set_room_success);
            // The local device copy is updated so updateViews shows the new room without waiting
            // for a new query.
            device.setRoom(room.getId());
            updateViews();
        } else {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_set_room));
            room = placeSettings.findRoom(device.getRoom());
        }
    }

    public final void showSsidInput()
    {
        // Prefills the device's stored SSID and falls back to ssid only when the stored one is
        // empty. An empty trimmed entry keeps the dialog open and shows a toast.
        String defaultValue = device.getWifiSsid();
        if (TextUtils.isEmpty(defaultValue) && !TextUtils.isEmpty(ssid)) {
            defaultValue = ssid;
        }

        final InputDialog inputDialog = new InputDialog(this);
        inputDialog.setTitle(getString(R.string.IG1_wifi_ssid)).setPositiveText(getString(R.string.next)).setHint
                (getString(R.string.case_sensitive)).setText(defaultValue).setMaxLength(31).setCallback(new
                                                                                                                     InputDialog
                                                                                                                             .InputDialogCallback()
        {
            @Override
            public void onConfirm()
            {
                String input = inputDialog.getText().trim();
                if (TextUtils.isEmpty(input)) {
                    showShortToast(R.string.IG1_wifi_ssid_null);
                    return;
                }
                inputDialog.dismiss();
                showPasswordInput(input);
            }

            @Override
            public void onCancel()
            {
                inputDialog.dismiss();
            }
        }).show();
    }

    /**
     * Shows loading until onSetWifiResult runs. A failed send goes straight there with -1.
     */
    public final void setWifi(String ssid, String password)
    {
        showLoading();
        wifiConfigSeq = DeviceControl.configWifi(ssid, password);
        if (wifiConfigSeq == -1) {
            onSetWifiResult(-1);
        }
    }

    /**
     * ret 0 opens the countdown dialog that queries the device again, and ret 3 shows the
     * permission message. Any other value, including the -1 used for failed sends and error codes,
     * shows a generic toast.
     */
    public final void onSetWifiResult(int ret)
    {
        hideLoading();
        if (ret == 0) {
            String title = getString(R.string.IG1_wifi_success_title);
            String message = getString(R.string.IG1_wifi_success_message);
            showResultDialog(title, message);
        } else if (ret == 3) {
            new MessageDialog(this).setMessage(String.format(getString(R.string.IG1_wifi_permission), "IoT_xxxx"))
                    .setTitle(getString(R.string.error)).setSingleButton(true).show();
        } else {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_set_wifi));
        }
    }

    /**
     * Runs after each successful device reply. If a Wi-Fi config was sent and the device is in
     * mode 1, any connect state other than 2 shows a failure message.
     */
    public final void checkWifiResult()
    {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        if (wifiConfigSeq != -1 && device.getNetworkType() == 1) {
            if (device.getConnectState() != 2) {
                new MessageDialog(this).setSingleButton(true).setTitle(getString(R.string.error)).setMessage(getString
                        (R.string
                                .IG1_wifi_fail)).show();
            }
            // Resetting makes the check fire once per config, and later replies carrying the old
            // seq no longer reach onSetWifiResult. In other modes the seq stays set.
            wifiConfigSeq = -1;
        }
    }

    /**
     * Redraws from device and placeSettings. It runs in onCreate, after a successful room change
     * and after each device reply.
     */
    public final void updateViews()
    {

        String targetTitle = DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device);
        setTitle(targetTitle);

        if (device.isPlaceManager()) {
            modeView.setText(R.string.IG1_mode_master);
        } else {
            modeView.setText(R.string.IG1_mode_slave);
        }

        roomView.setText(DeviceBean.getTargetKey(placeSettings.findRoom(device.getRoom()), device));

        // Mode 1 shows the SSID and password rows and a colour-coded connect state, and other
        // modes hide those rows.
        int mode = device.getNetworkType();
        if (mode == 1) {
            networkView.setText(R.string.IG1_network_mode_1);

            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);

            int connectState = device.getConnectState();
            String ip = device.getIp();
            String ssidText = device.getWifiSsid();
            String passwordText = device.getWifiPassword();
            // Stays the tertiary colour for states 0, 1 and 2. States -1, 4, 5 and any unlisted
            // value switch it to the fail colour.
            int color = R.color.textColorTertiary;

            if (connectState == -1) {
                statusView.setText(R.string.IG1_wifi_status_sync);
                color = R.color.textColorFail;
            } else if (connectState == 0) {
                statusView.setText(R.string.IG1_wifi_status_none);
            } else if (connectState == 1) {
                statusView.setText(R.string.IG1_wifi_status_connecting);
            } else if (connectState == 2) {
                // The ip replaces a literal %s in the string instead of going through
                // String.format.
                String text = getString(R.string.IG1_wifi_status_connected).replace("%s", ip);
                statusView.setText(text);
            } else if (connectState == 4) {
                statusView.setText(R.string.IG1_wifi_status_invalid_ssid);
                color = R.color.textColorFail;
            } else if (connectState == 5) {
                statusView.setText(R.string.IG1_wifi_status_invalid_password);
                color = R.color.textColorFail;
            } else {
                statusView.setText(R.string.IG1_wifi_status_unknown);
                color = R.color.textColorFail;
            }

            statusView.setTextColor(ContextCompat.getColor(this, color));

            // With no SSID, the password row is cleared and disabled. Otherwise the password shows
            // as one asterisk per character, so "abc12" becomes "*****", or the none text when it
            // is empty.
            if (TextUtils.isEmpty(ssidText)) {
                ssidView.setText("");
                passwordView.setText("");
                passwordView.setEnabled(false);
            } else {
                ssidView.setText(ssidText);
                passwordView.setEnabled(true);
                if (TextUtils.isEmpty(passwordText)) {
                    passwordView.setText(R.string.IG1_wifi_status_none);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < passwordText.length(); i++) {
                        sb.append("*");
                    }
                    passwordView.setText(sb.toString());
                }
            }
        } else {
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        // Mode 2 hides the status row and shows the tips. For modes other than 1 and 2,
        // networkView keeps whatever text it already had.
        if (mode == 2) {
            networkView.setText(R.string.IG103_network_mode_2);
            tipsView.setVisibility(View.VISIBLE);
            ((View) statusView.getParent()).setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.GONE);
            ((View) statusView.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is stored in resultDialog so checkWifiResult can close it. Both the positive
     * button and the OkListener fired after the 60 delay call queryDevice.
     */
    public final void showResultDialog(String title, String message)
    {
        resultDialog = new DelayButtonDialog(this);
        resultDialog.setMessage(message).setTitle(title).setPositiveText(getString(R.string.refresh)).setListener
                (new MessageDialog.ConfirmDialogListener()
                {
                    @Override
                    public void onConfirm()
                    {
                        resultDialog.dismiss();
                        queryDevice();
                    }

                    @Override
                    public void onCancel()
                    {
                        resultDialog.dismiss();
                    }
                });
        resultDialog.setOkDelay(60).setOkFormat(getString(R.string.format_refresh_delay)).setOkListener(new
                                                                                                                DelayButtonDialog.OkListener()
        {
            @Override
            public void onOk()
            {
                queryDevice();
            }
        }).show();
    }

    /**
     * Follows the same pattern as setWifi: loading stays up until onUnsetWifiResult, and a failed
     * send goes there with -1.
     */
    public final void unsetWifi()
    {
        showLoading();
        unsetSeq = DeviceControl.unsetWifi();
        if (unsetSeq == -1) {
            onUnsetWifiResult(-1);
        }
    }

    /**
     * Asks for confirmation before unsetWifi. Cancelling sends nothing.
     */
    public final void showUnsetWifiDialog()
    {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.IG1_wifi_unset_message)).setTitle(getString(R.string
                .IG1_wifi_unset_title)).setPositiveText(getString(R.string.go_on)).setListener(new
                                                                                                               MessageDialog.ConfirmDialogListener()
        {
            @Override
            public void onConfirm()
            {
                dialog.dismiss();
                unsetWifi();
            }

            @Override
            public void onCancel()
            {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Both extras are parsed as JSON, and placeSettings must exist before room can be looked up.
     * This runs in onCreate before the views are found, so it must not touch them.
     */
    @Override
    public void onTitleBarReady()
    {
        super.onTitleBarReady();
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new Gson().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
        room = placeSettings.findRoom(device.getRoom());
        ssid = WifiUtils.getCurrentSsid(this);
        // A current SSID containing "IoT_" is not kept as the default choice.
        if (ssid.contains("IoT_")) {
            ssid = "";
        }
    }

    /**
     * Same branching as onSetWifiResult, but with the unset success texts.
     */
    public final void onUnsetWifiResult(int ret)
    {
        hideLoading();
        if (ret == 0) {
            String title = getString(R.string.IG1_wifi_unset_success_title);
            String message = String.format(getString(R.string.IG1_wifi_unset_success_message), "IoT_xxxx");
            showResultDialog(title, message);
        } else if (ret == 3) {
            new MessageDialog(this).setMessage(String.format(getString(R.string.IG1_wifi_permission), "IoT_xxxx"))
                    .setTitle(getString(R.string.error)).setSingleButton(true).show();
        } else {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_set_wifi));
        }
    }

    /**
     * A tips dialog whose go-on button is delayed by setOkDelay(5). Type 1 opens the mode choice,
     * type 2 opens the SSID list plus a scan, and any other value opens the password dialog for
     * the device's stored SSID.
     */
    public final void showPrepareDialog(final int type)
    {
        final DelayButtonDialog dialog = new DelayButtonDialog(this);
        dialog.setTitle(getString(R.string.tips)).setMessage(String.format(getString(R.string.IG1_wifi_prepare), "IoT_xxxx"))
                .setPositiveText(getString(R.string.go_on)).setSingleButton(false).setListener(new MessageDialog.ConfirmDialogListener
                                                                                                      ()
        {
            @Override
            public void onConfirm()
            {
                dialog.dismiss();
                if (type == 1) {
                    showNetworkModeDialog();
                } else if (type == 2) {
                    showSsidChoiceDialog();
                    queryWifi();
                } else {
                    showPasswordInput(device.getWifiSsid());
                }
            }

            @Override
            public void onCancel()
            {
                dialog.dismiss();
            }
        });
        dialog.setOkFormat(getString(R.string.format_go_on_delay)).setOkDelay(5).show();
    }

    /**
     * The activity is the listener for all four views, and onClick dispatches by view id.
     */
    @Override
    public void bindClickListeners()
    {
        super.bindClickListeners();
        roomView.setOnClickListener(this);
        networkView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews()
    {
        super.initTitleBarViews();
        modeView = findViewById(R.id.tv_mode);
        roomView = findViewById(R.id.tv_room);
        statusView = findViewById(R.id.tv_status);
        networkView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);
        tipsView = findViewById(R.id.tv_tips);
    }

    /**
     * Every error triggers a new device query, so the screen reloads from the device after any
     * failure.
     */
    @Override
    public void onMqttEvent(int eventCode, String desc)
    {
        super.onMqttEvent(eventCode, desc);
        queryDevice();
    }

    /**
     * The room view opens its dialog directly. The network, SSID and password views first pass
     * through showPrepareDialog with types 1, 2 and 3.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_network: {
                showPrepareDialog(1);
                break;
            }
            case R.id.tv_room: {
                showRoomDialog();
                break;
            }
            case R.id.tv_ssid: {
                showPrepareDialog(2);
                break;
            }
            case R.id.tv_password: {
                showPrepareDialog(3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The order matters: the models are parsed, then views are found, bound and drawn from the
     * intent copy, and only then does the query fetch fresh data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig1);
        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();
        updateViews();
        queryDevice();
    }

    /**
     * Sends an error code for a pending seq down the same failure path as a failed send. deviceSeq
     * is checked first, so if two fields hold the same value the earlier branch handles it.
     */
    @Override
    public void onMqttEventCode(int seq)
    {
        super.onMqttEventCode(seq);
        if (seq == deviceSeq) {
            getDeviceFail();
        } else if (seq == roomSeq) {
            onSetRoomResult(false);
        } else if (seq == wifiScanSeq) {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_scan_wifi));
        } else if (seq == wifiConfigSeq) {
            onSetWifiResult(-1);
        } else if (seq == unsetSeq) {
            onUnsetWifiResult(-1);
        }
    }

    /**
     * Only messages the base class accepts are processed, and false is returned otherwise.
     */
    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject resp) throws JSONException
    {
        boolean handled = super.onMessageReceived(flag, topic, resp);
        if (!handled) {
            return false;
        }

        // The sequence is read from the body (the parameters carry none), so a response matches
        // only through the stored request fields.
        int reqSeq = resp.getInt("seq");
        // A missing ret counts as 1, so such a body is treated as a failure in every branch, and a
        // failed scan is dropped silently.
        int ret = resp.has("ret") ? resp.getInt("ret") : 1;
        if (reqSeq == deviceSeq) {
            if (ret != 0) {
                getDeviceFail();
                return true;
            }
            // A device reply carries data.list. Only the first entry is used, and an empty or null
            // list leaves the screen unchanged.
            JSONObject data = resp.getJSONObject("data");
            List<DeviceBean> devices = new Gson().fromJson(data.getJSONArray("list").toString(), new
                    TypeToken<List<DeviceBean>>()
            {}.getType());
            if (devices != null && devices.size() > 0) {
                device = devices.get(0);
                updateViews();
                checkWifiResult();
            }
        } else if (reqSeq == wifiScanSeq) {
            if (ret == 0) {
                // Each scan replaces ssidList wholesale. The dialog is rebuilt only if it is on
                // screen, and otherwise the new list waits until the dialog next opens.
                ssidList = new ArrayList<>();
                JSONArray list = resp.getJSONArray("data");
                for (int i = 0; i < list.length(); i++) {
                    String ssid = list.getString(i);
                    ssidList.add(ssid);
                }

                if (wifiDialog != null && wifiDialog.isShowing()) {
                    showSsidChoiceDialog();
                }
            }
        } else if (reqSeq == roomSeq) {
            onSetRoomResult(ret == 0);
        } else if (reqSeq == wifiConfigSeq) {
            // The raw ret is passed so onSetWifiResult can tell 0, 3 and other values apart.
            onSetWifiResult(ret);
        } else if (reqSeq == unsetSeq) {
            onUnsetWifiResult(ret);
        }
        // Returns true for any accepted message, even one whose seq matched no pending request.
        return true;
    }
}
