/*
 * Shows one gateway device's settings and changes them over two channels: room changes and device
 * queries go through DeviceControl, and their replies arrive in onMessageReceived or
 * onMqttEventCode, matched by the deviceInfoSeq and setRoomSeq fields. Network settings go over
 * Bluetooth LE instead. The network, SSID and password actions pass through ensureConnected, which
 * records the wanted action in pendingOp and, without a link, offers to start a filtered scan. The
 * first match is connected, its MTU raised, services discovered and notifications enabled on the
 * config and SSID characteristics before connected turns true. Notifications are parsed as JSON,
 * consecutive duplicate seqs dropped, and the rest routed to the config or SSID-list handler.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.app.Activity;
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
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.JsonUtils;
import app.device.config.MessageBuilder;
import app.device.config.WifiUtils;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import ui.dialog.ChoiceDialog;
import ui.dialog.DelayButtonDialog;
import ui.dialog.InputDialog;
import ui.dialog.LoadingDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RoomChoiceDialog;

import util.ArrayUtils;
import util.DelayedTasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Implements the EasyPermissions callbacks so the location permission result requested in
 * checkBluetoothEnvironment lands in onPermissionsGranted or onPermissionsDenied.
 */
public class IG103Activity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Set only when the user confirms the permission-denied dialog; once true,
	 * checkBluetoothEnvironment stops asking for location permission and reports the environment
	 * as ready.
	 */
	public Boolean permissionDenied = false;
	/**
	 * Set when the enable-Bluetooth request returns anything but RESULT_OK; afterwards
	 * checkBluetoothEnvironment skips that prompt, so startScan reaches its null-scanner check
	 * instead.
	 */
	public Boolean bluetoothEnableDenied = false;

	/**
	 * True from onScanStarted until stopScan; startScan returns early while it is set, so only one
	 * scan runs at a time.
	 */
	public Boolean scanning = false;
	/**
	 * Incremented once per scan started; each 15 s timeout captures the value at its start and
	 * acts only if no newer scan has begun since.
	 */
	public int scanCount;
	/**
	 * Turns true only in onServicesDiscovered after notifications were enabled on both
	 * characteristics, and is cleared by disconnectGatt when a gatt exists. It gates
	 * ensureConnected, startScan and queryWifiModel.
	 */
	public Boolean connected = false;
	/**
	 * Seq of the last notification accepted; starting at -1, the first message passes unless it
	 * carries seq -1. Shared by both characteristics.
	 */
	public int lastSeq = -1;

	/**
	 * Used both as the scan filter and as the service looked up after discovery; the two
	 * characteristic UUIDs below are looked up inside it.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
	/**
	 * The config characteristic carries network-config writes and their responses; the SSID
	 * characteristic carries SSID-list requests and the list replies.
	 */
	public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
	public static final UUID SSID_CHARACTERISTIC_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

	// 广播相关类
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothLeScanner leScanner;
	public ScanCallback2 scanCallback;
	/**
	 * Created on the first scan and reused for later ones; onGattReady and onProgressNext use it
	 * without a null check, relying on a scan having created it.
	 */
	public LoadingDialog progressDialog;
	public ChoiceDialog ssidDialog;
	public DelayButtonDialog refreshDialog;
	// 可为null的BLE相关类
	public BluetoothGatt gatt;
	
	/**
	 * Last action asked for through ensureConnected (-1 before any), replayed by onProgressNext
	 * once the user moves on from the progress dialog.
	 */
	public int pendingOp=-1;

	private static final int OP_NETWORK = 1;
	private static final int OP_SSID_LIST = 2;
	private static final int OP_PASSWORD = 3;
	
	/**
	 * Seq returned by DeviceControl for the latest device query and room change, -1 when the
	 * request was not sent; replies are matched against these values.
	 */
	public int deviceInfoSeq=-1;
	public int setRoomSeq=-1;
	
	public DeviceBean device;
	public PlaceSettingsBean placeSettings;
	/**
	 * Stays null until the first SSID-list reply, so showSsidList then offers only the
	 * manual-entry item.
	 */
	public List<String> ssidList = null;
	/**
	 * Cleared on each submit and filled from data.ssid in a successful config response;
	 * showConfigSuccess picks its message and delay by whether it is empty.
	 */
	public String connectedSsid="";

	public TextView tvMode;
	public TextView tvRoom;
	public TextView tvStatus;
	public TextView tvNetwork;
	public TextView tvSsid;
	public TextView tvPassword;
	public TextView tvTips;

	/**
	 * Parses the placeSettings and device beans from the launching intent's JSON extras; refreshUi
	 * and queryDeviceInfo read both, so this has to run first.
	 */
	@Override
	public void onTitleBarReady() {
		super.onTitleBarReady();

		Intent i = getIntent();
		placeSettings = new Gson().fromJson(i.getStringExtra("placeSettings"), PlaceSettingsBean.class);
		device = new Gson().fromJson(i.getStringExtra("device"), DeviceBean.class);
	}

	@Override
	public void initTitleBarViews(){
		super.initTitleBarViews();
		tvMode = findViewById(R.id.tv_mode);
		tvRoom = findViewById(R.id.tv_room);
		tvStatus = findViewById(R.id.tv_status);
		tvNetwork = findViewById(R.id.tv_network);
		tvSsid = findViewById(R.id.tv_ssid);
		tvPassword = findViewById(R.id.tv_password);
		tvTips = findViewById(R.id.tv_tips);
		
	}

	@Override
	public void bindClickListeners() {
		super.bindClickListeners();
		tvRoom.setOnClickListener(this);
		tvNetwork.setOnClickListener(this);
		tvSsid.setOnClickListener(this);
		tvPassword.setOnClickListener(this);
	}

	/**
	 * Views are found and listeners bound before refreshUi fills them; queryDeviceInfo then asks
	 * for fresh state, whose reply replaces device and redraws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ig103);
		

		onTitleBarReady();
		initTitleBarViews();
		bindClickListeners();

		refreshUi();
		
		queryDeviceInfo();
	}

	@Override
	public void onDestroy() {
		// Neither stop posts UI work, as the views are going away.
		stopScan(true);
		disconnectGatt(true);
		super.onDestroy();
	}

	/**
	 * Forwarding to EasyPermissions lets it call onPermissionsGranted or onPermissionsDenied for
	 * request code 292.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		new StringBuilder().append("onActivityResult:requestCode=").append(requestCode).append(",resultCode=").append(resultCode);
		// 291 is the request code checkBluetoothEnvironment uses for the enable-Bluetooth intent;
		// success retries the scan, anything else sets the flag so the prompt is not shown again.
		if (requestCode == 291) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				startScan();
			} else {
				// User did not enable Bluetooth or an error occurred
				showBluetoothDisabledDialog();
				bluetoothEnableDenied = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The SSID and password rows, like the network row, end in methods that call
		// ensureConnected before opening their editor.
		switch (v.getId()) {
		case R.id.tv_room:
			showRoomDialog();
			break;
		case R.id.tv_network:
			showNetworkModeDialog();
			break;
		case R.id.tv_ssid:
			showSsidList();
			break;
		case R.id.tv_password:
			showPasswordDialog(device.getWifiSsid());
			break;
		}

	}

	/**
	 * Only acts when the base class accepts the message. A reply without "ret" counts as a
	 * failure, since ret defaults to 1. Example: {"seq":7,"ret":0,"data":{"list":[d]}} with
	 * deviceInfoSeq 7 makes d the new device and redraws. An empty list leaves device and any
	 * refresh dialog unchanged. Once the base class accepts it, the method returns true even when
	 * the seq matches neither request.
	 */
	@Override
	public boolean onMessageReceived(int flag, String topic, JSONObject data) throws JSONException {
		if (super.onMessageReceived(flag, topic, data)) {
			int seq = data.getInt("seq");
			int ret=1;
			if(data.has("ret")) {
				ret=data.getInt("ret");
			}
			if(seq==deviceInfoSeq) {
				if(ret!=0) {
					showDeviceInfoError();
				}else {
					JSONObject dataJson = data.getJSONObject("data");
					List<DeviceBean> list = new Gson().fromJson(dataJson.getJSONArray("list").toString(), new TypeToken<List<DeviceBean>>() { }.getType());
					if(list!=null && list.size()>0) {
						
						device = list.get(0);
						refreshUi();
						// Closes the dialog opened by showConfigSuccess once a successful query
						// has redrawn the screen.
						if(refreshDialog!=null && refreshDialog.isShowing()) {
							refreshDialog.dismiss();
						}
					}					
				}
			}else if(seq==setRoomSeq) {
				onRoomSetResult(ret==0);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onMqttEventCode(int seq) {
		super.onMqttEventCode(seq);
		if(seq==deviceInfoSeq) {
			showDeviceInfoError();
		}else if(seq==setRoomSeq) {
			onRoomSetResult(false);
		}
	}

	@Override
	public void onMqttEvent(int eventCode, String desc) {
		super.onMqttEvent(eventCode, desc);
		queryDeviceInfo();
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		new StringBuilder().append("onPermissionsGranted:").append(ArrayUtils.join(perms.toArray()));
		startScan();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		new StringBuilder().append("onPermissionsDenied:").append(ArrayUtils.join(perms.toArray()));
		MessageDialog dialog = new MessageDialog(this);
		dialog.setMessage(getString(R.string.perm_location_failed_message)).setTitle(getString(R.string.perm_location_failed_title)).setCancelable(true).setListener(new MessageDialog.ConfirmDialogListener() {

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

		}).show();
	}

	/**
	 * A -1 seq means the query was not sent, so the error is shown at once; otherwise the outcome
	 * arrives through onMessageReceived or onMqttEventCode.
	 */
	public final void queryDeviceInfo() {
		deviceInfoSeq = DeviceControl.queryDevice(device.getSn());
		if (deviceInfoSeq == -1) {
			showDeviceInfoError();
		}
	}

	public final void showDeviceInfoError() {
		String message = ErrorMessages.getStringOrError(this, R.string.err_get_device);
		showLongToast(message);
	}

	/**
	 * Preselects the room the device is currently in, looked up through placeSettings.
	 */
	public final void showRoomDialog() {
		final RoomChoiceDialog d = new RoomChoiceDialog(this, placeSettings.getRooms());
		d.setSelected(placeSettings.findRoom(device.getRoom()));
		d.setSelectListener(roomBean -> {
			onRoomChosen(d, roomBean);
		}).show();
	}
	
	/**
	 * The picker closes before submitRoom shows the loading indicator.
	 */
	private void onRoomChosen(RoomChoiceDialog dialog, RoomBean roomBean) {
		new StringBuilder().append("onPositive: room=").append(JsonUtils.toJson(roomBean));
		dialog.dismiss();
		submitRoom(roomBean);
	}

	public final void submitRoom(RoomBean roomBean) {
		showLoading();
		// -1 means the request was not sent. The result then arrives through onMessageReceived or
		// onMqttEventCode.
		setRoomSeq = DeviceControl.setRoom(device.getSn(), roomBean.getId());
		if (setRoomSeq == -1) {
			onRoomSetResult(false);
		}
	}
	
	/**
	 * On success the device is queried again so the room label is redrawn from the reply; failure
	 * only shows a toast and leaves device unchanged.
	 */
	public final void onRoomSetResult(boolean success) {
		hideLoading();
		if (success) {
			showShortToast(R.string.set_room_success);
			queryDeviceInfo();
		} else {
			showLongToast(ErrorMessages.getStringOrError(this, R.string.err_set_room));
		}
	}

	/**
	 * The second option appears only when the device is the place manager; each item is checked
	 * when it matches the current networkType, and its value is the mode passed on.
	 */
	public final void showNetworkModeDialog() {
		if (!ensureConnected(OP_NETWORK)) {
			return;
		}
		List<ChoiceItem> list = new ArrayList<>();
		list.add(new ChoiceItem("", getString(R.string.IG103_network_mode_1), 1, device.getNetworkType() == 1));

		if (device.isPlaceManager()) {
			list.add(new ChoiceItem("", getString(R.string.IG103_network_mode_2), 2, device.getNetworkType() == 2));
		}
		list.add(new ChoiceItem("", getString(R.string.IG103_network_mode_4), 4, device.getNetworkType() == 4));

		String title = getString(R.string.IG103_network_mode);
		final ChoiceDialog dialog = new ChoiceDialog(this);
		dialog.setTitle(title).setItems(list).setOnChoiceSelected(selected -> {
			onNetworkModeChoice(dialog, selected);
		}).show();
	}

	/**
	 * Uses the first selected item as the chosen mode.
	 */
	private void onNetworkModeChoice(ChoiceDialog dialog, List<ChoiceItem> list) {
		onNetworkModeChosen(list.get(0).getValue());
		dialog.dismiss();
	}

	/**
	 * Modes 2 and 4 need no SSID: a confirm dialog whose OK unlocks after 3 s submits them with
	 * empty SSID and password. Any other mode goes to the SSID list, which leads to the password
	 * dialog.
	 */
	public final void onNetworkModeChosen(int networkMode) {
		if (networkMode == 4 || networkMode == 2) {
			DelayButtonDialog d = new DelayButtonDialog(this);
			d.setOkDelay(3).setOkFormat(getString(R.string.format_go_on_delay)).setPositiveText(getString(R.string.go_on)).setTitle(getString(R.string.makesure)).setCancelable(false).setListener(new MessageDialog.ConfirmDialogListener() {

				@Override
				public void onConfirm() {
					d.dismiss();
					submitNetworkConfig(networkMode, "", "");
				}

				@Override
				public void onCancel() {
					d.dismiss();
				}
			});
			if (networkMode == 2) {
				d.setMessage(getString(R.string.IG103_confirm_ap));
			} else {
				d.setMessage(getString(R.string.IG103_confirm_eth));
			}
			d.show();
		} else {
			showSsidList();
		}
	}

	/**
	 * The first item, value -1, opens manual entry; the others take their index in ssidList as
	 * value. Empty names are skipped but still advance the index, so ["a","","b"] gives values -1,
	 * 0, 2. An open list is dismissed first, so a refresh replaces it.
	 */
	public final void showSsidList() {
		if (!ensureConnected(OP_SSID_LIST)) {
			return;
		}
		List<ChoiceItem> list = new ArrayList<>();
		list.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));
		int i = 0;

		while (ssidList != null && i < ssidList.size()) {
			String ssid = ssidList.get(i);
			if (!TextUtils.isEmpty(ssid)) {
				list.add(new ChoiceItem("", ssid, i, ssid.equals(device.getWifiSsid())));
			}
			i++;
		}

		String title = getString(R.string.wifi_ssid);
		new StringBuilder().append("choiceSsid: itemCount=").append(list.size());
		if (ssidDialog != null && ssidDialog.isShowing()) {
			ssidDialog.dismiss();
		}
		ssidDialog = new ChoiceDialog(this);
		ssidDialog.setTitle(title).setItems(list).setNeutralText(getString(R.string.refresh)).setOnChoiceSelected(selected -> {
			onSsidListChosen(selected);
		}).setOnNeutralListener(() -> {
			onSsidRefresh();
		}).show();
		// Cancel behaviour is set after show, on the dialog instance just shown.
		ssidDialog.setCancelable(true);
		ssidDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Value -1 means manual entry; any other item's text is used as the SSID.
	 */
	private void onSsidListChosen(List<ChoiceItem> list) {
		ChoiceItem choiceItem = list.get(0);
		if (choiceItem.getValue() == -1) {
			showSsidInput();
		} else {
			showPasswordDialog(choiceItem.getText());
		}
		ssidDialog.dismiss();
	}

	/**
	 * Prefills with the phone's current SSID only when WifiUtils reports a 2.4 GHz connection,
	 * otherwise with the device's stored SSID. The local connectedSsid shadows the field, which
	 * stays untouched.
	 */
	public final void showSsidInput() {
		// Do input directly
		String ssid = "";
		if (WifiUtils.isConnectedTo24Ghz(this)) {
			ssid = WifiUtils.getCurrentSsid(this);
		}
		String connectedSsid = TextUtils.isEmpty(ssid) ? device.getWifiSsid() : ssid;
		final InputDialog inputDialog = new InputDialog(this);
		inputDialog.setTitle(getString(R.string.IG1_wifi_ssid)).setPositiveText(getString(R.string.next)).setHint(getString(R.string.case_sensitive)).setMaxLength(31).setText(connectedSsid).setCallback(new InputDialog.InputDialogCallback() {
			@Override
			public void onConfirm() {
				String value = inputDialog.getText().trim();
				inputDialog.dismiss();
				showPasswordDialog(value);
			}

			@Override
			public void onCancel() {
				inputDialog.dismiss();
			}
		}).show();

	}

	private void onSsidRefresh() {
		queryWifiModel();
	}

	/**
	 * Without a link this starts a scan and redraws; with one it requests the list, whose reply
	 * comes back as an SSID-characteristic notification handled by handleSsidList.
	 */
	public final void queryWifiModel() {
		if (!connected) {
			startScan();
			refreshUi();
		} else {
			requestSsidList();
		}
	}

	/**
	 * Reached only while connected is true, which onServicesDiscovered sets only after finding the
	 * service and SSID characteristic. The payload is just {"seq":n} with the next MessageBuilder
	 * seq.
	 */
	private void requestSsidList() {
		BluetoothGattCharacteristic ssidCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(SSID_CHARACTERISTIC_UUID);
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("seq", MessageBuilder.nextSeq());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ssidCharacteristic.setValue(jObj.toString());
		new StringBuilder().append("getSsidList:").append(jObj);
		gatt.writeCharacteristic(ssidCharacteristic);
	}

	/**
	 * Each reply replaces the whole list; a parse error keeps the entries read before it. The
	 * dialog is rebuilt only if one is showing, so a refresh updates it in place; otherwise the
	 * list waits for the next showSsidList.
	 */
	public final void handleSsidList(int seq, int ret, JSONObject jObj) {
		ssidList = new ArrayList<>();
		try {
			JSONArray data = jObj.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				ssidList.add(data.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (ssidDialog != null && ssidDialog.isShowing()) {
			showSsidList();
		}
	}

	/**
	 * Prefills the device's stored password whatever SSID was chosen; the trimmed entry is
	 * submitted as mode 1 with that SSID.
	 */
	public final void showPasswordDialog(String ssid) {
		if (!ensureConnected(OP_PASSWORD)) {
			return;
		}
		final InputDialog inputDialog = new InputDialog(this);
		inputDialog.setText(device.getWifiPassword()).setTitle(getString(R.string.IG1_wifi_password)).setHint(getString(R.string.password_hint_wifi)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD).setPositiveText(getString(R.string.save)).setMaxLength(31).setCallback(new InputDialog.InputDialogCallback() {
			@Override
			public void onConfirm() {
				String password = inputDialog.getText().trim();
				inputDialog.dismiss();
				submitNetworkConfig(1, ssid, password);
			}

			@Override
			public void onCancel() {
				inputDialog.dismiss();
			}
		}).show();
	}

	/**
	 * Checks run in order: BluetoothManager, adapter, LE support, adapter enabled, fine location
	 * permission. A failed hardware check shows the not-supported dialog. Enabling or permission
	 * prompts return false and later call startScan again through onActivityResult or the
	 * permission callbacks. True only when every step passes or was skipped by its denial flag.
	 */
	public final boolean checkBluetoothEnvironment() {
		BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);

		if (bluetoothManager == null) {
			showBluetoothNotSupported();
			return false;
		} else {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				showBluetoothNotSupported();
				return false;
			} else {
				// Stops any classic Bluetooth discovery before the LE scan begins.
				bluetoothAdapter.cancelDiscovery();
				if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					showBluetoothNotSupported();
					return false;
				} else {
					if (!bluetoothEnableDenied && !bluetoothAdapter.isEnabled()) {
						// 弹出对话框提示用户是后打开
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 291);
						return false;
					} else {
						String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
						if (!permissionDenied && !EasyPermissions.hasPermissions(this, perms)) {
							EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, perms).setRationale(R.string.IG103_location_req).setTheme(R.style.EasyPermissions).build());
							return false;
						} else {
							return true;
						}
					}
				}
			}
		}
	}

	public final void showBluetoothDisabledDialog() {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(getString(R.string.warning)).setMessage(getString(R.string.IG103_bluetooth_disabled)).setCancelable(true).setListener(new MessageDialog.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				dialog.dismiss();
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		}).show();
	}

	public final void showBluetoothNotSupported() {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(getString(R.string.error)).setMessage(getString(R.string.err_bluetooth_not_supported)).setCancelable(true).setListener(new MessageDialog.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				dialog.dismiss();
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Guards run in order: environment ready, no scan running, no link up; any failure leaves
	 * things as they are.
	 */
	public final void startScan() {
		if (!checkBluetoothEnvironment()) {
			return;
		}
		if (scanning) {
			return;
		}
		if (connected) {
			return;
		}

		List<ScanFilter> scanFilters = new ArrayList<>();
		// Matches only advertisements with both SERVICE_UUID and the name "IoT_Gateway", scanned
		// in low-power mode.
		scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).setDeviceName("IoT_Gateway").build());
		ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
		scanCallback = new ScanCallback2();
		leScanner = bluetoothAdapter.getBluetoothLeScanner();
		// With Bluetooth off (its enable prompt declined) the adapter has no scanner.
		if (leScanner == null) {
			showBluetoothDisabledDialog();
			return;
		}
		leScanner.startScan(scanFilters, scanSettings, scanCallback);
		onScanStarted();
	}

	/**
	 * The progress dialog is reused across scans, with its listeners rebound and its state reset
	 * to 0 on each start.
	 */
	private void onScanStarted() {
		scanning = true;
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		progressDialog.setCancelListener(() -> {
			dismissProgressDialog();
		}).setRetryListener(() -> {
			retryScan();
		}).setNextListener(() -> {
			onProgressNext();
		}).setProgressState(0).show();
		// Give up scanning if nothing is connected after 15 seconds; a retry's newer scan ignores
		// this timeout
		int scan = ++scanCount;
		DelayedTasks.postDelayed(() -> {
			if (scan == scanCount) onScanTimeout();
		}, 15000L);
	}

	/**
	 * Fires 15 s after the latest scan started. If the activity is gone or a link came up it does
	 * nothing, otherwise it shows the failed state and stops scanning.
	 */
	private void onScanTimeout() {
		if (isDestroyed()) {
			return;
		}
		if (connected) {
			return;
		}
		if (progressDialog != null) {
			progressDialog.setProgressState(-1).updateState();
		}
		stopScan(false);
	}

	/**
	 * After a timeout stopScan has cleared scanning, so this starts a new scan with a higher
	 * scanCount, which voids the earlier timeout.
	 */
	private void retryScan() {
		startScan();
	}

	private void dismissProgressDialog() {
		progressDialog.dismiss();
	}

	/**
	 * Each result goes to handleScanResult; a scan failure only builds a log string and changes no
	 * state.
	 */
	public class ScanCallback2 extends ScanCallback {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			handleScanResult(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			new StringBuilder().append("BLE Scan Failed with code ").append(errorCode);
		}

		public final void handleScanResult(ScanResult result) {
			new StringBuilder().append("addScanResult:").append(result);
			// The first matching advertisement stops the scan and is connected to directly. The
			// filter allows only devices named "IoT_Gateway" that advertise SERVICE_UUID.
			// autoConnect is false, so this is a single direct connection attempt. A result
			// already queued still arrives, so an earlier connection still pending is closed
			// before it is replaced.
			stopScan(false);
			BluetoothDevice bluetoothDevice = result.getDevice();
			disconnectGatt(true);
			gatt = bluetoothDevice.connectGatt(IG103Activity.this, false, new GattCallback());
		}
	}

	/**
	 * The scanner is stopped only while scanning and while adapter and scanner are present and
	 * Bluetooth is on.
	 */
	public final void stopScan(boolean quiet) {
		if (scanning) {
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && leScanner != null) {
				leScanner.stopScan(scanCallback);
			}
		}
		// Clearing the callback and flag even when nothing was scanning lets startScan start a
		// fresh scan after a timeout or a match. A later stopScan then has no callback to pass.
		scanCallback = null;
		scanning = false;
	}

	/**
	 * Runs the link setup as a chain: connected state requests a 512-byte MTU, the MTU result
	 * starts service discovery, discovery enables notifications and readies the UI. A non-success
	 * status or a disconnect calls disconnectGatt(false), which posts onConfigRetry.
	 */
	public class GattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			new StringBuilder().append("GattClientCallback.onConnectionStateChange: status=").append(status).append(",newState=").append(newState);
			super.onConnectionStateChange(gatt, status, newState);
			if (status == BluetoothGatt.GATT_FAILURE) {
				disconnectGatt(false);
				return;
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				disconnectGatt(false);
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.requestMtu(512);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				disconnectGatt(false);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			new StringBuilder().append("GattClientCallback.onMtuChanged: mtu=").append(mtu).append(", status=").append(status);
			// Discovery starts whatever status the MTU request got, so a refused MTU does not stop
			// setup.
			gatt.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			new StringBuilder().append("onServicesDiscovered status:").append(status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				disconnectGatt(false);
				return;
			}
			// If the service is missing, connected is left as it was and onGattReady still runs.
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			if (service != null) {
				BluetoothGattCharacteristic configCharacteristic = service.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
				if (configCharacteristic != null) {
					configCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					connected = gatt.setCharacteristicNotification(configCharacteristic, true);
				}
				BluetoothGattCharacteristic ssidCharacteristic = service.getCharacteristic(SSID_CHARACTERISTIC_UUID);
				if (ssidCharacteristic != null) {
					ssidCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					// connected stays true only when notifications were enabled for the config
					// characteristic too. The SSID list is requested only once both succeed.
					connected = connected && gatt.setCharacteristicNotification(ssidCharacteristic, true);
					if (connected) {
						requestSsidList();
					}
				}
			}

			// The progress-dialog update is handed to DelayedTasks rather than done inside this
			// callback.
			DelayedTasks.post(this::onGattReady);
		}

		/**
		 * State 1 lets the user continue to the pending operation; -1 shows the failed state.
		 */
		private void onGattReady() {
			if (connected) {
				progressDialog.setProgressState(1);
			} else {
				progressDialog.setProgressState(-1);
			}
			progressDialog.updateState();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			byte[] value = characteristic.getValue();
			String message = new String(value, StandardCharsets.UTF_8);
			new StringBuilder().append("Received message(").append(value.length).append("): ").append(message);

			JSONObject resp = null;
			int retValue;
			int seq = 0;
			try {
				resp = new JSONObject(message);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			try {
				retValue = resp.getInt("ret");
				seq = resp.getInt("seq");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			if (seq == lastSeq) {
				return;
			}
			lastSeq = seq;
			JSONObject finalResp = resp;
			final int finalRet = retValue;
			final int finalSeq = seq;
			DelayedTasks.postDelayed(() -> dispatchNotification(characteristic, finalSeq, finalRet, finalResp), 200L);
		}

		/**
		 * Routes by the characteristic the notification came from; a notification on any other
		 * characteristic is ignored.
		 */
		private void dispatchNotification(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject resp) {
			if (characteristic.getUuid().equals(CONFIG_CHARACTERISTIC_UUID)) {
				handleConfigResponse(seq, ret, resp);
			} else if (characteristic.getUuid().equals(SSID_CHARACTERISTIC_UUID)) {
				handleSsidList(seq, ret, resp);
			}
		}
	}

	/**
	 * The quiet argument only controls whether onConfigRetry gets posted; onDestroy and a new scan
	 * result pass true, the link's callbacks false. connected is reset only when a gatt exists.
	 */
	public void disconnectGatt(boolean quiet) {
		// disconnect and close together release the client; the gatt reference itself stays set.
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			connected = false;
		}
		if (!quiet) {
			DelayedTasks.post(this::onConfigRetry);
		}
	}

	/**
	 * If a network config was submitted and not yet answered, the dropped link is reported as
	 * failure -1; the screen is redrawn in every case.
	 */
	private void onConfigRetry() {
		if (submitted) {
			showNetworkFailure(-1);
		}
		refreshUi();
	}

	/**
	 * Replays the pending action now that a link may be up; each target calls ensureConnected
	 * again, so without a link the prompt reappears.
	 */
	private void onProgressNext() {
		new StringBuilder().append("onNext: op=").append(pendingOp);
		if (pendingOp == OP_NETWORK) {
			showNetworkModeDialog();
		} else if (pendingOp == OP_SSID_LIST) {
			showSsidList();
		} else if (pendingOp == OP_PASSWORD) {
			showPasswordDialog(device.getWifiSsid());
		}
		progressDialog.dismiss();
	}

	/**
	 * networkType picks the rows: 1 shows status, SSID and password; 2 hides status and shows the
	 * tips; 4 shows the device IP in the status row. For any other type tvNetwork keeps its
	 * previous text. Status 2 substitutes the IP for "%s". The password is masked one asterisk per
	 * character, so "abc" shows "***"; an empty SSID blanks both rows and disables the password
	 * row.
	 */
	public final void refreshUi() {
		this.setTitle(DeviceBean.buildTargetLabel(this.placeSettings.findRoom(device.getRoom()), device));
		if (device.isPlaceManager()) {
			tvMode.setText(R.string.IG1_mode_master);
		} else {
			tvMode.setText(R.string.IG1_mode_slave);
		}
		tvRoom.setText(DeviceBean.getTargetKey(this.placeSettings.findRoom(device.getRoom()), device));
		int networkType = device.getNetworkType();
		if (networkType == 1) {
			final int status = device.getConnectState();
			final String ip = device.getIp();
			final String ssid = device.getWifiSsid();
			final String password = device.getWifiPassword();
			if (status == -1) {
				tvStatus.setText(R.string.IG1_wifi_status_sync);
			} else if (status == 0) {
				tvStatus.setText(R.string.IG1_wifi_status_none);
			} else if (status == 1) {
				tvStatus.setText(R.string.IG1_wifi_status_connecting);
			} else if (status == 2) {
				String label = getString(R.string.IG1_wifi_status_connected).replace("%s", ip);
				tvStatus.setText(label);
			} else if (status == 4) {
				tvStatus.setText(R.string.IG1_wifi_status_invalid_ssid);
			} else if (status == 5) {
				tvStatus.setText(R.string.IG1_wifi_status_invalid_password);
			} else {
				tvStatus.setText(R.string.IG1_wifi_status_unknown);
			}
			if (TextUtils.isEmpty(ssid)) {
				tvSsid.setText("");
				tvPassword.setText("");
				tvPassword.setEnabled(false);
			} else {
				tvSsid.setText(ssid);
				tvPassword.setEnabled(true);
				if (TextUtils.isEmpty(password)) {
					tvPassword.setText(R.string.IG1_wifi_status_none);
				} else {
					final StringBuilder sb = new StringBuilder();
					for (int i = 0; i < password.length(); i++) {
						sb.append("*");
					}
					tvPassword.setText(sb.toString());
				}
			}
			findViewById(R.id.tv_ssid_label).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_password_label).setVisibility(View.VISIBLE);
			tvSsid.setVisibility(View.VISIBLE);
			tvPassword.setVisibility(View.VISIBLE);
			tvNetwork.setText(R.string.IG103_network_mode_1);
		} else {
			findViewById(R.id.tv_ssid_label).setVisibility(View.GONE);
			findViewById(R.id.tv_password_label).setVisibility(View.GONE);
			tvSsid.setVisibility(View.GONE);
			tvPassword.setVisibility(View.GONE);
		}
		if (networkType == 2) {
			tvNetwork.setText(R.string.IG103_network_mode_2);
			tvTips.setVisibility(View.VISIBLE);
			tvStatus.setVisibility(View.GONE);
		} else {
			tvTips.setVisibility(View.GONE);
			tvStatus.setVisibility(View.VISIBLE);
		}
		if (networkType == 4) {
			tvNetwork.setText(R.string.IG103_network_mode_4);
			tvStatus.setText(device.getIp());
		}
	}

	// *********************************** 数据设置 *************************************//
	public boolean submitted = false;

	/**
	 * Reached from dialogs opened after ensureConnected, so the config characteristic exists. A
	 * rejected write fails at once with -1; an accepted one waits for the config notification
	 * handled by handleConfigResponse.
	 */
	public final void submitNetworkConfig(int networkMode, String ssid, String password) {
		showLoading();
		connectedSsid="";
		String req = MessageBuilder.buildNetworkConfig(device.getSn(), networkMode, ssid, password);
		BluetoothGattCharacteristic wifiCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
		wifiCharacteristic.setValue(req);
		new StringBuilder().append("doSubmit:").append(req);
		submitted = gatt.writeCharacteristic(wifiCharacteristic);
		if (!submitted) {
			showNetworkFailure(-1);
		}
	}

	/**
	 * A non-zero ret is passed to showNetworkFailure as the reason; on success an optional
	 * data.ssid is kept for the success message.
	 */
	public final void handleConfigResponse(int seq, int ret, JSONObject resp) {
		if (ret != 0) {
			showNetworkFailure(ret);
		} else {
			if(resp.has("data")) {
				try {
					JSONObject data = resp.getJSONObject("data");
					if(data!=null && data.has("ssid")) {
						connectedSsid = data.getString("ssid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			showConfigSuccess();
		}
	}

	/**
	 * With a returned SSID the refresh unlocks after 15 s and the message names that SSID; without
	 * one it waits 61 s. The dialog is skipped if the activity is finishing.
	 */
	public final void showConfigSuccess() {
		hideLoading();
		submitted = false;

		// The refresh button stays locked for the delay, then queries the device again. A
		// successful query closes this dialog from onMessageReceived.
		refreshDialog = new DelayButtonDialog(this);
		refreshDialog.setTitle(getString(R.string.tips)).setPositiveText(getString(R.string.refresh));
		
		if(!TextUtils.isEmpty(connectedSsid)) {
			refreshDialog.setOkDelay(15).setMessage(String.format(getString(R.string.IG103_network_success_ap), connectedSsid));
		}else {
			refreshDialog.setOkDelay(61).setMessage(getString(R.string.IG103_network_success));
		}
		
		refreshDialog.setOkFormat(getString(R.string.format_refresh_delay)).setOkListener(this::onRefreshDelay).setListener(new MessageDialog.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				queryDeviceInfo();
				refreshDialog.dismiss();
			}

			@Override
			public void onCancel() {
				refreshDialog.dismiss();
			}
		});
		
		if (!isFinishing()) {
			refreshDialog.show();
		}
	}
	
	private void onRefreshDelay() {
		queryDeviceInfo();
	}

	/**
	 * -1 covers local failures (rejected write, dropped link); 101 to 105 are ret codes from the
	 * device, each with its own message. Any other code shows the dialog without a message.
	 */
	public final void showNetworkFailure(int reason) {
		new StringBuilder().append("setNetworkFail: reason=").append(reason);
		hideLoading();
		submitted = false;
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(getString(R.string.error)).setCancelable(true).setPositiveText(getString(R.string.cancel));
		if (reason == -1) {
			dialog.setMessage(getString(R.string.IG103_network_fail_1));
		} else if (reason == 101) {
			dialog.setMessage(getString(R.string.IG103_network_fail_101));
		} else if (reason == 102) {
			dialog.setMessage(getString(R.string.IG103_network_fail_102));
		} else if (reason == 103) {
			dialog.setMessage(getString(R.string.IG103_network_fail_103));
		} else if (reason == 104) {
			dialog.setMessage(getString(R.string.IG103_network_fail_104));
		} else if (reason == 105) {
			dialog.setMessage(getString(R.string.IG103_network_fail_105));
		}
		dialog.show();
	}

	/**
	 * The op is recorded even when a link exists, so onProgressNext can replay it later. Without a
	 * link the prompt's OK unlocks after 5 s and starts a scan; the caller must stop, since false
	 * is returned.
	 */
	public final boolean ensureConnected(int op) {
		pendingOp = op;
		if(connected) {
			return true;
		}
		final DelayButtonDialog d = new DelayButtonDialog(this);
		d.setMessage(getString(R.string.IG103_network_bluetooth));
		d.setTitle(getString(R.string.tips)).setPositiveText(getString(R.string.go_on)).setCancelable(false).setListener(new MessageDialog.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				d.dismiss();
				startScan();
			}

			@Override
			public void onCancel() {
				d.dismiss();
			}
		});
		d.setOkDelay(5).setOkFormat(getString(R.string.format_go_on_delay));
		d.show();
		return false;
	}

}
