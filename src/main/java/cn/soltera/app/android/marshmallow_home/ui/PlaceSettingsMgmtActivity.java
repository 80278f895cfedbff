/*
 * Holds the shared screen logic for editing one list inside the place settings. Subclasses choose
 * which list it is and how to read, copy and draw its entries. The settings are loaded from the
 * gateway by a request tagged with a sequence number. Each rename or icon change replaces the
 * entry in that list and sends the whole settings object back. Three sequence numbers track the
 * load, the save and the paged device request, and replies and event codes are routed by matching
 * them.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import adapter.BaseRecyclerAdapter;
import app.device.config.DeviceControl;
import app.device.config.IconCatalog;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import ui.dialog.IconChoiceDialog;
import ui.dialog.InputDialog;

/**
 * The rooms, light subgroups or curtain subgroups of the place settings (T: RoomBean or
 * SubgroupBean). A tap on a row renames it, a tap on its icon opens IconChoiceDialog; each change
 * is saved to the gateway at once. devType > 0 adds a title-bar action that lists the place's
 * devices of that type and hands them to onDevicesLoaded.
 */
public abstract class PlaceSettingsMgmtActivity<T> extends BaseActivity {
    private final int layoutId;
    private final int titleId;
    /**
     * Set once by the subclass constructor. A devType of 0 means no title-bar device action, 1
     * shows the light label, and any other positive value shows the curtain label.
     */
    private final int devType;

    /**
     * Null until the first load reply arrives. getItems reads from it, so the rows stay empty
     * until then.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Collects devices across pages and is cleared only when a request starts at offset 0.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    public ItemAdapter adapter;

    /**
     * Sequence numbers of the pending load, save and device requests. Each is -1 when nothing is
     * in flight or sending failed.
     */
    public int loadSeq = -1;
    public int saveSeq = -1;
    public int devicesSeq = -1;

