/*
 * Shows a three-column grid of device types to add and sends a tap to the matching first setup
 * screen, passing a device serial and the place settings as JSON. On start and on pull-to-refresh
 * it first requests place settings, and only when that reply succeeds does it page through the
 * device list, keeping entries of device type 4 in devices. Replies arrive in onMessageReceived
 * and are matched to requests by the seq values stored in deviceListSeq and placeSettingsSeq; a
 * transport event for either seq in onMqttEventCode goes to the same error path. The auto button
 * replaces this screen with AddDevicesAutoActivity.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.ProductCatalog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import adapter.BaseRecyclerAdapter;

import listener.OnItemClickListener;

import ui.dialog.ChoiceDialog;
import ui.dialog.MessageDialog;

import json.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Seq of the latest device-list request, compared against each reply's seq; a new request
     * overwrites it, so no branch matches a reply to an older one.
     */
    private int deviceListSeq = -1;
    private int placeSettingsSeq = -1;

    /**
     * Filled from the place-settings reply. It is serialized into every setup intent and used to
     * look up room names for the chooser labels, which is why device paging starts only after it
     * is set.
     */
    private PlaceSettingsBean placeSettings;
    /**
     * Device type 4 entries gathered across all pages of the current load. It is cleared when a
     * load restarts at offset 0, so a refresh does not duplicate entries. selectGateway offers
     * these as choices.
     */
    private List<DeviceBean> devices = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;
    private TextView autoButton;

    /**
     * Builds the fixed type grid; the order in data is the grid order, which the adapter's divider
     * logic relies on.
     */
    private void initTypeList() {
        List<String> data = new ArrayList<>();
        data.add("IG1-03");
        data.add("IK3");
        data.add("ILight");
        data.add("IEC1-03");
        data.add("IMusic_1");

        AddDeviceTypeAdapter adapter = new AddDeviceTypeAdapter(R.layout.item_add_devices, data);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerAdapter<?, ?> baseQuickAdapter, View view, int i) {
                String type = (String) baseQuickAdapter.getItem(i);

                // Looked up on each tap from the current devices list, so it reflects the last
                // load; the code treats null as no such device.
                DeviceBean gateway = DeviceBean.findPlaceManagerDevice(devices);

                // For IG1-02 an existing gateway blocks the flow with a tip dialog; otherwise
                // setup starts and this screen stays open.
                if (type.equals("IG1-02")) {
                    if (gateway != null) {
                        new MessageDialog(AddDevicesActivity.this)
                                .setCancelable(true)
                                .setMessage(getString(R.string.add_devices_err_ig1_02))
                                .setTitle(getString(R.string.tips))
                                .show();
                        return;
                    }
                    Intent intent = new Intent(AddDevicesActivity.this, AddIG1Step1Activity.class);
                    if (gateway != null)
                        intent.putExtra("gateway", gateway.getSn());
                    intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
                    startActivity(intent);
                } else if (type.equals("IG1-03")) {
                    Intent intent = new Intent(AddDevicesActivity.this, AddIG103Step1Activity.class);
                    if (gateway != null)
                        intent.putExtra("gateway", gateway.getSn());
                    intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
                    startActivity(intent);
                    finish();
                } else {
                    // Every other type needs a gateway picked from devices first.
                    selectGateway(type);
                }
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Three columns, matching the divide-by-3 row math in AddDeviceTypeAdapter.convert.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_devices);

        // Views must be looked up before bindClickListeners uses refreshLayout and autoButton,
        // otherwise those fields are still null; the network load starts last.
        initTitleBarViews();
        bindClickListeners();
        requestPlaceSettings();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        refreshLayout.setOnRefreshListener(this);
        autoButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        autoButton = findViewById(R.id.tv_auto);

        initTypeList();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Other ids are left to BaseActivity.onClick, called above.
        if (view.getId() == R.id.tv_auto) {
            Intent intent = new Intent(this, AddDevicesAutoActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        // A message the base class does not accept is reported as not handled here too.
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        // getInt throws JSONException when seq is missing, which propagates to the caller; a
        // missing ret reads as -1, so it counts as a failure in both branches below.
        int seq = json.getInt("seq");
        int ret = json.has("ret") ? json.getInt("ret") : -1;

        if (seq == deviceListSeq) {
            if (ret != 0) {
                showDeviceListError();
                return false;
            }

            JSONObject dataJson = json.getJSONObject("data");
            // The next offset is start plus count. For example, start 0, count 20, total 45
            // requests offset 20, then offset 40, and the reply with start 40, count 5 reaches 45
            // and ends loading.
            int start = dataJson.getInt("start");
            int count = dataJson.getInt("count");
            int total = dataJson.getInt("total");

            String data = dataJson.getJSONArray("list").toString();
            Type type = new TypeToken<List<DeviceBean>>() {
            }.getType();
            List<DeviceBean> list = new JsonParser().fromJson(data, type);
            // An empty or unparseable page ends the load with the error toast, even when earlier
            // pages already added devices.
            if (list == null || list.size() == 0) {
                showDeviceListError();
                return false;
            }

            for (DeviceBean e : list) {
                // Only device type 4 is kept; other entries in the page are dropped.
                if (e.getDevType() == 4)
                    devices.add(e);
            }

            start += count;
            if (start >= total)
                finishDeviceLoading();
            else
                requestDevicePage(start);
        } else if (seq == placeSettingsSeq) {
            if (ret != 0) {
                showPlaceSettingsError();
                return false;
            }

            JSONObject dataJson = json.getJSONObject("data");
            // Device paging starts only after settings are stored, so chooser labels can resolve
            // rooms.
            placeSettings = new JsonParser().fromJson(dataJson.toString(), PlaceSettingsBean.class);

            loadDevicesFromStart();
        }
        return true;
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);

        // A transport event for a pending request is handled the same way as a failed reply.
        if (seq == deviceListSeq)
            showDeviceListError();
        else if (seq == placeSettingsSeq)
            showPlaceSettingsError();

    }

    /**
     * Picks the gateway serial for a device type that needs one, then opens its setup through
     * openAddStep.
     */
    private void selectGateway(final String deviceType) {
        // With no devices loaded, the retry button reruns the full load, starting again from place
        // settings.
        if (devices.size() == 0) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.err_add_devices_null_gateway_title))
                    .setMessage(getString(R.string.err_add_devices_null_gateway_message))
                    .setPositiveText(getString(R.string.retry))
                    .setCancelable(false)
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            requestPlaceSettings();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        // && binds tighter than ||, so the chooser is skipped when the only device is on, and also
        // for ILight whatever the count; ILight then uses the first device's serial and also
        // receives the whole list in openAddStep.
        if (devices.size() == 1 && devices.get(0).isOn() || deviceType.equals("ILight")) {
            openAddStep(devices.get(0).getSn(), deviceType);
            return;
        }

        // Each choice's value is its index in devices, which onSelect uses to get the device back;
        // offline devices get a suffix on their label.
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            DeviceBean device = devices.get(i);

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
                .setOnChoiceSelected(new ChoiceDialog.ChoiceSelectListener() {
                    @Override
                    public void onSelect(List<ChoiceItem> selectItems) {
                        // Only the first selected item is used.
                        ChoiceItem selectItem = selectItems.get(0);
                        DeviceBean device = devices.get(selectItem.getValue());
                        new StringBuilder().append("onPositive: gateway=").append(device.getSn());

                        openAddStep(device.getSn(), deviceType);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Fetches one page of device type 4 entries from offset start; start 0 means a fresh load and
     * clears devices first.
     */
    private void requestDevicePage(int start) {
        if (start == 0)
            devices.clear();

        List<Integer> types = new ArrayList<>();
        types.add(4);
        // The sequence number is kept so onMessageReceived and onMqttEventCode can match the reply.
        deviceListSeq = DeviceControl.requestDeviceList(start, 999, null, types, null);
        // -1 means the request was not sent, so no reply will come and the error path runs at
        // once.
        if (deviceListSeq == -1)
            showDeviceListError();
    }

    // 加载设备列表-失败
    private void showDeviceListError() {
        // Clears both the loading indicator and the refresh spinner so the screen is not left
        // waiting.
        hideLoading();
        refreshLayout.setRefreshing(false);
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_add_devices_null_gateway_message));
    }

    /**
     * Starts a fresh paged load; called after place settings arrive.
     */
    private void loadDevicesFromStart() {
        requestDevicePage(0);
    }

    // 加载设备列表-成功
    private void finishDeviceLoading() {
        hideLoading();
        refreshLayout.setRefreshing(false);
    }

    private void requestPlaceSettings() {
        // Loading stays shown until the device list finishes or either request fails.
        showLoading();
        placeSettingsSeq = DeviceControl.requestPlaceSettings();
        if (placeSettingsSeq == -1)
            showPlaceSettingsError();
    }

    /**
     * Unlike showDeviceListError this does not touch refreshLayout; onRefresh has already stopped
     * its spinner before requesting.
     */
    private void showPlaceSettingsError() {
        hideLoading();
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_add_devices_null_gateway_message));
    }

    /**
     * Maps a type to its first setup activity; an unlisted type leaves intent null and nothing
     * starts. Each started intent carries the gateway serial and the place settings as JSON, and
     * ILight also carries all loaded devices under gateways.
     */
    private void openAddStep(String gateway, String type) {
        Intent intent = null;
        if (type.equals("IK3")) {
            intent = new Intent(this, AddIK3Step1Activity.class);
        } else if (type.equals("ILight")) {
            intent = new Intent(this, AddILightStep1Activity.class);
            intent.putExtra("gateways", new JsonParser().toJson(devices));
        } else if (type.equals("IEC1-03")) {
            intent = new Intent(this, AddIEC1Step1Activity.class);
        } else if (type.equals("IMusic_1")) {
            intent = new Intent(this, AddIMusic1Step1Activity.class);
        }

        if (intent != null) {
            intent.putExtra("gateway", gateway);
            intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; progress is shown instead by showLoading inside
        // requestPlaceSettings.
        refreshLayout.setRefreshing(false);
        requestPlaceSettings();
    }

    /**
     * 添加设备类型适配器
     */
    public class AddDeviceTypeAdapter extends BaseRecyclerAdapter<String, BaseViewHolder> {
        public AddDeviceTypeAdapter(int layoutResId, List<String> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, String item) {
            // These four types take their icon and name from ProductCatalog.getDetail, any other
            // type from getInfo.
            if (item.equals("IG1-02") || item.equals("IG1-03") || item.equals("IEC1-03") || item.equals("IMusic_1")) {
                ProductCatalog.ProductDetail detail = ProductCatalog.getDetail(item);
                helper.setImageResource(R.id.iv_name, detail.getIconRes());
                helper.setText(R.id.tv_name, detail.getName());
            } else {
                ProductCatalog.ProductInfo info = ProductCatalog.getInfo(item);
                helper.setImageResource(R.id.iv_name, info.getIconRes());
                helper.setText(R.id.tv_name, info.getName());
            }

            // Hides the bottom divider on the last row and the right divider in the third column.
            // With 5 items rows is 1 + 1 = 2, so positions 3 and 4 (row 1) lose the bottom line,
            // and position 2 loses the right line since (2 + 1) % 3 is 0.
            int position = getItemPosition(item);
            int rows = getData().size() / 3 + (getData().size() % 3 == 0 ? 0 : 1);
            if (position / 3 == rows - 1)
                helper.setVisible(R.id.view_bottom, false);

            if ((position + 1) % 3 == 0)
                helper.setVisible(R.id.view_right, false);
        }
    }
}
