/*
 * Runs a screen that sends a network configuration to a nearby Bluetooth LE device. Tapping the
 * mode, SSID or password row first calls ensureConnected; without a connection it offers a scan,
 * and startScan runs checkBluetoothReady, then scans for a device matching the service UUID and
 * name. The first result starts a GATT connection, which goes through an MTU request, service
 * discovery and enabling notifications, then asks for the SSID list. Notifications arrive as JSON
 * with ret and seq, are filtered by seq and dispatched by characteristic to handleSetResponse or
 * parseSsidList. The flags connected, scanning and writeSucceeded, along with gatt and pendingOp,
 * are shared between the UI dialogs and the Bluetooth callbacks.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.device.config.MessageBuilder;
import app.device.config.WifiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.dialog.ChoiceDialog;
import ui.dialog.DelayButtonDialog;
import ui.dialog.InputDialog;
import ui.dialog.LoadingDialog;
import ui.dialog.MessageDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import util.DelayedTasks;

/**
 * 蓝牙配置网络Activity
 */
public class NetworkRepairBluetoothActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    //{{ UUIDs
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * dispatchCharacteristic picks a handler by which of these two characteristics a notification
     * came from, and onServicesDiscovered enables notifications on both.
     */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    //}}

    private static final int REQUEST_ENABLE_BLUETOOTH = 291;
    /**
     * ensureConnected stores one of these in pendingOp, so retryPendingOp can reopen the step that
     * was blocked for lack of a connection.
     */
    private static final int TYPE_NETWORK_MODE = 1;
    private static final int TYPE_NETWORK_MODE_SSID = 2;
    private static final int TYPE_NETWORK_PASSWORD = 3;

    /**
     * Holds 1, 2 or 4, the values offered by showModeChoice. refreshUi shows the SSID and password
     * rows only for 1, and the tips view only for 2.
     */
    public int networkMode = 1;
    /**
     * An empty ssid counts as unset, so refreshUi clears both rows and disables the password row.
     * ssid also marks the current entry in the SSID chooser and is the fallback text in the manual
     * SSID dialog.
     */
    public String ssid = "";
    public String password = "";

    public TextView networkModeView;
    public TextView ssidView;
    public TextView passwordView;

    public TextView tipsView;

    /**
     * checkBluetoothReady sets bluetoothAdapter. startScan sets leScanner and scanCallback as a
     * pair, and stopScan must get that same callback. addScanResult replaces gatt for each new
     * connection.
     */
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BleScanCallback scanCallback;
    public BluetoothGatt gatt;
    /**
     * Created on the first scan and reused afterwards. Its progress state is set to 0 when a scan
     * starts, 1 after a successful connection, and -1 on scan timeout or failed setup.
     */
    public LoadingDialog waitDialog;

    /**
     * These are boxed Booleans, so the constructor must assign them before any check such as if
     * (scanning) unboxes them; a null would throw.
     */
    public Boolean scanning;
    /**
     * Counts scan starts, so each posted timeout can tell whether it still belongs to the latest
     * scan.
     */
    public int scanCount;
    public Boolean connected;
    /**
     * Once set, each of these makes checkBluetoothReady skip its request: the location permission
     * request or the enable-Bluetooth request.
     */
    public Boolean permissionDenied;
    public Boolean enableDeclined;

    //记下上次响应的消息序号，来过滤重复消息
    public int lastSeq;

    /**
     * Starting lastSeq at -1 lets the first notification through whenever its seq is not -1.
     */
    public NetworkRepairBluetoothActivity() {

        scanning = connected = permissionDenied = enableDeclined = false;
        lastSeq = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initTitleBarViews looks up views. The views must exist
        // before listeners are bound and before refreshUi, because both use those fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_repair_bluetooth);

        onTitleBarReady();

        initTitleBarViews();
        bindClickListeners();

        refreshUi();
    }

    @Override
    public void onDestroy() {
        // Neither stop posts UI work, as the views are going away.
        stopScan(true);
        disconnectGatt(true);
        super.onDestroy();
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        networkModeView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);

        tipsView = findViewById(R.id.tv_tips);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        // The activity is the listener for all three rows, and onClick tells them apart by view
        // id.
        networkModeView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Each target method calls ensureConnected first, so without a connection a tap only
        // brings up the prompt to scan. The password row receives the stored ssid field.
        switch (view.getId()) {
            case R.id.tv_network:
                showModeChoice();
                break;
            case R.id.tv_ssid:
                showSsidChoice();
                break;
            case R.id.tv_password:
                showPasswordDialog(ssid);
                break;
        }
    }

    /**
     * Rebuilds the rows from networkMode, ssid and password. For example, mode 1 with ssid "Home"
     * and password "abc" shows "Home", an enabled password row reading "***", and the mode 1
     * label. Mode 2 hides both rows and shows the tips. Mode 4 hides the rows and the tips.
     */
    public final void refreshUi() {
        setTitle(R.string.network_repair_1_title);

        if (networkMode == 1) {
            if (TextUtils.isEmpty(ssid)) {
                ssidView.setText("");
                passwordView.setText("");
                passwordView.setEnabled(false);
            } else {
                ssidView.setText(ssid);
                passwordView.setEnabled(true);
                if (TextUtils.isEmpty(password)) {
                    passwordView.setText(R.string.IG1_wifi_status_none);
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Shows one asterisk per character, so the length shows but the text does not:
                    // a 3-character password becomes "***".
                    for (int i = 0; i < password.length(); i++) {
                        sb.append("*");
                    }
                    passwordView.setText(sb.toString());
                }
            }
            findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);

            networkModeView.setText(R.string.IG103_network_mode_1);
        } else {
            findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
            findViewById(R.id.tv_password_label).setVisibility(View.GONE);
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        // These checks are separate ifs. The mode-1 branch above sets its own label, modes 2 and 4
        // set theirs here after the rows are hidden, and any other value leaves the label text as
        // it was.
        if (networkMode == 2) {
            networkModeView.setText(R.string.IG103_network_mode_2);
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
        }

        if (networkMode == 4) {
            networkModeView.setText(R.string.IG103_network_mode_4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Calling startScan again reruns checkBluetoothReady, which now passes the permission
        // check.
        startScan();
    }

    /**
     * Confirm sets permissionDenied, finishes the screen and opens the app's settings page. Cancel
     * only dismisses, leaving permissionDenied false, so the next scan asks for the permission
     * again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.perm_location_failed_message))
                .setTitle(getString(R.string.perm_location_failed_title))
                .setSingleButton(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();

                        permissionDenied = true;
                        finish();
                        AppUtils.launchAppDetailsSettings();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shown when the adapter gives no LE scanner and when the user declines the request to enable
     * Bluetooth.
     */
    public final void showBluetoothDisabledDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.IG103_bluetooth_disabled))
                .setSingleButton(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        messageDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        messageDialog.dismiss();
                    }
                })
                .show();
    }

    public final void showNotSupportedDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.err_bluetooth_not_supported))
                .setSingleButton(true)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        messageDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        messageDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Runs its checks in order: the Bluetooth service, the adapter, the LE feature, whether
     * Bluetooth is enabled, and the location permission. It returns false after showing an error
     * or starting a request. The outcome of a request comes back through onActivityResult or
     * onPermissionsGranted, and both call startScan again.
     */
    public final boolean checkBluetoothReady() {

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            showNotSupportedDialog();
            return false;
        }

        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) {
            showNotSupportedDialog();
            return false;
        }
        // Cancels any classic device discovery already in progress on the adapter before the LE
        // scan.
        bluetoothAdapter.cancelDiscovery();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showNotSupportedDialog();
            return false;
        }

        // Once the user has declined to enable Bluetooth, the request is not shown again. The
        // check then passes, and startScan finds no scanner with the adapter off.
        if (!enableDeclined && !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
            return false;
        }

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        // Once permissionDenied is set, this check is skipped and the method returns true even
        // without the permission.
        if (!permissionDenied && !EasyPermissions.hasPermissions(this, permissions)) {
            PermissionRequest.Builder b = new PermissionRequest.Builder(this, 292, permissions)
                    .setRationale(R.string.IG103_location_req)
                    .setTheme(R.style.EasyPermissions);
            EasyPermissions.requestPermissions(b.build());
            return false;
        }

        return true;
    }

    //开启扫描
    public final void startScan() {
        // Every entry point, including the wait dialog's retry button, the connect prompt and the
        // permission and enable results, passes through the readiness check first.
        if (!checkBluetoothReady()) {
            return;
        }

        // No second scan starts while one is running, and no scan starts while a connection is up.
        if (scanning) {
            return;
        }

        if (connected) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();

        // A result must match both the service UUID and the device name to reach the callback.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build();
        filters.add(filter);
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        // A fresh callback for each scan, so stopScan stops exactly the scan it belongs to.
        scanCallback = new BleScanCallback();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, so this branch shows the
        // disabled dialog and no scan starts.
        if (leScanner == null) {
            showBluetoothDisabledDialog();
            return;
        }
        leScanner.startScan(filters, scanSettings, scanCallback);
        scanning = true;

        // The dialog is wired every time: cancel dismisses it, retry runs startScan, and next runs
        // retryPendingOp.
        if (waitDialog == null) {
            waitDialog = new LoadingDialog(this);
        }

        waitDialog.setCancelListener(this::dismissWaitDialog)         //关闭
                .setRetryListener(this::startScan)            //重试
                .setNextListener(this::retryPendingOp)    //下一步
                .setProgressState(0)
                .show();

        // The 15 s timeout is posted on every scan start, including retries. A timeout left from
        // an earlier attempt does nothing; onScanTimeout also ignores it once connected is true.
        int scan = ++scanCount;
        // For example, the first start sets scanCount to 1 and a retry sets it to 2. When the
        // first timeout fires, scan is 1 and scanCount is 2, so nothing happens.
        DelayedTasks.postDelayed(() -> {
            if (scan == scanCount) onScanTimeout();
        }, 15 * 1000);
    }

    public final void stopScan(boolean quiet) {
        // stopScan on a disabled adapter can throw, so the scanner is only stopped while the
        // adapter is on and a scan was actually started. State is cleared in every case, so a
        // later startScan can run.
        if (scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        scanCallback = null;
        scanning = false;
    }

    /**
     * Only the wait dialog's own listeners call this, and startScan has created the dialog by
     * then.
     */
    private void dismissWaitDialog() {
        waitDialog.dismiss();
    }

    // 重试上一次挂起的操作（转到正确的下一步）
    public int pendingOp = -1;

    /**
     * Reopens the step saved by the last ensureConnected call; the initial -1 opens nothing. Each
     * target method calls ensureConnected again, so it prompts once more if still not connected.
     * The wait dialog is dismissed in every case.
     */
    private void retryPendingOp() {
        if (pendingOp == TYPE_NETWORK_MODE) {
            showModeChoice();
        } else if (pendingOp == TYPE_NETWORK_MODE_SSID) {
            showSsidChoice();
        } else if (pendingOp == TYPE_NETWORK_PASSWORD) {
            // Passes the stored ssid field, not an entry picked in the SSID chooser.
            showPasswordDialog(ssid);
        }
        dismissWaitDialog();
    }

    // onTimeout：检查连接状态并报告连接失败
    private void onScanTimeout() {
        // This runs 15 s after posting, so the activity may already be destroyed, or a connection
        // may have finished in the meantime.
        if (isDestroyed()) {
            return;
        }
        if (connected) {
            return;
        }
        if (waitDialog != null) {
            waitDialog.setProgressState(-1)
                    .updateState();
        }
        // Clears scanning, so the wait dialog's retry button can start a fresh scan.
        stopScan(false);
    }

    // selectMode：如果已连接，则显示模式选择；否则，提示连接。
    public final void showModeChoice() {

        // ensureConnected records pendingOp even when the connection is up.
        if (!ensureConnected(TYPE_NETWORK_MODE)) {
            return;
        }

        // Item values are the mode numbers 1, 2 and 4, and the item matching the current
        // networkMode is pre-checked.
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem("", getString(R.string.IG103_network_mode_1), 1, networkMode == 1));
        list.add(new ChoiceItem("", getString(R.string.IG103_network_mode_2), 2, networkMode == 2));
        list.add(new ChoiceItem("", getString(R.string.IG103_network_mode_4), 4, networkMode == 4));

        String title = getString(R.string.IG103_network_mode);

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(title)
                .setItems(list)
                .setOnChoiceSelected(selections -> {
                    onModeChosen(dialog, selections);
                })
                .show();
    }

    private void onModeChosen(ChoiceDialog dialog, List selections) {
        // Only the first selection is read; its value is the mode number.
        int value = ((ChoiceItem) selections.get(0)).getValue();
        confirmMode(value);
        dialog.dismiss();
    }

    /**
     * Null until the first SSID list response arrives; showSsidChoice treats null as an empty
     * list.
     */
    public List<String> ssidList = null;

    public final void showSsidChoice() {

        if (!ensureConnected(TYPE_NETWORK_MODE_SSID)) {
            return;
        }

        List<ChoiceItem> list = new ArrayList<>();
        // The value -1 marks manual entry, and onSsidChosen checks for it. Other items use their
        // index in ssidList, and blank names are skipped without renumbering: ["A", "", "C"] gives
        // items with values 0 and 2.
        list.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));

        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String name = ssidList.get(i);
            if (!TextUtils.isEmpty(name)) {
                list.add(new ChoiceItem("", name, i, name.equals(ssid)));
            }
        }

        String title = getString(R.string.wifi_ssid);
        // Any chooser already open is dismissed first, so a rebuild triggered by parseSsidList
        // replaces it instead of stacking a second one. The choiceDialog field is what
        // parseSsidList checks.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.setTitle(title)
                .setItems(list)
                .setNeutralText(getString(R.string.refresh))
                .setOnChoiceSelected(selections -> onSsidChosen(selections))
                .setOnNeutralListener(this::requestSsidList)
                .show();
        choiceDialog.setCancelable(true);
        choiceDialog.setCanceledOnTouchOutside(true);
    }

    private void onSsidChosen(List selections) {
        ChoiceItem selected = ((ChoiceItem) selections.get(0));
        int value = selected.getValue();
        // The manual entry opens the SSID input dialog. Any other entry goes straight to the
        // password dialog, using the item's text as the SSID.
        if (value == -1) {
            showSsidInputDialog();
        } else {
            showPasswordDialog(selected.getText());
        }
        choiceDialog.dismiss();
    }

    // disconnect：关闭gatt连接，将connected设置为false
    public void disconnectGatt(boolean quiet) {

        // The disconnect is followed by close. connected is cleared only when a gatt object
        // exists, and the field keeps pointing to the closed object until addScanResult replaces
        // it.
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            this.connected = false;
        }

        // Every caller in this class passing false queues the failure check.
        if (!quiet) {
            // Queued through DelayedTasks instead of called inline, so it runs outside the GATT
            // callback that triggered it.
            DelayedTasks.post(this::onConnectTimeout);
        }
    }

    /**
     * writeSucceeded is true only between a queued submit and its reply. A disconnect in that
     * window is reported as failure -1. showNetworkFail and showNetworkSuccess both clear the
     * flag, so each submit reports at most once.
     */
    private void onConnectTimeout() {
        // 如果已提交但连接断开，则报告失败
        if (writeSucceeded) {
            showNetworkFail(-1);
        }
        refreshUi();
    }

    /**
     * Each submit clears this. handleSetResponse fills it from data.ssid in the reply, and
     * showNetworkSuccess uses it to choose its message.
     */
    public String resultSsid = "";

    // getSsidList：将“ getSsidList”命令发送到IOT网关，并将命令响应保存为ssidList
    public final void requestSsidList() {
        // Without a connection, this starts a scan instead of sending anything.
        if (!connected) {
            startScan();
            refreshUi();
            return;
        }
        // The request is a JSON object holding only a seq from MessageBuilder.nextSeq, written to
        // the notify characteristic. Its reply arrives as a notification on that characteristic
        // and is dispatched to parseSsidList.
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID)
                .getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("seq", MessageBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        characteristic.setValue(jsonObj.toString());
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Replaces ssidList each time, never merging. For example, data ["A","B"] gives [A, B]. If
     * data is missing or an element is not a string, the exception stops the loop, and the names
     * read before it are kept.
     */
    public final void parseSsidList(int seq, int ret, JSONObject message) {
        ssidList = new ArrayList<>();
        try {

            JSONArray list = message.getJSONArray("data");

            for (int i = 0; i < list.length(); i++) {
                ssidList.add(list.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only an open chooser is rebuilt; otherwise the new list is used the next time
        // showSsidChoice runs.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            showSsidChoice();
        }
    }

    public boolean writeSucceeded = false;

    /**
     * The mode is stored and shown before confirmation, so the screen shows the new mode even if
     * the user cancels. Modes 2 and 4 ask for confirmation with a 3 s delay on the button, then
     * submit with empty SSID and password. Mode 1 goes on to the SSID chooser.
     */
    public final void confirmMode(int mode) {
        networkMode = mode;
        refreshUi();
        if (mode == 4 || mode == 2) {
            DelayButtonDialog dialog = new DelayButtonDialog(this);
            dialog.setOkDelay(3)
                    .setOkFormat(getString(R.string.format_go_on_delay))
                    .setPositiveText(getString(R.string.go_on))
                    .setTitle(getString(R.string.makesure))
                    .setSingleButton(false)
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();

                            //网络修复 提交
                            submitNetwork(mode, "", "");
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });

            // Only mode 2 gets its own confirmation text; mode 4 uses the other message.
            if (mode == 2) {
                dialog.setMessage(getString(R.string.IG103_confirm_ap));
            } else {
                dialog.setMessage(getString(R.string.IG103_confirm_eth));
            }

            dialog.show();
        } else {
            showSsidChoice();
        }
    }

    // doSubmit：通过选定的模式提交并等待命令响应
    public final void submitNetwork(int mode, String ssid, String password) {
        // The loading indicator stays up until showNetworkFail or showNetworkSuccess hides it.
        showLoading();

        resultSsid = "";
        String message = MessageBuilder.buildNetworkConfig("", mode, ssid, password);
        // Needs an open gatt with the service present; callers reach this only after
        // ensureConnected has passed.
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID)
                .getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        characteristic.setValue(message);

        // This records only that the write was queued locally. The outcome arrives later as a
        // notification handled by handleSetResponse; a write not queued fails at once.
        writeSucceeded = gatt.writeCharacteristic(characteristic);
        if (!writeSucceeded) {
            showNetworkFail(-1);
        }
    }

    /**
     * -1 covers local failures, meaning a write that was not queued or a disconnect while waiting.
     * 101 to 105 are device ret codes, each with its own string. Any other code sets no message.
     */
    public final void showNetworkFail(int error) {
        hideLoading();
        writeSucceeded = false;

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.error))
                .setSingleButton(true)
                .setPositiveText(getString(R.string.cancel));

        if (error == -1) {
            dialog.setMessage(getString(R.string.IG103_network_fail_1));
        } else if (error == 101) {
            dialog.setMessage(getString(R.string.IG103_network_fail_101));
        } else if (error == 102) {
            dialog.setMessage(getString(R.string.IG103_network_fail_102));
        } else if (error == 103) {
            dialog.setMessage(getString(R.string.IG103_network_fail_103));
        } else if (error == 104) {
            dialog.setMessage(getString(R.string.IG103_network_fail_104));
        } else if (error == 105) {
            dialog.setMessage(getString(R.string.IG103_network_fail_105));
        }

        dialog.show();
    }

    public DelayButtonDialog resultDialog;

    public final void showNetworkSuccess() {
        hideLoading();
        // Clearing the flag means a disconnect after success does not also report failure through
        // onConnectTimeout.
        writeSucceeded = false;

        resultDialog = new DelayButtonDialog(this);
        resultDialog.setTitle(getString(R.string.tips))
                .setPositiveText(getString(R.string.makesure));
        // Either message keeps the OK button locked for 15 s. The SSID returned by the device, if
        // any, is formatted into the first one.
        if (!TextUtils.isEmpty(resultSsid)) {
            resultDialog.setOkDelay(15)
                    .setMessage(String.format(getString(R.string.IG103_network_success_ap), resultSsid));
        } else {
            resultDialog.setOkDelay(15)
                    .setMessage(getString(R.string.network_repair_bluetooth_success_message));
        }
        resultDialog.setOkFormat(getString(R.string.format_ok_delay))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming closes the screen, and onDestroy then stops the scan and
                        // closes the connection.
                        resultDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        resultDialog.dismiss();
                    }
                });

        // Skipped while the activity is finishing; the dialog is built but not shown.
        if (!isFinishing()) {
            resultDialog.show();
        }
    }

    // handleSetResponse：显示UI反馈
    public final void handleSetResponse(int seq, int ret, JSONObject message) {
        // A nonzero ret is passed on as the error code, so ret 103 shows the 103 failure message.
        if (ret != 0) {
            showNetworkFail(ret);
            return;
        }

        // Both data and its ssid are optional; without them resultSsid stays empty and the generic
        // success message is used.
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

        showNetworkSuccess();
    }

    /**
     * The ssid parameter hides the field of the same name. The input starts with the stored
     * password field, allows at most 31 characters, and is trimmed before a mode-1 submit.
     */
    public final void showPasswordDialog(String ssid) {

        if (!ensureConnected(TYPE_NETWORK_PASSWORD)) {
            return;
        }

        String title = getString(R.string.IG1_wifi_password);
        String hint = getString(R.string.password_hint_wifi);
        String ok = getString(R.string.save);

        InputDialog dialog = new InputDialog(this);
        dialog.setText(password)
                .setTitle(title)
                .setHint(hint)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setPositiveText(ok)
                .setMaxLength(31)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        // This local hides the password field, so submitting does not change what
                        // refreshUi shows.
                        String password = dialog.getText().trim();
                        dialog.dismiss();

                        //网络修复：提交
                        submitNetwork(1, ssid, password);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    //提示用户进行连接
    public final boolean ensureConnected(int op) {
        // pendingOp is saved before the check, so retryPendingOp replays the most recent request.
        // The prompt's continue button unlocks after a 5 s countdown and starts a scan.
        pendingOp = op;
        if (!connected) {
            DelayButtonDialog dialog = new DelayButtonDialog(this);
            dialog.setMessage(getString(R.string.IG103_network_bluetooth))
                    .setTitle(getString(R.string.tips))
                    .setPositiveText(getString(R.string.go_on))
                    .setSingleButton(false)
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            startScan();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
            dialog.setOkDelay(5)
                    .setOkFormat(getString(R.string.format_go_on_delay))
                    .show();

            return false;
        }
        return true;
    }

    public ChoiceDialog choiceDialog;

    /**
     * Prefills the phone's current SSID when it is on a 2.4 GHz network, otherwise the stored
     * ssid. The entry is capped at 31 characters, trimmed, then passed to the password dialog.
     */
    public final void showSsidInputDialog() {
        String currentSsid = "";

        if (WifiUtils.isConnectedTo24Ghz(this)) {
            currentSsid = WifiUtils.getCurrentSsid(this);
        }
        if (TextUtils.isEmpty(currentSsid)) {
            currentSsid = this.ssid;
        }

        String title = getString(R.string.IG1_wifi_ssid);
        String ok = getString(R.string.next);
        String hint = getString(R.string.case_sensitive);

        InputDialog dialog = new InputDialog(this);

        dialog.setTitle(title)
                .setPositiveText(ok)
                .setHint(hint)
                .setMaxLength(31)
                .setText(currentSsid)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String value = dialog.getText().trim();
                        dialog.dismiss();

                        showPasswordDialog(value);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acceptance starts the scan. Refusal sets enableDeclined, so checkBluetoothReady stops
        // asking.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                startScan();
            } else {
                //提示用户打开蓝牙
                showBluetoothDisabledDialog();
                enableDeclined = true;
            }
        }
    }

    //region Dispatcher：根据源分配消息
    public class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every match goes to addScanResult, which stops scanning and connects.
            addScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        public final void addScanResult(ScanResult result) {
            // The scan is stopped on the first matching result, before connecting. A result
            // already queued still arrives, so an earlier connection still pending is closed
            // before gatt is replaced.
            stopScan(false);
            BluetoothDevice bleDevice = result.getDevice();
            disconnectGatt(true);
            // autoConnect false makes a direct connection attempt. A new GattClientCallback is
            // created for each connection.
            gatt = bleDevice.connectGatt(NetworkRepairBluetoothActivity.this, false, new GattClientCallback());
        }
    }

    public class GattClientCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            //处理错误并清除
            if (status == BluetoothGatt.GATT_FAILURE) {
                // Any non-success status closes the connection and queues onConnectTimeout.
                disconnectGatt(false);
                return;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGatt(false);
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Once connected, an MTU of 512 is requested, and onMtuChanged starts service
                // discovery whatever the MTU status is.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A normal disconnect also closes the gatt and queues the failure check.
                disconnectGatt(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Failed discovery closes the connection and queues the failure check.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGatt(false);
                return;
            }

            // The device conversation started
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Notifications are enabled on both characteristics. connected stays true only
                    // when both succeed, so if the notify characteristic is absent the write
                    // characteristic's result decides.
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                }
                // The notify characteristic has to succeed as well for connected to stay true.
                characteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = connected && gatt.setCharacteristicNotification(characteristic, true);
                    // The SSID list is requested as soon as both notifications are enabled.
                    if (connected) {
                        requestSsidList();
                    }
                }
            }

            // Runs after every successful discovery, so the wait dialog moves to state 1 or -1
            // based on connected.
            DelayedTasks.post(this::showConnectResult);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // The value is decoded as UTF-8 JSON and must contain integer ret and seq fields;
            // anything else is dropped.
            byte[] array = characteristic.getValue();
            String json = new String(array, StandardCharsets.UTF_8);

            JSONObject message;
            try {
                message = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            int ret, seq;
            try {
                ret = message.getInt("ret");
                seq = message.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // 检查重复的消息！
            if (seq == lastSeq) {
                return;
            }

            lastSeq = seq;
            // Dispatch waits 200 ms through DelayedTasks, and the characteristic's UUID is read
            // only when it runs.
            DelayedTasks.postDelayed(() -> {
                dispatchCharacteristic(characteristic, seq, ret, message);
            }, 200);
        }

        /**
         * waitDialog exists here because startScan creates it before any connection starts.
         */
        private void showConnectResult() {
            if (connected) {
                waitDialog.setProgressState(1);
            } else {
                waitDialog.setProgressState(-1);
            }
            waitDialog.updateState();
        }

        // 根据特征/源将消息分配给相应的消息处理程序
        private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject message) {
            // Replies on the write characteristic go to handleSetResponse, and replies on the
            // notify characteristic go to parseSsidList; other UUIDs are ignored.
            if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
                handleSetResponse(seq, ret, message);
            } else if (characteristic.getUuid().equals(NOTIFY_CHARACTERISTIC_UUID)) {
                parseSsidList(seq, ret, message);
            }
        }
    }
    //endregion
}
