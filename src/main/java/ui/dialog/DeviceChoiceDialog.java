/*
 * Full-screen dialog that lets the user pick devices from a merged list of plain devices and group
 * entries, narrowed by a room spinner and a type spinner, and hands the picks to OnSelectListener
 * on confirm. The constructor builds allDevices once. Every spinner change, row click or
 * select-all click calls rebuildList. rebuildList runs filterDevices to refill visibleDevices in
 * place, prunes selectedDevices to what is still visible, and refreshes the adapter, empty view,
 * select-all box and count. Setters must be called before show(), since onCreate reads filterType
 * when building the spinners and rebuildList reads singleSelect.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.ProductCatalog;
import util.WindowStyle;
import adapter.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备选择对话框
 */
public class DeviceChoiceDialog extends Dialog {
    /**
     * Working copy built in the constructor: the caller's devices plus one entry per group sub id,
     * minus filterDevices, sorted; it is not changed after that.
     */
    private final List<DeviceBean> allDevices;
    /**
     * Rows currently shown, cleared and refilled in place by filterDevices; it is the same list
     * object the adapter was built with, so notifyDataSetChanged is enough to refresh.
     */
    private final List<DeviceBean> visibleDevices = new ArrayList<>();
    /**
     * filterType 0 means any device type, roomId 0 means every room, and filterMode 1 keeps only
     * non-group devices, 2 only group entries, any other value both; the spinners overwrite these
     * at run time.
     */
    private int filterType = 0, roomId = 0, filterMode = 1;
    private boolean allowEmpty = false, singleSelect = false;

    private BaseActivity activity;
    private PlaceSettingsBean placeSettings;
    /**
     * Held by reference, not copied, so when the caller passes a list, toggles, select-all and
     * pruning change that list directly.
     */
    private List<DeviceBean> selectedDevices;
    private OnSelectListener selectListener = null;
    private OnBackListener backListener = null;

    private CheckBox selectAllBox;
    private TextView selectedText;
    private RecyclerView recyclerView;

    /**
     * context must be a BaseActivity because it is cast for toasts. Example: two groups with sub
     * ids {3,4} and {7} add three entries of type 1, each carrying its group's room id, before
     * filterDevices are removed and the list is sorted.
     */
    public DeviceChoiceDialog(@NonNull Context context, List<DeviceBean> allDevices,
                              List<DeviceBean> filterDevices, List<DeviceBean> selectedDevices, List<DeviceGroupBean> groups, PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);

