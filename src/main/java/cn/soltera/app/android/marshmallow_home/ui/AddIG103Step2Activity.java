/*
 * Runs the Bluetooth LE step of adding a gateway. It scans for a device that advertises
 * SERVICE_UUID under the name "IoT_Gateway", connects over GATT, raises the MTU, discovers
 * services and subscribes to the data and command characteristics. Once subscribed, it asks for an
 * SSID list on the command characteristic. On submit, it writes a config message built from the
 * chosen room, network mode, SSID and password to the data characteristic. Replies arrive as JSON
 * notifications, are deduplicated by seq and routed by characteristic to the SSID list handler or
 * the success and failure dialogs. The flags scanning, connected and submitted are shared between
 * the scan, GATT and UI paths. gatewayMode is 0 by default and 1 when the launching intent carries
 * a "gateway" extra; it changes the network modes offered, whether a room is chosen, and whether
 * place settings are fetched through the base class message callbacks.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.MessageBuilder;
import app.device.config.PlaceStore;

import ui.dialog.ChoiceDialog;
import ui.dialog.InputDialog;
import ui.dialog.LoadingDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RoomChoiceDialog;

import json.JsonParser;

import util.ArrayUtils;
import util.DelayedTasks;
import util.KeyboardUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements EasyPermissions callbacks so the location permission result, forwarded from
 * onRequestPermissionsResult, comes back as onPermissionsGranted or onPermissionsDenied.
 */