    protected PlaceSettingsMgmtActivity(int layoutId, int titleId, int devType) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.devType = devType;
    }

    /** The live list of the place settings that the rows show and the changes go into. */
    public abstract List<T> getItems();

    public abstract String getName(T item);

    public abstract int getIcon(T item);

    /** A copy of item with another icon and name. */
    public abstract T copy(T item, int icon, String name);

    public abstract List<IconCatalog.IconItem> getIcons();

    /** The drawable of an icon number, as IconCatalog gives it. */
    public abstract int getIconRes(int icon);

    /** The devices of devType, once the title-bar action has loaded them. */
    public void onDevicesLoaded(List<DeviceBean> devices) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        initTitleBarViews();
        bindClickListeners();
        setTitle(titleId);
        // Only a positive devType gets the action, and a tap starts the device list from offset 0.
        if (devType > 0) {
            setActionText(devType == 1 ? R.string.app_type_light : R.string.app_type_curtain)
                    .setOnClickListener(v -> requestDevices(0));
        }

        adapter = new ItemAdapter();
        // Taps on the icon view go to the child listener, which opens the icon dialog. Taps
        // elsewhere on the row open the rename dialog.
        adapter.addChildClickViewIds(R.id.iv_icon);
        adapter.setOnItemClickListener((a, view, position) -> showRenameDialog(position));
        adapter.setOnItemChildClickListener((a, view, position) -> showIconDialog(position));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        requestPlaceSettings();
    }

    public final void requestPlaceSettings() {
        showLoading();
        loadSeq = DeviceControl.requestPlaceSettings();
        if (loadSeq == -1) {
            onLoadFailed();
        }
    }

    public final void onLoadFailed() {
        hideLoading();
        showLongToast(R.string.err_get_place_settings);
    }

    public final void showRenameDialog(int position) {
        T item = getItems().get(position);
        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.mgmt_name))
                .setText(getName(item))
                .setMaxLength(20)
                .setMinLength(1)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        // The trimmed text becomes the name, and the icon stays as it was.
                        save(position, copy(item, getIcon(item), dialog.getText().trim()));
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showIconDialog(int position) {
        T item = getItems().get(position);
        IconChoiceDialog dialog = new IconChoiceDialog(this, getIcons());
        dialog.setSelectedIcon(getIcon(item))
                .setIconSelectListener(icon -> {
                    dialog.dismiss();
                    // The name is kept, and only the icon number changes.
                    save(position, copy(item, icon.getNumber(), getName(item)));
                })
                .show();
    }

    /** Puts the changed item in the place settings and saves them to the gateway. */
    public final void save(int position, T item) {
        // The list is changed before the gateway answers, and a failed save triggers a reload that
        // replaces it.
        getItems().set(position, item);
        adapter.notifyItemChanged(position);
        showLoading();
        // The whole place settings object is sent, not just the changed item.
        saveSeq = DeviceControl.savePlaceSettings(placeSettings);
        checkSaveSent();
    }

    /** Reports a save (or a device setting put into saveSeq) that could not be sent. */
    public final void checkSaveSent() {
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showShortToast(R.string.save_success);
        } else {
            showLongToast(R.string.err_save);
            // The rows show what the gateway holds again.
            requestPlaceSettings();
        }
    }

    public final void requestDevices(int start) {
        if (start == 0) {
            devices.clear();
        }
        showLoading();
        List<Integer> types = new ArrayList<>();
        types.add(devType);
        // Asks for up to 999 devices of devType from offset start. The reply's start, page size
        // and total decide whether another page follows.
        devicesSeq = DeviceControl.requestDeviceList(start, 999, null, types, null);
        if (devicesSeq == -1) {
            onDevicesFailed();
        }
    }

    public final void onDevicesFailed() {
        hideLoading();
        showLongToast(R.string.err_get_device);
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // An event code is matched against each pending request in turn and counts as that
        // request's failure.
        if (seq == loadSeq) {
            onLoadFailed();
        } else if (seq == saveSeq) {
            onSaveResult(false);
        } else if (seq == devicesSeq) {
            onDevicesFailed();
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        int seq = json.getInt("seq");
        // A reply without ret is treated as failed by giving ret the value 1.
        int ret = json.has("ret") ? json.getInt("ret") : 1;
        if (seq == loadSeq) {
            if (ret != 0) {
                onLoadFailed();
                return true;
            }
            hideLoading();
            placeSettings = new JsonParser().fromJson(json.getJSONObject("data").toString(), PlaceSettingsBean.class);
            // The adapter gets the list from the freshly parsed settings, so later saves edit that
            // same list.
            adapter.setNewInstance(getItems());
        } else if (seq == saveSeq) {
            onSaveResult(ret == 0);
        } else if (seq == devicesSeq) {
            if (ret != 0) {
                onDevicesFailed();
                return true;
            }
            JSONObject data = json.getJSONObject("data");
            List<DeviceBean> page = new JsonParser().fromJson(data.getJSONArray("list").toString(),
                    new TypeToken<List<DeviceBean>>() {
                    }.getType());
            devices.addAll(page);
            // The next page starts after this one. For example, start 0 with 999 devices and total
            // 1500 gives next 999 and another request. An empty page ends the loop even if total
            // is larger.
            int next = data.getInt("start") + page.size();
            if (!page.isEmpty() && next < data.getInt("total")) {
                requestDevices(next);
            } else {
                hideLoading();
                // Devices are handed on only after the settings have loaded, because the labels
                // need placeSettings to find rooms.
                if (placeSettings != null) {
                    onDevicesLoaded(devices);
                }
            }
        }
        return true;
    }

    /** The label of a device in the device pickers: its room and name, and its subgroup's name. */
    public final String deviceLabel(DeviceBean device, String subgroupName) {
        // Needs placeSettings to be loaded, because the room is looked up in it.
        return DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device) + " - " + subgroupName;
    }

    public class ItemAdapter extends BaseRecyclerAdapter<T, BaseViewHolder> {
        public ItemAdapter() {
            // Starts empty, and the rows arrive through setNewInstance once the settings load.
            super(R.layout.item_mgmt, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, T item) {
            helper.setImageResource(R.id.iv_icon, getIconRes(getIcon(item)));
            helper.setText(R.id.tv_name, getName(item));
        }
    }
}
