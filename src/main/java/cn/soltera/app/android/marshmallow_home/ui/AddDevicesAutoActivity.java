/*
 * Finds a gateway and keeps it scanning for new devices, showing a running count of scanned
 * devices per type. Start-up requests place settings, then pages the device list keeping type 4
 * entries in gateways, then picks one automatically when only one exists or through a chooser.
 * After selection it asks the gateway to start scanning, and a successful start begins a loop that
 * pages the scan results, rebuilds the per-type counts, waits 3 s and asks again, re-sending the
 * scan start once 30 s have passed since the last successful one. Replies are matched by seq in
 * onMessageReceived; leaving by back or the done button sends the scan start with 0 instead of 40.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.ProductCatalog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SimpleProperty;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.wiget.RadarView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import util.DelayedTasks;

import adapter.BaseRecyclerAdapter;

import ui.dialog.ChoiceDialog;
import ui.dialog.MessageDialog;

import json.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDevicesAutoActivity extends BaseActivity implements BaseActivity.BackInterceptor {
    /**
     * Each seq field holds the id of the latest request of its kind so onMessageReceived and
     * onMqttEventCode can route replies and events; a new request overwrites it, so no branch
     * matches a reply to an older one.
     */
    private int deviceListSeq = -1;
    private int placeSettingsSeq = -1;
    private int scanSeq = -1;
    private int scanStartSeq = -1;

    /**
     * Time of the last accepted scan start in ms; it stays 0 until then, so any scan request
     * before a start succeeds sends a new start instead.
     */
    private long lastScanTime = 0;

    private PlaceSettingsBean placeSettings;
    private List<DeviceBean> gateways = new ArrayList<>();
    /**
     * Null until a gateway is chosen; startScan reads its serial, so scanning must wait for
     * selection.
     */
    private DeviceBean selectedGateway;

    /**
     * Devices from the current pass over the scan pages; properties holds the per-type counts
     * built from it and is what the list shows.
     */
    private List<DeviceBean> scannedDevices = new ArrayList<>();
    private List<SimpleProperty> properties = new ArrayList<>();

    private TextView manualButton;
    private RadarView radarView;
    private RecyclerView deviceRecycler;
    private Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_devices_auto);

        // Views must exist before bindClickListeners attaches listeners to them.
        initTitleBarViews();
        bindClickListeners();
        startGatewayLookup();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        manualButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        setBackInterceptor(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        manualButton = findViewById(R.id.tv_manual);

        radarView = findViewById(R.id.radarView);

        deviceRecycler = findViewById(R.id.recycler_view);
        deviceRecycler.setLayoutManager(new LinearLayoutManager(this));

        doneButton = findViewById(R.id.btn_done);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.tv_manual) {
            Intent intent = new Intent(this, AddDevicesActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.btn_done) {
            // Sends the scan start with 0 for the chosen gateway before leaving for device
            // management; the screen finishes right away without waiting for the reply.
            startScan(true);

            Intent intent = new Intent(this, DeviceMgmtActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        int seq = json.getInt("seq");
        // A missing ret reads as -1, which fails the list and settings branches; the scan branch
        // does not read ret.
        int ret = json.has("ret") ? json.getInt("ret") : -1;

        if (seq == deviceListSeq) {
            if (ret != 0) {
                handleDeviceListError();
                return false;
            }

            JSONObject dataJson = json.getJSONObject("data");
            int start = dataJson.getInt("start");
            int count = dataJson.getInt("count");
            int total = dataJson.getInt("total");

            String data = dataJson.getJSONArray("list").toString();
            Type type = new TypeToken<List<DeviceBean>>() {
            }.getType();
            List<DeviceBean> list = new JsonParser().fromJson(data, type);
            if (list == null || list.size() == 0) {
                handleDeviceListError();
                return false;
            }

            for (DeviceBean e : list) {
                // Only device type 4 entries become gateway candidates.
                if (e.getDevType() == 4)
                    gateways.add(e);
            }

            // For example, start 0, count 10, total 10 ends paging at once and hands the list to
            // onDeviceListDone; a smaller count requests the next offset.
            start += count;
            if (start >= total)
                onDeviceListDone();
            else
                requestGatewayPage(start);
        } else if (seq == placeSettingsSeq) {
            // A failed settings reply uses the same retry-or-finish dialog as having no gateway.
            if (ret != 0) {
                showNoGatewayDialog();
                return false;
            }

            JSONObject dataJson = json.getJSONObject("data");
            placeSettings = new JsonParser().fromJson(dataJson.toString(), PlaceSettingsBean.class);

            loadGatewaysFromStart();
        } else if (seq == scanSeq) {
            // Any parse failure, including a null list at addAll, is caught here: the response is
            // reported as not consumed and the gateway is asked again 3 s later.
            try {
                JSONObject dataJson = json.getJSONObject("data");
                int start = dataJson.getInt("start");
                int count = dataJson.getInt("count");
                int total = dataJson.getInt("total");

                String data = dataJson.getJSONArray("list").toString();
                Type type = new TypeToken<List<DeviceBean>>() {
                }.getType();
                List<DeviceBean> list = new JsonParser().fromJson(data, type);

                // Pages are appended to scannedDevices, which offset 0 cleared, so one pass
                // gathers all pages.
                scannedDevices.addAll(list);

                start += count;
                // After the last page the counts are rebuilt from the full pass and the next pass
                // is scheduled 3 s later; otherwise the next page is fetched at once.
                if (start >= total) {
                    updateScanResults();
                    scanDevices(0, true);
                } else {
                    scanDevices(start, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                scanDevices(0, true);
                return false;
            }
        } else if (seq == scanStartSeq) {
            // Only a successful start resets the 30 s window and begins the result loop; a failed
            // start shows a toast and no retry follows from this reply.
            if (ret == 0) {
                lastScanTime = System.currentTimeMillis();
                scanDevices(0, false);
            } else {
                showLongToast(ErrorMessages.getStringOrError(this, R.string.add_devices_scanning_fail));
            }
        }
        return true;
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);

        // Transport events retry the scan request at once, or for a scan start show a toast and
        // resend it with 40.
        if (seq == deviceListSeq)
            handleDeviceListError();
        else if (seq == placeSettingsSeq)
            showNoGatewayDialog();
        else if (seq == scanSeq)
            scanDevices(0, false);
        else if (seq == scanStartSeq) {
            showShortToast(ErrorMessages.getStringOrError(this, R.string.add_devices_scanning_fail));
            startScan(false);
        }
    }

    @Override
    public boolean interceptBack() {
        // The scan start with 0 is sent only after a gateway was chosen, since startScan needs its
        // serial.
        if (selectedGateway != null)
            startScan(true);
        return false;
    }

    private void chooseGateway() {
        // A single gateway is selected without asking, whether or not it is on; otherwise each
        // candidate is listed with its room label and an offline suffix, and the item value is its
        // index in gateways.
        if (gateways.size() == 1) {
            onGatewaySelected(gateways.get(0));
            return;
        }

        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < gateways.size(); i++) {
            DeviceBean device = gateways.get(i);

            StringBuilder sb = new StringBuilder();
            sb.append(DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device));
            if (device.isOff()) {
                sb.append("(" + getString(R.string.add_devices_offline) + ")");
            }

            items.add(new ChoiceItem(i, sb.toString(), device.isOn(), false));
        }

        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.add_devices_choice_gateway))
                .setItems(items)
                .setOnChoiceSelected(selectItems -> onGatewayChosen(dialog, selectItems)).show();
    }

    private void onGatewayChosen(ChoiceDialog dialog, List<ChoiceItem> selectItems) {
        // Only the first selected item is used, mapped back to a gateway through its index value.
        ChoiceItem selectItem = selectItems.get(0);
        DeviceBean device = gateways.get(selectItem.getValue());
        new StringBuilder().append("onPositive: gateway=").append(device.getSn());

        onGatewaySelected(device);

        dialog.dismiss();
    }

    private void requestGatewayPage(int start) {
        // Offset 0 starts a fresh load, so gateways is cleared to avoid duplicates on retry.
        if (start == 0)
            gateways.clear();

        List<Integer> types = new ArrayList<>();
        types.add(4);
        deviceListSeq = DeviceControl.requestDeviceList(start, 999, null, types, null);
        // -1 means the request was not sent and no reply will arrive, so the failure dialog is
        // shown at once.
        if (deviceListSeq == -1)
            handleDeviceListError();
    }

    private void handleDeviceListError() {
        showNoGatewayDialog();
    }

    private void onDeviceListDone() {
        hideLoading();
        // Choosing happens only after all pages are in, so the chooser sees every candidate.
        if (gateways.size() == 0)
            showNoGatewayDialog();
        else
            chooseGateway();
    }

    private void startGatewayLookup() {
        showLoading();
        placeSettingsSeq = DeviceControl.requestPlaceSettings();
        if (placeSettingsSeq == -1)
            showNoGatewayDialog();
    }

    /**
     * Retry reruns the whole lookup from place settings; the other button closes this screen.
     */
    private void showNoGatewayDialog() {
        hideLoading();

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.err_add_devices_auto_null_gateway_title))
                .setMessage(getString(R.string.err_add_devices_auto_null_gateway_message))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.complete))
                .setCancelable(false)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        startGatewayLookup();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    private void loadGatewaysFromStart() {
        requestGatewayPage(0);
    }

    private void onGatewaySelected(DeviceBean gateway) {
        // Stores the gateway that startScan and interceptBack rely on, resets the radar view and
        // starts scanning with 40.
        selectedGateway = gateway;

        new StringBuilder().append("onGatewaySelected:").append(selectedGateway.getSn());

        radarView.reset();

        startScan(false);
    }

    private void startScan(boolean back) {
        // back selects 0 for the scan start and a normal start selects 40; the value goes to
        // requestScanStart with the gateway serial.
        int when = back ? 0 : 40;

        scanStartSeq = DeviceControl.requestScanStart(selectedGateway.getSn(), when);
        if (scanStartSeq == -1) {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.add_devices_scanning_fail));

            // 5秒后重新开启扫码
            DelayedTasks.postDelayed(() -> scheduleStartScan(back), 5000);
        }
    }

    private void scheduleStartScan(boolean back) {
        // The delayed retry is dropped once the activity is finishing or destroyed, so no request
        // is sent from a closed screen.
        if (!isFinishing() && !isDestroyed())
            startScan(back);
    }

    /**
     * Requests a scan page now or, when auto is set, 3 s later. Example: the start succeeded at T;
     * a pass ending at T+28 s schedules a request for T+31 s, where the check finds more than 30 s
     * passed and sends a new scan start instead.
     */
    private void scanDevices(int start, boolean auto) {
        // 超过30秒，则重新开启扫码
        if (lastScanTime + 30000 < System.currentTimeMillis()) {
            startScan(false);
            return;
        }

        // Clearing here does not blank the screen, since the shown counts live in properties until
        // updateScanResults rebuilds them.
        if (start == 0)
            scannedDevices.clear();

        if (auto) {
            DelayedTasks.postDelayed(() -> scheduleScan(start), 3000);
        } else {
            scanSeq = DeviceControl.requestScan(start);
        }
    }

    private void scheduleScan(int start) {
        // Same guard as scheduleStartScan, so the loop stops once the screen closes.
        if (!isFinishing() && !isDestroyed()) {
            scanDevices(start, false);
        }
    }

    private void updateScanResults() {
        // Counts scanned devices per type with a linear search over properties, keeping first-seen
        // order. For types 3, 3, 5 it yields type 3 with count 2 and type 5 with count 1, each
        // named through ProductCatalog.getName.
        properties.clear();

        for (DeviceBean e : scannedDevices) {
            SimpleProperty property = null;
            for (SimpleProperty p : properties) {
                if (p.devType == e.getDevType()) {
                    property = p;
                    break;
                }
            }

            if (property == null) {
                property = new SimpleProperty();
                property.count = 1;
                property.devType = e.getDevType();
                property.name = ProductCatalog.getName(e.getDevType());

                properties.add(property);
            } else {
                property.count++;
            }
        }

        // The adapter is created on the first pass with properties; later passes only notify it
        // after properties was refilled.
        SimplePropertyAdapter adapter = (SimplePropertyAdapter) deviceRecycler.getAdapter();
        if (adapter == null) {
            adapter = new SimplePropertyAdapter(R.layout.item_add_devices_auto, properties);
            deviceRecycler.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Done is enabled only once at least one device has been scanned, and its label then
        // switches from scanning to done.
        doneButton.setEnabled(properties.size() <= 0 ? false : true);
        if (properties.size() > 0) {
            doneButton.setText(R.string.done);
        } else {
            doneButton.setText(R.string.add_devices_scanning);
        }
    }

    /**
     * 已扫描设备的类型及数量适配器
     */
    public class SimplePropertyAdapter extends BaseRecyclerAdapter<SimpleProperty, BaseViewHolder> {
        public SimplePropertyAdapter(int layoutResId, List<SimpleProperty> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SimpleProperty item) {
            helper.setText(R.id.tv_name, item.name);
            // Shows the count with an x prefix, for example x2.
            helper.setText(R.id.tv_count, "x" + item.count);
        }
    }
}