public class AddIG103Step2Activity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Used both in the scan filter and to look up the service on the connected gateway.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    // Config
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    // Command
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    public Button addButton;
    public EditText passwordEdit;
    public TextView networkView;
    public TextView roomView;
    public TextView ssidView;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set by startScan once the LE scan is running and cleared by stopScanning; while true,
     * startScan returns early and refreshUi disables the add button.
     */
    public Boolean scanning;
    /**
     * Generation counter for scan timeouts: each startScan increments it, and a pending timeout
     * only acts if its captured value still matches.
     */
    public int scanCount;
    /**
     * True only after the service was found and notifications were enabled on both
     * characteristics; disconnectGatt clears it when a connection exists.
     */
    public Boolean connected;
    /**
     * Current GATT connection, replaced on every scan result after the previous one is
     * disconnected and closed.
     */
    public BluetoothGatt gatt;
    public LoadingDialog scanDialog;
    public ScanResultCallback scanCallback;
    public BluetoothLeScanner leScanner;
    public CountDownDialog countDownDialog;
    public ChoiceDialog modeDialog;

    /**
     * Fresh random value for each submit, passed into the config message.
     */
    public int sessionNonce;
    /**
     * Seq of the outstanding place settings request, matched against incoming messages and event
     * codes; -1 means none was sent or sending failed.
     */
    public int placeRequestSeq = -1;
    /**
     * Set once the user confirms the permission denial dialog, so checkBluetoothReady stops
     * requesting the permission again.
     */
    public Boolean locationDenied;
    /**
     * Set when the enable-Bluetooth prompt is declined, so checkBluetoothReady skips that prompt
     * from then on.
     */
    public Boolean enableDeclined;
    /**
     * Seq of the last accepted notification; a notification repeating it is dropped.
     */
    public int lastSeq;
    /**
     * Read once when the activity object is constructed and passed into every config message.
     */
    public PlaceInfoBean placeInfo = PlaceStore.getCurrentPlace();
    public PlaceSettingsBean placeSettings;
    /**
     * 0 unless onTitleBarReady finds a non-empty "gateway" extra, which makes it 1.
     */
    public int gatewayMode;
    public String gatewayId;
    public RoomBean room;
    public String ssid;
    /**
     * Holds the value of the chosen ChoiceItem: 1, 2 or 4, starting at 1, which is the only mode
     * that shows and sends SSID and password.
     */
    public int networkMode;
    /**
     * True from a queued config write until a reply, a failure dialog or a disconnect resolves it.
     */
    public boolean submitted;
    /**
     * SSID reported back in a successful reply, shown in the success message when non-empty.
     */
    public String resultSsid;
    /**
     * Stays null until the first SSID list reply arrives; showSsidDialog treats null as an empty
     * list.
     */
    public List<String> ssidList;
    public ChoiceDialog ssidDialog;

    /**
     * The boxed Boolean flags must be non-null before startScan and refreshUi unbox them, so all
     * of them get values here.
     */
    public AddIG103Step2Activity() {
        gatewayMode = 0;
        room = null;
        ssid = "";
        networkMode = 1;
        scanning = false;
        connected = false;
        locationDenied = false;
        enableDeclined = false;
        lastSeq = -1;
        submitted = false;
        resultSsid = "";
        ssidList = null;
    }

    /**
     * Confirming closes the screen; cancelling only dismisses, leaving the screen open without a
     * running scan.
     */
    public final void showBluetoothDisabledDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.add_IG1_03_step2_bluetooth_disabled))
                .setCancelable(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        AddIG103Step2Activity.this.finish();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Checks, in order, the Bluetooth service, the adapter and the LE feature; any missing one
     * shows the not-supported dialog and stops. After that come the enable and permission prompts.
     * A true result means startScan may go on.
     */
    public final boolean checkBluetoothReady() {
        BluetoothManager myBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (myBluetoothManager == null) {
            showBluetoothNotSupportedDialog();
            return false;
        }

        BluetoothAdapter adapter = myBluetoothManager.getAdapter();
        // Stored before the null check so later calls in this class use the same adapter.
        bluetoothAdapter = adapter;
        if (adapter == null) {
            showBluetoothNotSupportedDialog();
            return false;
        }
        // Stops any classic discovery in progress before the LE scan starts.
        bluetoothAdapter.cancelDiscovery();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupportedDialog();
            return false;
        }

        // Each prerequisite returns false after launching its prompt; the result callbacks call
        // startScan again, so the chain resumes one step at a time. The declined and denied flags
        // stop the same prompt from reopening in a loop.
        if (!enableDeclined && !this.bluetoothAdapter.isEnabled()) {
            // Request code 291 is matched in onActivityResult, which resumes or stops the chain.
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 291);
            return false;
        }

        String[] locationPermission = {"android.permission.ACCESS_FINE_LOCATION"};
        if (!locationDenied && !EasyPermissions.hasPermissions(this, locationPermission)) {
            // Request code 292; the answer comes back through onPermissionsGranted or
            // onPermissionsDenied.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, locationPermission).setRationale(R.string.add_IG1_03_step2_location_req).setTheme(R.style.EasyPermissions).build());
            return false;
        }

        return true;
    }

    public final void showBluetoothNotSupportedDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.err_bluetooth_not_supported))
                .setCancelable(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        AddIG103Step2Activity.this.finish();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Readiness is checked first, so a missing prerequisite prompts even when a scan is already
     * running. The scanning and connected guards then stop a second scan or a rescan while a
     * connection is up.
     */
    public final void startScan() {
        if (!checkBluetoothReady()) {
            return;
        }

        if (scanning) {
            return;
        }

        if (connected) {
            return;
        }

        List<ScanFilter> scanFilters = new ArrayList<>();
        // A result must match both the service UUID and the device name to be reported.
        scanFilters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build());
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        // A new callback for each scan; stopScanning must pass this same instance to stop it.
        scanCallback = new ScanResultCallback();
        leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        // With Bluetooth off (its enable prompt declined) the adapter has no scanner.
        if (leScanner == null) {
            showBluetoothDisabledDialog();
            return;
        }
        leScanner.startScan(scanFilters, scanSettings, this.scanCallback);
        scanning = true;
        // The dialog is reused across scans, and its listeners are set again on every call.
        if (scanDialog == null) {
            scanDialog = new LoadingDialog(this);
        }
        // Retry calls startScan, which returns early while a scan is still running.
        scanDialog.setCancelListener(new LoadingDialog.CancelListener() {
            @Override
            public void onCancel() {
                AddIG103Step2Activity.this.finish();
            }
        }).setRetryListener(new LoadingDialog.RetryListener() {
            @Override
            public void onRetry() {
                AddIG103Step2Activity.this.startScan();
            }
        }).setProgressState(0).show();
        // After 15 seconds without a connection the dialog switches to its timeout state and the
        // scan stops, unless a retry started a newer scan; the dialog's timeout listener then
        // restarts scanning.
        final int scan = ++scanCount;
        DelayedTasks.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scan == scanCount && !AddIG103Step2Activity.this.isDestroyed() && !connected) {
                    if (AddIG103Step2Activity.this.scanDialog != null) {
                        AddIG103Step2Activity.this.scanDialog
                                .setProgressState(-1)
                                .updateState();
                    }
                    // Not quiet, so refreshUi is posted and the add button is enabled again.
                    AddIG103Step2Activity.this.stopScanning(false);
                }
            }
        }, 15000L);
    }

    /**
     * A new dialog is built on each submit, set to a 60000 ms duration with a 3000 ms initial
     * delay, a 5000 ms warning time and a 1000 ms tick interval.
     */
    public final void showCountDownDialog() {
        countDownDialog = new CountDownDialog(this);
        countDownDialog.setDuration(60000L)
                .setInitialDelay(3000L)
                .setWarningTime(5000L)
                .setTickInterval(1000L)
                .setListener(new CountDownDialog.CountDownListener() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                        countDownDialog.dismiss();
                        // In mode 1 the end of the countdown is reported through DeviceControl; in
                        // mode 0 the dialog only closes.
                        if (gatewayMode == 1) {
                            DeviceControl.notifyConfigDone();
                        }
                    }

                    @Override
                    public boolean onTick(long duration) {
                        StringBuilder buf = new StringBuilder();
                        buf.append("CountDownDialog:onTick: duration=");
                        buf.append(duration);
                        return false;
                    }
                })
                .show();
    }

    /**
     * Items are listed in the order mode 4, mode 1, then mode 2 only for gatewayMode 0; the item
     * matching the current networkMode is pre-checked.
     */
    public final void showNetworkModeDialog() {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        choiceItems.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_network_mode_3),
                4, networkMode == 4));
        choiceItems.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_network_mode_1),
                1, networkMode == 1));
        if (gatewayMode == 0) {
            choiceItems.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_network_mode_2),
                    2, networkMode == 2));
        }
        String title = getString(R.string.add_IG1_03_step2_network_mode);
        if (modeDialog == null) {
            modeDialog = new ChoiceDialog(this);
        }
        modeDialog.setTitle(title).setItems(choiceItems)
                .setMultiSelect(false)
                .setOnChoiceSelected(new ChoiceDialog.ChoiceSelectListener() {
                    @Override
                    public void onSelect(List<ChoiceItem> items) {
                        // Single-select, so the first item is the only choice; its value becomes
                        // networkMode directly.
                        ChoiceItem selected = items.get(0);
                        networkMode = selected.getValue();
                        refreshUi();
                        modeDialog.dismiss();
                        // Cleared so the next call builds a new dialog with current checks.
                        modeDialog = null;
                    }
                })
                .show();
    }

    /**
     * Without loaded settings, this starts a load instead of opening the chooser, so the user has
     * to tap again once the load is done. The room row is visible only in mode 1.
     */
    public final void showRoomDialog() {
        if (placeSettings == null) {
            loadPlaceSettings();
            return;
        }
        final RoomChoiceDialog chooser = new RoomChoiceDialog(this, placeSettings.getRooms());
        chooser.setSelected(room).setSelectListener(new RoomChoiceDialog.SelectListener() {
            @Override
            public void onSelect(RoomBean roomBean) {
                StringBuilder buf = new StringBuilder();
                buf.append("onPositive: room=");
                buf.append(roomBean.getName());
                // The chosen RoomBean is kept as is, and its id goes into the next config message.
                room = roomBean;
                refreshUi();
                chooser.dismiss();
            }
        }).show();
    }

    /**
     * Rebuilds the SSID chooser from ssidList, first dismissing an open one, so onSsidListResponse
     * can refresh the dialog in place. The first item, with value -1, opens manual entry; the
     * other items use their index in ssidList as value and are checked when they equal the current
     * ssid.
     */
    public final void showSsidDialog() {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        choiceItems.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_ssid_manual),
                -1, false));
        // Empty names are skipped but keep their index as value, e.g. ["Home","","Lab"] gives
        // items -1, 0 and 2.
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String item = ssidList.get(i);
            if (!TextUtils.isEmpty(item)) {
                choiceItems.add(new ChoiceItem("", item, i, item.equals(ssid)));
            }
        }

        StringBuilder buf = new StringBuilder();
        buf.append("choiceSsid: itemCount=");
        buf.append(choiceItems.size());

        String title = getString(R.string.wifi_ssid);
        if (ssidDialog != null && ssidDialog.isShowing()) {
            ssidDialog.dismiss();
        }
        ssidDialog = new ChoiceDialog(this);
        ssidDialog.setTitle(title)
                .setItems(choiceItems)
                .setNeutralText(getString(R.string.refresh))
                .setOnChoiceSelected(new ChoiceDialog.ChoiceSelectListener() {
                    @Override
                    public void onSelect(List<ChoiceItem> items) {
                        ChoiceItem selected = items.get(0);
                        // Value -1 is the manual entry item, so the text input dialog takes over.
                        if (selected.getValue() == -1) {
                            showSsidInputDialog();
                        } else {
                            // The item's display text becomes the SSID.
                            ssid = selected.getText();
                            refreshUi();
                        }
                        ssidDialog.dismiss();
                    }
                })
                .setOnNeutralListener(new ChoiceDialog.NeutralListener() {
                    @Override
                    public void onNeutral() {
                        // Refresh asks the gateway for the list again; the reply rebuilds this
                        // dialog if it is still showing.
                        requestSsidList();
                    }
                })
                .show();
        ssidDialog.setCancelable(true);
        ssidDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * quiet true skips the deferred UI update, as in onDestroy where the views are going
     * away.
     */
    public void disconnectGatt(boolean quiet) {
        // The disconnect and close only happen when a connection object exists, and connected is
        // reset only in that case.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connected = false;
        }

        if (!quiet) {
            DelayedTasks.post(new Runnable() {
                @Override
                public void run() {
                    // A pending submit that loses its connection counts as failure -1, but only in
                    // mode 0; in mode 1 only the UI refreshes.
                    if (submitted) {
                        if (gatewayMode == 0) {
                            showSubmitFailDialog(-1);
                        }
                    }
                    AddIG103Step2Activity.this.refreshUi();
                }
            });
        }
    }

    @Override
    public void onTitleBarReady() {
        // Must run before initTitleBarViews, which reads gatewayMode to choose the mode label and
        // visible rows.
        Intent intent = getIntent();
        gatewayId = intent.getStringExtra("gateway");
        if (!TextUtils.isEmpty(gatewayId)) {
            gatewayMode = 1;
        }
    }

    /**
     * Requires a live connection and a room, which refreshUi supplies as a fallback. Unconnected,
     * it offers to scan again or to discard and close.
     */
    public final void submitConfig() {
        if (!connected) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.add_IG1_03_step2_bluetooth_fail))
                    .setNegativeText(getString(R.string.discard))
                    .setPositiveText(getString(R.string.go_on))
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            AddIG103Step2Activity.this.startScan();
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancel() {
                            AddIG103Step2Activity.this.finish();
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            String password = null;
            // Only mode 1 checks the SSID and sends the password; in other modes the password is
            // null and the current ssid is passed unchecked.
            if (networkMode == 1) {
                if (TextUtils.isEmpty(ssid)) {
                    showLongToast(R.string.add_IG1_03_step2_wifi_null);
                    return;
                }
                password = passwordEdit.getText().toString();
            }

            // nextInt(2147483646) yields 0..2147483645, so the +1 keeps the nonce in
            // 1..2147483646: never zero or negative.
            sessionNonce = (new Random()).nextInt(2147483646) + 1;
            String message = MessageBuilder.buildConfigMessage(gatewayMode, room.getId(),
                    networkMode, ssid, password, placeInfo, sessionNonce);
            // connected is only set after the service and the data characteristic were found, so
            // these lookups rely on it.
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID)
                    .getCharacteristic(DATA_CHARACTERISTIC_UUID);
            characteristic.setValue(message);
            StringBuilder buf = new StringBuilder();
            buf.append("doSubmit:");
            buf.append(message);
            // submitted records only whether the write was queued; it stays true until a reply or
            // disconnect clears it, and a disconnect while true shows failure reason -1 in master
            // mode. A write that is not queued shows failure reason -1 at once.
            submitted = gatt.writeCharacteristic(characteristic);
            if (!submitted) {
                showSubmitFailDialog(-1);
                return;
            }
            // The countdown stays up until a reply, a failure or its own finish closes it.
            showCountDownDialog();
        }
    }

    /**
     * The activity is the click listener for all four views, and onClick dispatches by view id.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        addButton.setOnClickListener(this);
        networkView.setOnClickListener(this);
        roomView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
    }

    /**
     * In mode 0 there is nothing to fetch, so it completes at once with placeSettings still null.
     * In mode 1 the reply is matched by placeRequestSeq in onMessageReceived or onMqttEventCode,
     * and a returned -1 means the request could not be sent.
     */
    public final void loadPlaceSettings() {
        showLoading();
        if (gatewayMode == 0) {
            onPlaceSettingsLoaded();
            return;
        }

        // The returned seq is kept so the matching reply or event code can be recognized.
        placeRequestSeq = DeviceControl.requestPlaceSettings();
        if (placeRequestSeq == -1) {
            onPlaceSettingsFailed();
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.add_IG1_03_step2_title);
        addButton = findViewById(R.id.btn_add);
        roomView = findViewById(R.id.tv_room);
        networkView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordEdit = findViewById(R.id.et_password);
        TextView modeView = findViewById(R.id.tv_mode);
        TextView tipsView = findViewById(R.id.tv_tips);
        // Mode 1 shows the slave label, the tips and the room row; mode 0 shows the master label
        // and hides them.
        if (gatewayMode == 1) {
            modeView.setText(R.string.IG1_mode_slave);
            tipsView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_room_label).setVisibility(View.VISIBLE);
            roomView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
            modeView.setText(R.string.IG1_mode_master);
            findViewById(R.id.tv_room_label).setVisibility(View.GONE);
            roomView.setVisibility(View.GONE);
        }
    }

    /**
     * Also ends the loading state started in loadPlaceSettings; refreshUi then falls back to the
     * default room.
     */
    public final void onPlaceSettingsFailed() {
        hideLoading();
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_place_settings));
        refreshUi();
    }

    public final void onPlaceSettingsLoaded() {
        hideLoading();
        // With null settings or no rooms the room is left as it is, and refreshUi supplies a
        // fallback.
        if (placeSettings != null && !placeSettings.getRooms().isEmpty()) {
            // The first room becomes the default.
            room = placeSettings.getRooms().get(0);
        }
        refreshUi();
    }

    /**
     * Without a connection it starts a scan instead. Otherwise it writes {"seq": n} to the command
     * characteristic, and the reply arrives as a notification on that characteristic, routed to
     * onSsidListResponse.
     */
    public final void requestSsidList() {
        if (!connected) {
            startScan();
            refreshUi();
            return;
        }

        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID)
                .getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
        JSONObject jsonObject = new JSONObject();
        try {
            // The seq comes from MessageBuilder, which also builds the config messages.
            jsonObject.put("seq", MessageBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        characteristic.setValue(jsonObject.toString());
        StringBuilder buf = new StringBuilder();
        buf.append("getSsidList:");
        buf.append(jsonObject);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Replaces the list on every reply whatever the ret value. A parse error keeps the entries
     * read so far, or an empty list if "data" is missing.
     */
    public final void onSsidListResponse(int seq, int ret, JSONObject message) {
        ssidList = new ArrayList<>();
        try {
            JSONArray data = message.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                ssidList.add(data.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is pushed into the dialog only if it is open; otherwise it waits for the next
        // showSsidDialog.
        if (ssidDialog != null && ssidDialog.isShowing()) {
            showSsidDialog();
        }
    }

    /**
     * Accepts at most 31 characters. An empty entry shows a toast and keeps the dialog open; a
     * valid entry replaces ssid and hides the keyboard.
     */
    public final void showSsidInputDialog() {
        final InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.wifi_ssid))
                .setMaxLength(31)
                .setText(ssid)
                .setPositiveText(getString(R.string.wifi_2G))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (TextUtils.isEmpty(dialog.getText())) {
                            showLongToast(R.string.add_IG1_03_step2_wifi_null);
                            return;
                        }

                        ssid = dialog.getText();
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(AddIG103Step2Activity.this);
                        refreshUi();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Redraws the form from the fields. A null room is replaced by a built-in room with ids 1, 1,
     * so submitConfig always has a room id once this has run.
     */
    public final void refreshUi() {
        if (room == null) {
            room = new RoomBean(1, 1, getString(R.string.room1));
        }
        roomView.setText(room.getName());
        // A networkMode other than 1, 2 or 4 leaves the previous label text.
        if (networkMode == 1) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_1);
        } else if (networkMode == 2) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_2);
        } else if (networkMode == 4) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_3);
        }

        // SSID and password rows appear only in mode 1, matching what submitConfig sends.
        if (networkMode == 1) {
            ssidView.setText(ssid);
            ssidView.setVisibility(View.VISIBLE);
            passwordEdit.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
        }

        TextView tips2View = findViewById(R.id.tv_tips2);
        // The extra tip only belongs to mode 2, which is offered only when gatewayMode is 0.
        if (networkMode == 2) {
            tips2View.setVisibility(View.VISIBLE);
            tips2View.setText(R.string.add_IG1_03_step2_tips2);
        } else {
            tips2View.setVisibility(View.GONE);
        }

        // The add button is disabled only while scanning; when not connected, submitConfig offers
        // a rescan.
        if (scanning) {
            addButton.setEnabled(false);
        } else if (connected) {
            addButton.setEnabled(true);
        } else {
            addButton.setEnabled(true);
        }
    }

    /**
     * The platform stop is only called when a scan was running and the adapter is still on with a
     * scanner. The callback and flag are cleared in every case so a new scan can start. quiet
     * skips the posted refreshUi.
     */
    public final void stopScanning(boolean quiet) {
        if (scanning && (this.bluetoothAdapter != null) && this.bluetoothAdapter.isEnabled() && (leScanner != null)) {
            leScanner.stopScan(scanCallback);
        }
        scanCallback = null;
        scanning = false;
        if (!quiet) {
            DelayedTasks.post(new Runnable() {
                @Override
                public void run() {
                    AddIG103Step2Activity.this.refreshUi();
                }
            });
        }
    }

    /**
     * reason -1 covers local failures, namely an unqueued write or a lost connection; 101 to 107
     * are ret codes from the gateway. Any other value gives a dialog with a title and no message.
     * Nothing is shown while the activity is finishing.
     */
    public final void showSubmitFailDialog(int reason) {
        StringBuilder buf = new StringBuilder();
        buf.append("submitFail: reason=");
        buf.append(reason);

        hideLoading();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }
        // Clearing the flag keeps a later disconnect from showing a second failure dialog.
        submitted = false;
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.err_add_device))
                .setCancelable(true)
                .setPositiveText(getString(R.string.cancel));
        if (reason == -1) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_1));
        } else if (reason == 101) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_101));
        } else if (reason == 102) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_102));
        } else if (reason == 103) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_103));
        } else if (reason == 104) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_104));
        } else if (reason == 105) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_105));
        } else if (reason == 106) {
            // Only for 106 does confirming also close the screen.
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_106))
                    .setPositiveText(getString(R.string.makesure))
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            AddIG103Step2Activity.this.finish();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
        } else if (reason == 107) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_fail_107));
        }
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * A non-zero ret is passed on as the failure reason. For ret 0, an optional data.ssid is
     * stored before the success dialog, e.g. {"seq":7,"ret":0,"data":{"ssid":"Lab"}} sets
     * resultSsid to "Lab".
     */
    public final void onDataResponse(int seq, int ret, JSONObject message) {
        if (ret != 0) {
            showSubmitFailDialog(ret);
        } else {
            if (message.has("data")) {
                try {
                    JSONObject data = message.getJSONObject("data");
                    if (data != null) {
                        if (data.has("ssid")) {
                            resultSsid = data.getString("ssid");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            onSubmitSuccess();
        }
    }

    /**
     * Closes the countdown and shows success, with the reported SSID when one came back;
     * confirming goes to the main screen.
     */
    public final void onSubmitSuccess() {
        hideLoading();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }

        // Clearing the flag keeps the disconnect that may follow from counting as a failure.
        submitted = false;
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(true)
                .setIconRes(R.mipmap.ic_success);
        if (!TextUtils.isEmpty(resultSsid)) {
            dialog.setMessage(String.format(getString(R.string.add_IG1_03_step2_success_ap), resultSsid));
        } else {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_success));
        }

        dialog.setListener(new MessageDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                AddIG103Step2Activity.this.navigateToMain(AddIG103Step2Activity.this);
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Confirming marks the permission as denied, closes the screen and opens the app's system
     * settings; cancelling leaves the screen open without a scan.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        StringBuilder buf = new StringBuilder();
        buf.append("onPermissionsDenied:");
        buf.append(ArrayUtils.join(perms.toArray()));

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.perm_location_failed_message))
                .setTitle(getString(R.string.perm_location_failed_title))
                .setCancelable(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        locationDenied = true;
                        AddIG103Step2Activity.this.finish();
                        AppUtils.launchAppDetailsSettings();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StringBuilder buf = new StringBuilder();
        buf.append("onActivityResult:requestCode=");
        buf.append(requestCode);
        buf.append(",resultCode=");
        buf.append(resultCode);

        // Only request 291, the enable-Bluetooth prompt, is handled: OK resumes startScan.
        // Declining sets enableDeclined, so a later startScan skips the prompt and reaches the
        // scanner check instead.
        if (requestCode == 291) {
            if (resultCode == RESULT_OK) {
                startScan();
            } else {
                showBluetoothDisabledDialog();
                enableDeclined = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Ids not listed here are left to the base class handling above.
        switch (v.getId()) {
            case R.id.btn_add:
                submitConfig();
                break;
            case R.id.tv_network:
                showNetworkModeDialog();
                break;
            case R.id.tv_room:
                showRoomDialog();
                break;
            case R.id.tv_ssid:
                showSsidDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: onTitleBarReady sets gatewayMode before initTitleBarViews reads it,
        // and views are bound before startScan and loadPlaceSettings trigger refreshUi. The scan
        // and the settings load then run side by side.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_03_step2);
        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();
        startScan();
        loadPlaceSettings();
    }

    @Override
    public void onDestroy() {
        // Both calls are quiet so no refreshUi is posted against views that are going away.
        stopScanning(true);
        disconnectGatt(true);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, perms, grantResults, this);
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // An event code carrying the pending place request seq counts as a failed load.
        if (seq == placeRequestSeq) {
            onPlaceSettingsFailed();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        StringBuilder buf = new StringBuilder();
        buf.append("onPermissionsGranted:");
        buf.append(ArrayUtils.join(perms.toArray()));
        // Resumes the readiness chain in startScan after the permission is granted.
        startScan();
    }

    /**
     * Messages the base class rejects are not handled here. seq is required, and a missing one
     * throws to the caller. A missing ret defaults to 1 and so counts as failure. Only replies to
     * the place request are used; their data is parsed into PlaceSettingsBean.
     */
    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject message) throws JSONException {
        if (!super.onMessageReceived(flag, topic, message)) {
            return false;
        }

        int messageSeq = message.getInt("seq");
        int ret = 1;
        if (message.has("ret")) {
            ret = message.getInt("ret");
        }
        if (messageSeq == placeRequestSeq) {
            if (ret != 0) {
                onPlaceSettingsFailed();
            } else {
                JSONObject settings = message.getJSONObject("data");
                JsonParser parser = new JsonParser();
                this.placeSettings = parser.fromJson(settings.toString(), PlaceSettingsBean.class);
                onPlaceSettingsLoaded();
            }
        }
        return true;
    }

    /**
     * Hands each matching result to handleScanResult, which connects to the device.
     */
    public class ScanResultCallback extends ScanCallback {
        public final void handleScanResult(ScanResult result) {
            StringBuilder buf = new StringBuilder();
            buf.append("addScanResult:");
            buf.append(result);
            // Scanning stops on the first result. A result already queued still arrives, so an
            // earlier connection still pending is closed before it is replaced.
            stopScanning(false);
            BluetoothDevice device = result.getDevice();
            disconnectGatt(true);
            // autoConnect false asks for a direct connection now instead of waiting for the device
            // to appear.
            gatt = device.connectGatt(AddIG103Step2Activity.this, false, new GattClientCallback());
        }

        @Override
        public void onScanFailed(int errCode) {
            StringBuilder buf = new StringBuilder();
            buf.append("BLE Scan Failed with code ");
            buf.append(errCode);
        }

        /**
         * Every result goes through the same path; callbackType is not checked.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }
    }

    /**
     * Drives the connection sequence: connected, then requestMtu(512), then onMtuChanged, then
     * discoverServices, then onServicesDiscovered, which subscribes to both characteristics.
     */
    public class GattClientCallback extends BluetoothGattCallback {
        public GattClientCallback() {
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] value = characteristic.getValue();//通过getValue获得返回的值，是byte型
            final String message = new String(value, StandardCharsets.UTF_8);
            StringBuilder buf = new StringBuilder();
            buf.append("Received message from");
            buf.append(characteristic.getUuid());
            buf.append(",");
            buf.append(value.length);
            buf.append(" bytes: ");
            buf.append(message);
            final JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            final int ret;
            final int seq;
            try {
                // Both keys are required, e.g. {"seq":5} without ret is dropped here.
                ret = json.getInt("ret");
                seq = json.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Only a repeat of the previous seq is caught: 5, 5 drops the second, but 5, 6, 5
            // accepts all three.
            if (seq == lastSeq) {
                return;
            }

            lastSeq = seq;
            DelayedTasks.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Data characteristic replies answer a config write; command characteristic
                    // replies carry the SSID list.
                    if (characteristic.getUuid().equals(DATA_CHARACTERISTIC_UUID)) {
                        onDataResponse(seq, ret, json);
                    } else if (characteristic.getUuid().equals(COMMAND_CHARACTERISTIC_UUID)) {
                        onSsidListResponse(seq, ret, json);
                    }
                }
            }, 100L);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            StringBuilder buf = new StringBuilder();
            buf.append("GattClientCallback.onConnectionStateChange: status=");
            buf.append(status);
            buf.append(",newState=");
            buf.append(newState);
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_FAILURE) {
                AddIG103Step2Activity.this.disconnectGatt(false);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AddIG103Step2Activity.this.disconnectGatt(false);
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The larger MTU is requested before discovery so that later JSON writes and
                // notifications can fit in one packet.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                AddIG103Step2Activity.this.disconnectGatt(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            StringBuilder buf = new StringBuilder();
            buf.append("GattClientCallback.onMtuChanged: mtu=");
            buf.append(mtu);
            buf.append(", status=");
            buf.append(status);
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            StringBuilder buf = new StringBuilder();
            buf.append("onServicesDiscovered status:");
            buf.append(status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                AddIG103Step2Activity.this.disconnectGatt(false);
                return;
            }

            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
                if (characteristic != null) {
                    // WRITE_TYPE_DEFAULT asks for writes with a response from the gateway.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Both characteristics share one connected flag, which stays true only when
                    // both subscriptions succeed.
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                }
                BluetoothGattCharacteristic cmdChar = service.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
                if (cmdChar != null) {
                    cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = connected && gatt.setCharacteristicNotification(cmdChar, true);
                    // The SSID list is requested right away, so the chooser has entries before the
                    // user opens it.
                    if (connected) {
                        requestSsidList();
                    }
                }
            }
            // The scan dialog is updated after the subscriptions, so a missing service or
            // characteristic ends up in the -1 state.
            DelayedTasks.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        scanDialog.setProgressState(1);
                    } else {
                        scanDialog.setProgressState(-1);
                    }
                    scanDialog.updateState();
                }
            });
        }
    }
}