        this.activity = (BaseActivity) context;
        this.allDevices = new ArrayList<>();
        if (allDevices != null && allDevices.size() > 0) {
            this.allDevices.addAll(allDevices);
        }
        if (groups != null && groups.size() > 0) {
            //把所有组内的设备添加到所有设备列表，用于过滤、展示
            for (DeviceGroupBean group : groups) {
                int[] ids = group.getSubIds();
                for (int i = 0; ids != null && i < ids.length; i++) {
                    this.allDevices.add(new DeviceBean(1, group.getRoomId(), ids[i]));
                }
            }
        }
        this.selectedDevices = selectedDevices;
        if (this.selectedDevices == null) this.selectedDevices = new ArrayList<>();
        this.placeSettings = placeSettings;
        DeviceBean.removeDevices(this.allDevices, filterDevices);
        DeviceBean.sortDevices(this.allDevices);
    }

    /**
     * A positive type set here is the initial filter and also hides the type spinner in
     * setupTypeSpinner.
     */
    public DeviceChoiceDialog setFilterType(int filterType) {
        this.filterType = filterType;
        return this;
    }

    /**
     * When false, confirm refuses an empty selection with a toast and keeps the dialog open.
     */
    public DeviceChoiceDialog setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public DeviceChoiceDialog setSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    public DeviceChoiceDialog setFilterMode(int filterMode) {
        this.filterMode = filterMode;
        return this;
    }

    /**
     * In single-select mode toggleDevice clears the selection before adding, and rebuildList hides
     * the select-all box and count.
     */
    public DeviceChoiceDialog setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_choice_device);
        // Neither outside taps nor the back key close it; the dialog is dismissed through goBack
        // or a successful confirm.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Fills the screen with a transparent status bar and a slide-in animation, so it acts like
        // a full page.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        WindowStyle.setStatusBarColor(window, Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        findViewById(R.id.tv_title_bar_back).setOnClickListener(v -> onBackClick(v));
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.choice_device);
        findViewById(R.id.rl_title_bar).setOnClickListener(v -> onTitleClick(v));
        Button actionButton = findViewById(R.id.btn_title_bar_action);
        actionButton.setText(R.string.makesure);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(v -> onConfirmClick(v));

        //位置列表
        List<RoomBean> roomlist = new ArrayList<>();
        // Room id 0 is the all-rooms entry, which filterDevices treats as no room filter.
        RoomBean all = new RoomBean(0, 0, getContext().getString(R.string.room_all));
        roomlist.add(all);
        // A room is listed only if at least one device of the current filterType (any type when 0)
        // passes room.hasId; break stops after the first match, so each room is added at most
        // once.
        for (RoomBean room : placeSettings.getRooms()) {
            for (DeviceBean dev : allDevices) {
                if (filterType <= 0 || dev.getDevType() == filterType) {
                    if (room.hasId(dev.getRoom())) {
                        roomlist.add(room);
                        break;
                    }
                }
            }
        }
        Spinner roomSpinner = findViewById(R.id.sp_room);
        //适配器
        ArrayAdapter rmAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, roomlist);
        //设置样式
        rmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        roomSpinner.setAdapter(rmAdapter);
        roomSpinner.setBackgroundResource(R.drawable.shape_button_414141_3dp);
        // Each selection, including the one the spinner reports for its first item, stores the
        // room id and rebuilds the list with that room filter.
        roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                roomId = ((RoomBean) rmAdapter.getItem(position)).getId();
                rebuildList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        selectedText = findViewById(R.id.tv_selected);
        selectAllBox = findViewById(R.id.cb_select_all);
        selectAllBox.setOnClickListener(v -> onSelectAllClick(v));

        // Called with 0, so type options are gathered across all rooms, not just the room picked
        // in the room spinner.
        setupTypeSpinner(0);

        //设备列表
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * 根据房间初始化类型
     */
    private void setupTypeSpinner(int roomId) {
        //设备类型列表
        List<DeviceTypeOption> typelist = new ArrayList<>();
        // Adds one device option (type 1) per product type that has at least one non-group device
        // in the room, in catalog order; break keeps each type to one entry. The roomId parameter
        // shadows the field.
        for (ProductCatalog.ProductType productType : ProductCatalog.getProductTypes()) {
            for (DeviceBean dev : allDevices) {
                //过滤位置
                if (roomId == 0 || dev.getRoom() == roomId) {
                    //过滤组类型
                    if (productType.getType() == dev.getDevType() && !dev.isGroupDevice()) {
                        typelist.add(new DeviceTypeOption(1, productType.getType(), productType.getLabel()));
                        break;
                    }
                }
            }
        }
        // Group entries are created with type 1 in the constructor, so type 1 is the only group
        // type checked; any group entry present yields a single group option (type 2, value 1).
        int[] groupTypes = {1};
        for (int type : groupTypes) {
            for (DeviceBean dev : allDevices) {
                //过滤位置
                if (roomId == 0 || dev.getRoom() == roomId) {
                    //过滤组类型
                    if (type == dev.getDevType() && dev.isGroupDevice()) {
                        typelist.add(new DeviceTypeOption(2, type, getContext().getString(R.string.ILight_group)));
                        break;
                    }
                }
            }
        }

        Spinner typeSpinner = findViewById(R.id.sp_dev_type);
        //适配器
        ArrayAdapter typeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, typelist);
        //设置样式
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setBackgroundResource(R.drawable.shape_button_414141_3dp);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DeviceTypeOption value = (DeviceTypeOption) parent.getSelectedItem();
                // Option type becomes filterMode and value becomes filterType, so the group option
                // shows only group entries of type 1 and a device option shows only non-group
                // devices of that product type.
                filterMode = ((DeviceTypeOption) typeAdapter.getItem(position)).type;
                filterType = ((DeviceTypeOption) typeAdapter.getItem(position)).value;
                rebuildList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Hidden when the caller fixed a type with setFilterType or when there is nothing to
        // choose; a preset filterType then keeps the filterMode set by setFilterMode.
        if (filterType > 0 || typelist.size() == 0) {
            typeSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the views exist before rebuildList uses
        // them.
        super.show();
        rebuildList();
    }

    /**
     * Entry for the type spinner; ArrayAdapter displays it through toString, which returns the
     * label.
     */
    public static class DeviceTypeOption {
        public int type;//1设备2分组
        public int value;
        public String label;

        public DeviceTypeOption(int type, int value, String label) {
            this.type = type;
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * 处理返回
     */
    private void onBackClick(View v) {
        goBack();
    }

    /**
     * 处理标题栏点击事件
     */
    private void onTitleClick(View v) {
        // Tapping the title bar scrolls back to the top, only when there are rows.
        if (visibleDevices.size() > 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * 处理确定事件
     */
    private void onConfirmClick(View v) {
        confirm();
    }

    /**
     * 处理全选事件
     */
    private void onSelectAllClick(View v) {
        selectAll(((CheckBox) v).isChecked());
    }

    /**
     * 处理子控件单击事件
     */
    private void onItemChildClick(BaseRecyclerAdapter adapter, View childView, int position) {
        // Only the find button is registered as a clickable child in rebuildList, so other child
        // ids are ignored.
        DeviceBean model = (DeviceBean) adapter.getItem(position);
        if (childView.getId() == R.id.btn_find) {
            findDevice(model);
        }
    }

    /**
     * 处理条目单击事件
     */
    private void onItemClick(BaseRecyclerAdapter adapter, View itemView, int position) {
        DeviceBean model = (DeviceBean) adapter.getItem(position);
        // Rebuilds after toggling so the checkboxes, select-all state and count reflect the
        // change.
        toggleDevice(model);
        rebuildList();
    }

    /**
     * 重建设备列表
     */
    private void rebuildList() {
        filterDevices();

        // The adapter is created on the first rebuild, bound to visibleDevices, and gets its
        // find-button and row click handlers once; later rebuilds only notify it.
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_choice_device, visibleDevices);
            adapter.addChildClickViewIds(R.id.btn_find);
            adapter.setOnItemChildClickListener((ad, view, position) -> onItemChildClick(ad, view, position));
            adapter.setOnItemClickListener((ad, view, position) -> onItemClick(ad, view, position));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Swaps between the list and the empty-data view depending on whether any row passed the
        // filters.
        if (visibleDevices.size() > 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        selectAllBox.setVisibility(singleSelect ? View.GONE : View.VISIBLE);
        selectedText.setVisibility(singleSelect ? View.GONE : View.VISIBLE);
        if (!singleSelect) {
            // After pruning, every selection matches a visible row, so equal sizes mean everything
            // shown is selected; the size check keeps the box unchecked when both are 0. Example:
            // 4 selected of 4 visible checks it, 3 of 4 clears it.
            selectAllBox.setChecked(selectedDevices.size() == visibleDevices.size() && selectedDevices.size() > 0);
            // Fills the string resource with the selected count and the visible count.
            selectedText.setText(getContext().getString(R.string.device_choice_selected,
                    selectedDevices.size(), visibleDevices.size()));
        }
    }

    /**
     * 是否选中设备
     */
    private boolean isSelected(DeviceBean model) {
        // Matches by isSameDevice rather than object identity, so an equivalent bean from the
        // caller counts as selected.
        for (DeviceBean selected : selectedDevices) {
            if (selected.isSameDevice(model)) return true;
        }
        return false;
    }

    /**
     * 选中或取消选中设备
     */
    private void toggleDevice(DeviceBean model) {
        if (isSelected(model)) {
            selectedDevices.remove(model);
        } else {
            // The previous pick is dropped first in single-select mode, so at most one device
            // stays selected.
            if (singleSelect) {
                selectedDevices.clear();
            }
            selectedDevices.add(model);
        }
    }

    /**
     * 选中或取消选中全部设备
     */
    private void selectAll(boolean isChecked) {
        // Checking replaces the selection with exactly the visible rows; unchecking empties it.
        selectedDevices.clear();
        if (isChecked) {
            selectedDevices.addAll(visibleDevices);
        }
        rebuildList();
    }

    /**
     * 过滤可见设备列表
     */
    private void filterDevices() {
        visibleDevices.clear();
        for (DeviceBean device : allDevices) {
            // Filters apply in order: type, then room by exact id, then group or non-group by
            // filterMode.
            if (filterType > 0 && device.getDevType() != filterType) {
                continue;
            }
            if (roomId > 0 && device.getRoom() != roomId) {
                continue;
            }
            if (filterMode == 1 && device.isGroupDevice()) {
                continue;
            }
            if (filterMode == 2 && !device.isGroupDevice()) {
                continue;
            }
            visibleDevices.add(device);
        }

        //已选列表：如果在设备列表里不存在，则从已选列表里移除
        for (int i = selectedDevices.size() - 1; i >= 0; i--) {
            boolean exists = false;
            DeviceBean item = selectedDevices.get(i);
            for (DeviceBean device : visibleDevices) {
                if (device.isSameDevice(item)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                selectedDevices.remove(item);
            }
        }
    }

    /**
     * 返回
     */
    private void goBack() {
        // A back listener, when set, takes over; otherwise the dialog just closes without calling
        // the select listener.
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    /**
     * 确定
     */
    private void confirm() {
        // Example: allowEmpty false with nothing selected shows the error toast and stays open;
        // with allowEmpty true an empty list is passed on and the dialog closes.
        if (!allowEmpty && selectedDevices.size() == 0) {
            activity.showLongToast(R.string.err_choice_device_null);
        } else {
            if (selectListener != null) {
                // The listener receives the same list object the dialog has been editing.
                selectListener.onSelected(selectedDevices);
            }
            dismiss();
        }
    }

    /**
     * 查找设备
     */
    private void findDevice(DeviceBean model) {
        String sn = model.getSn();
        // An empty serial is sent as null, leaving room and subgroup to address the find; a result
        // of -1 is treated as failure.
        int rs = DeviceControl.startFind(TextUtils.isEmpty(sn) ? null : sn
                , model.getRoom(), model.getSubgroup());
        if (rs != -1) {
            activity.showLongToast(R.string.device_mgmt_find_success);
        } else {
            activity.showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.device_mgmt_find_fail));
        }
    }

    private class DeviceAdapter extends BaseRecyclerAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, @Nullable List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, DeviceBean model) {
            // Group entries are named by placeSettings from their type and subgroup instead of
            // their own name.
            String roomName = placeSettings.getRoomName(model.getRoom());
            String deviceName = model.getName();
            if (model.isGroupDevice()) {
                deviceName = placeSettings.getDisplayName(model.getDevType(), model.getSubgroup());
            }
            // With a specific room chosen, only the device name is shown; in the all-rooms view
            // the room name is joined in front of it.
            if (roomId > 0) {
                helper.setText(R.id.tv_name, deviceName);
            } else {
                //拼接位置名
                helper.setText(R.id.tv_name, DeviceBean.joinLabel(roomName, deviceName));
            }
            //设置选中状态
            CheckBox checkBox = helper.findView(R.id.cb_select);
            // The checkbox is looked up with findView and skipped when the row has none.
            if (checkBox != null) {
                checkBox.setChecked(isSelected(model));
            }
            //设置查找按钮
            View findLine = helper.findView(R.id.view_find);
            Button findButton = helper.findView(R.id.btn_find);
            // Find is enabled only for type 1. The button reads offline for a non-group device
            // that is off. It is hidden only when the device is on and of another type.
            findLine.setEnabled(model.getDevType() == 1);
            findButton.setEnabled(model.getDevType() == 1);
            if (model.isOff() && !model.isGroupDevice()) {
                findButton.setText(R.string.offline);
            } else {
                findButton.setText(R.string.device_choice_find);
            }
            if (!model.isOn() || model.getDevType() == 1) {
                findButton.setVisibility(View.VISIBLE);
            } else {
                findButton.setVisibility(View.GONE);
            }

            //设置版本文本
            if (model.isGroupDevice()) {
                helper.setText(R.id.tv_version, "");
            } else {
                helper.setText(R.id.tv_version, getContext().getString(R.string.device_choice_version, model.getVersion()));
            }
            //设置间隔线
            int position = getItemPosition(model);
            helper.setGone(R.id.view_bottom, position == getItemCount() - 1);
        }
    }


    /**
     * Called from confirm with the selected devices just before the dialog is dismissed.
     */
    public interface OnSelectListener {
        /**
         * 已选择
         *
         * @param models 设备列表
         */
        void onSelected(List<DeviceBean> models);
    }

    /**
     * When set, replaces the default dismiss on the title-bar back button.
     */
    public interface OnBackListener {
        /**
         * 返回
         */
        void onBack();
    }
}
