/*
 * Lists the place's devices, reloading them on each onResume. The place settings are requested
 * first. Their reply is parsed into placeSettings and then starts the device pages, which build up
 * in devices until start + count reaches total. Only then is the loading hidden and the list
 * shown. A row tap goes by device type to a settings screen with JSON extras, and a tap on the
 * row's description text makes the device signal.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import adapter.BaseRecyclerAdapter;

import ui.dialog.ChoiceDialog;

import json.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place's devices, loaded page by page after the place settings (for the room labels). A tap
 * opens the device's settings screen; a gateway's entry also offers the Bluetooth network repair.
 * A row's "find" makes the device signal.
 */
public class DeviceMgmtActivity extends BaseActivity {
    /**
     * Seqs of the pending settings and device-page requests, matched in onMessageReceived and
     * onMqttEventCode.
     */
    private int placeSettingsSeq = -1;
    private int deviceListSeq = -1;

    /**
     * Set before any device page is requested, so the adapter's room labels can read it. It is
     * also passed as JSON to the settings screens.
     */
    private PlaceSettingsBean placeSettings;
    private final List<DeviceBean> devices = new ArrayList<>();
    private final DeviceAdapter adapter = new DeviceAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_mgmt);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.mgmt_device);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // A tap on the description text, which reads "find" or offline, goes to find() instead of
        // opening the settings.
        adapter.addChildClickViewIds(R.id.tv_desc);
        adapter.setOnItemClickListener((a, view, position) -> openSettings(adapter.getItem(position)));
        adapter.setOnItemChildClickListener((a, view, position) -> find(adapter.getItem(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each return, since the settings screens change names and rooms.
        showLoading();
        placeSettingsSeq = DeviceControl.requestPlaceSettings();
        if (placeSettingsSeq == -1)
            showLoadError();
    }

    private void requestDevicePage(int start) {
        // Clearing on the first page keeps a reload after onResume from listing devices twice.
        if (start == 0)
            devices.clear();
        deviceListSeq = DeviceControl.requestDeviceList(start, 999, null, null, null);
        if (deviceListSeq == -1)
            showLoadError();
    }

    private void showLoadError() {
        hideLoading();
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_device));
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        int seq = json.getInt("seq");
        // A reply without "ret" counts as -1, so it is treated as a load error.
        int ret = json.has("ret") ? json.getInt("ret") : -1;
        if (seq == placeSettingsSeq) {
            if (ret != 0) {
                showLoadError();
                // After an error, false is returned and no further page is requested.
                return false;
            }
            placeSettings = new JsonParser().fromJson(json.getJSONObject("data").toString(), PlaceSettingsBean.class);
            requestDevicePage(0);
        } else if (seq == deviceListSeq) {
            if (ret != 0) {
                showLoadError();
                return false;
            }
            JSONObject dataJson = json.getJSONObject("data");
            List<DeviceBean> list = new JsonParser().fromJson(dataJson.getJSONArray("list").toString(),
                    new TypeToken<List<DeviceBean>>() {
                    }.getType());
            devices.addAll(list);
            // For example, a first page with start 0, count 999 and total 1200 asks for start 999.
            // The next page brings start to 1998, which ends the loop.
            int start = dataJson.getInt("start") + dataJson.getInt("count");
            if (start < dataJson.getInt("total")) {
                requestDevicePage(start);
            } else {
                hideLoading();
                // A copy is passed, so clearing devices on a later reload leaves the shown list
                // alone.
                adapter.setList(new ArrayList<>(devices));
            }
        }
        return true;
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // A failure event for either pending request ends the load with the error message.
        if (seq == placeSettingsSeq || seq == deviceListSeq)
            showLoadError();
    }

    private void find(DeviceBean device) {
        // Offline devices, whose row shows offline, get no find request.
        if (device.isOff())
            return;
        // The success message means the request was sent (seq not -1), not that the device
        // answered.
        if (DeviceControl.startFind(device.getSn(), device.getRoom(), device.getSubgroup()) != -1)
            showLongToast(R.string.device_mgmt_find_success);
        else
            showLongToast(ErrorMessages.getStringOrError(this, R.string.device_mgmt_find_fail));
    }

    /**
     * Lights, music boxes, serial bridges and gateways have a settings screen, each with the
     * extras it reads; switches and curtains have none.
     */
    private void openSettings(DeviceBean device) {
        // Devices of types 1, 5 and 6 get this JSON as the "device" extra and the place settings,
        // besides their own extras below.
        String deviceJson = new JsonParser().toJson(device);
        Intent intent;
        if (device.getDevType() == 1) {
            intent = new Intent(this, ILightSettingsActivity.class);
            // The light screen gets a list holding just this device.
            intent.putExtra("devices", new JsonParser().toJson(Collections.singletonList(device)));
        } else if (device.getDevType() == 5) {
            intent = new Intent(this, IMusic1SettingsActivity.class);
            intent.putExtra("sn", device.getSn());
            intent.putExtra("isModify", true);
        } else if (device.getDevType() == 6) {
            intent = new Intent(this, ISerialSettings1Activity.class);
            // The serial-bridge screen gets the whole device list.
            intent.putExtra("devices", new JsonParser().toJson(devices));
        } else if (device.getDevType() == 4) {
            // A gateway opens a chooser first and builds its intent there, so it skips the shared
            // extras below.
            chooseGatewayScreen(device);
            return;
        } else {
            showShortToast(R.string.not_supported);
            return;
        }
        intent.putExtra("device", deviceJson);
        intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
        startActivity(intent);
    }

    /** A gateway: its settings (IG103Activity for the IG1-03, IG1Activity else) or the network repair. */
    private void chooseGatewayScreen(DeviceBean device) {
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(device.getName())
                .setItems(Arrays.asList(new ChoiceItem(0, getString(R.string.device_mgmt_settings), false),
                        new ChoiceItem(1, getString(R.string.network_repair_1_title), false)))
                .setOnChoiceSelected(items -> {
                    dialog.dismiss();
                    Intent intent;
                    // Value 1 opens the repair screen with no extras. Value 0 opens the settings
                    // with the device and the place settings.
                    if (items.get(0).getValue() == 1) {
                        intent = new Intent(this, NetworkRepairBluetoothActivity.class);
                    } else {
                        intent = new Intent(this, device.getModel().startsWith("IG1-03") ? IG103Activity.class : IG1Activity.class);
                        intent.putExtra("device", new JsonParser().toJson(device));
                        intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
                    }
                    startActivity(intent);
                }).show();
    }

    /** A device: icon, room and name, and "find" (or offline). */
    public class DeviceAdapter extends BaseRecyclerAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter() {
            super(R.layout.item_mgmt, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean item) {
            helper.setImageResource(R.id.iv_icon, item.getIconRes());
            // The name line is built from the room found in placeSettings for the device's room
            // and from the device itself.
            helper.setText(R.id.tv_name, DeviceBean.buildTargetLabel(placeSettings.findRoom(item.getRoom()), item));
            helper.setText(R.id.tv_desc, item.isOff() ? R.string.offline : R.string.device_choice_find);
        }
    }
}
