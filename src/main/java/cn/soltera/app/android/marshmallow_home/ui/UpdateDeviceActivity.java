/*
 * Lists devices that can be updated, lets the user filter them by type and select them by serial,
 * and starts a check, an update or a stop through DeviceControl. Each request stores the sequence
 * number it returns, and replies (onMessageReceived) or failure events (onMqttEventCode) are
 * routed by comparing against those four fields. List replies arrive in pages that are accumulated
 * in loadedDevices and, once complete, sorted into devices. refreshView then sets buttons and
 * counters from globalState, redraws the rows and, in states 1 and 2, schedules the next reload.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.PlaceStore;

import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import adapter.BaseRecyclerAdapter;
import ui.dialog.MessageDialog;
import popup.PopupDialog;

import json.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Overall update state taken from each complete list reply; refreshView and the adapter use
     * values 0 to 4 to choose buttons, panels and whether rows stay selectable.
     */
    public int             globalState = 0;
    /**
     * Set only by showDevTypePopup, so the dismiss helpers below rely on the popup having been
     * shown first.
     */
    public PopupDialog     devTypePopup;
    /**
     * Device type sent with list requests; -1 sends an empty type list, and 1 to 6 match the popup
     * options in onDevTypeSelected.
     */
    public int             typeFilter  = -1;

    {
        PlaceStore.getInstance();
    }

    /**
     * Each of these four holds the sequence number of the latest request of its kind, or -1 when
     * sending failed or nothing was sent; replies are matched against them by equality.
     */
    public int             listSeq     = -1;
    public int             updateSeq   = -1;
    public int             stopSeq     = -1;
    public int             checkSeq    = -1;

    public RecyclerView    recyclerView;
    public TextView        tvTotal, tvFail, tvSuccess, tvSelected, tvDevType;
    public CheckBox        cbSelectAll;
    public Button          btnUpdate, btnCheck, btnRefresh, btnStop;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Complete, sorted list shown by the adapter; it is replaced only once every page of a list
     * reply has arrived.
     */
    public final List<UpdateInfoBean> devices       = new ArrayList<>();
    /**
     * Pages gathered for the list request in progress; cleared whenever a request starts from
     * index 0.
     */
    public final List<UpdateInfoBean> loadedDevices = new ArrayList<>();
    /**
     * Serials of the selected devices; it can hold at most one copy of each, because toggleSelect
     * adds a serial only when it is absent.
     */
    public final List<String>         selectedSns   = new ArrayList<>();

    /** The list's next reload in states 1 and 2; one at most is pending. */
    private final Handler  reloadHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in refreshView and onDestroy can cancel the
     * exact task that was posted.
     */
    private final Runnable reloadTask    = this::reloadList;

    /**
     * Renders one device row: its name, a checkbox reflecting selection, and up to two part
     * statuses coloured by state.
     */
    public class UpdateDeviceAdapter extends BaseRecyclerAdapter<UpdateInfoBean, BaseViewHolder>
    {
        public UpdateDeviceAdapter(int layoutResId, @Nullable List<UpdateInfoBean> data)
        {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, UpdateInfoBean item)
        {
            // Shows only the label when the name is empty, otherwise "name | label".
            helper.setText(R.id.tv_name, TextUtils.isEmpty(item.getName()) ? item.getLabel() : item.getName() + " | " + item.getLabel());

            CheckBox cb = helper.findView(R.id.cb_select);
            // In states 2, 3 and 4 every row is drawn checked whatever the selection holds; in 0
            // and 1 the box follows selectedSns.
            if (globalState == 2
                    || globalState == 3
                    || globalState == 4
                    || isSelected(item.getSn()))
            {
                cb.setChecked(true);
            }
            else
            {
                cb.setChecked(false);
            }

            // Only two status views exist, so parts beyond the second are not shown; the loop
            // stops at whichever limit is smaller.
            int[] ids = new int[]{ R.id.tv_status, R.id.tv_status2 };
            for (int i = 0; i < item.getStatusCount() && i < ids.length; i++)
            {
                helper.setText(ids[i], getStatusText(item, i));
                // States 3 and 7 use the failure colour, 6 the success colour, and every other
                // state the normal colour.
                switch (item.getState(i))
                {
                    case 3:
                    case 7:
                        helper.setTextColorRes(ids[i], R.color.textColorFail);
                        break;
                    case 6:
                        helper.setTextColorRes(ids[i], R.color.textColorSuccess);
                        break;
                    default:
                        helper.setTextColorRes(ids[i], R.color.textColorNormal);
                        break;
                }
                helper.setVisible(ids[i], true);
            }
            // Hides the status views left over when a device has fewer than two parts, so recycled
            // rows do not keep an earlier row's text.
            for (int i = item.getStatusCount(); i < ids.length; i++)
            {
                helper.setGone(ids[i], true);
            }

            // The bottom view is hidden only on the last row of the list.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getData().size() - 1);
        }

        /**
         * Builds the text for part i: an optional part name and a space, then a state phrase.
         * States 2 and 5 add the progress percentage, 1, 4 and 6 add the version in brackets, and
         * 3 and 7 add only the failure phrase. Any other state gives just the part name, or an
         * empty string. For example, part name "A" in state 2 with progress 40 yields "A ", the
         * download text, then " 40%".
         */
        public String getStatusText(UpdateInfoBean bean, int i)
        {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(bean.getPartName(i)))
            {
                sb.append(bean.getPartName(i) + " ");
            }
            switch (bean.getState(i))
            {
                case 2:
                    sb.append(getString(R.string.update_device_state_download));
                    sb.append(" " + bean.getProgress(i) + "%");
                    break;
                case 1:
                case 4:
                    sb.append(getString(R.string.update_device_state_wait));
                    sb.append("(" + getString(R.string.update_version) + bean.getVersion(i) + ")");
                    break;
                case 5:
                    sb.append(getString(R.string.update_device_state_progress));
                    sb.append(" " + bean.getProgress(i) + "%");
                    break;
                case 6:
                    sb.append(getString(R.string.update_device_state_success));
                    sb.append("(" + getString(R.string.update_version) + bean.getVersion(i) + ")");
                    break;
                case 3:
                    sb.append(getString(R.string.update_device_state_download_failure));
                    break;
                case 7:
                    sb.append(getString(R.string.update_device_state_fail));
                    break;
            }
            return sb.toString();
        }
    }

    /**
     * Requires that showDevTypePopup has already created devTypePopup.
     */
    public final void dismissDevTypePopup()
    {
        devTypePopup.dismiss();
    }

    /**
     * Swaps the no-data panel and the list according to whether devices is empty.
     */
    public final void updateEmptyView()
    {
        if (devices == null || devices.size() <= 0)
        {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan with equals; a null sn never matches, because the stored serial is the receiver.
     */
    public final boolean isSelected(String sn)
    {
        for (String s : selectedSns)
        {
            if (s.equals(sn))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the selection from the current devices list, or empties it, then redraws so the
     * counters and checkboxes match.
     */
    public final void selectAll(boolean selected)
    {
        new StringBuilder().append("selectAll: selected=").append(selected);
        selectedSns.clear();
        if (selected)
        {
            for (UpdateInfoBean device : devices)
            {
                selectedSns.add(device.getSn());
            }
        }
        refreshView();
    }

    /**
     * Body of reloadTask: reloads the list from its first page.
     */
    private void reloadList()
    {
        requestDevices(0);
    }

    /**
     * Flips one serial in or out of the selection and redraws.
     */
    public final void toggleSelect(String sn)
    {
        boolean exists = isSelected(sn);
        new StringBuilder().append("selectOne: sn=").append(sn).append(", exists=").append(exists);
        // The loop removes at most one element and breaks at once, so the iteration does not
        // continue after the list changes.
        if (exists)
        {
            for (String s : selectedSns)
            {
                if (s.equals(sn))
                {
                    selectedSns.remove(s);
                    break;
                }
            }
        }
        else
        {
            selectedSns.add(sn);
        }
        refreshView();
    }

    /**
     * Rows toggle selection only in states 0 and 1; in later states taps are ignored because the
     * selection is fixed on screen.
     */
    private void onDeviceItemClick(BaseRecyclerAdapter adapter, View view, int position)
    {
        if (globalState == 0
                || globalState == 1)
        {
            UpdateInfoBean device = (UpdateInfoBean) adapter.getItem(position);
            toggleSelect(device.getSn());
        }
    }

    /**
     * Runs when the popup closes by any route, so the type label is re-read and the expand
     * checkbox cleared even when no option was chosen.
     */
    private void onTypePopupDismissed()
    {
        updateDevTypeLabel();
        devTypePopup.dismiss();
    }

    /**
     * Maps the tapped popup option to typeFilter; an id not in the switch leaves the filter
     * unchanged.
     */
    public final void onDevTypeSelected(int id)
    {
        switch (id)
        {
            case R.id.tv_all:
                typeFilter = -1;
                break;
            case R.id.tv_light:
                typeFilter = 1;
                break;
            case R.id.tv_switch:
                typeFilter = 2;
                break;
            case R.id.tv_curtain:
                typeFilter = 3;
                break;
            case R.id.tv_gateway:
                typeFilter = 4;
                break;
            case R.id.tv_music:
                typeFilter = 5;
                break;
            case R.id.tv_serial:
                typeFilter = 6;
                break;
        }
        dismissDevTypePopup();
        updateDevTypeLabel();
        // The selection is cleared because the filtered device set changes; the list is then
        // fetched again from index 0 with the new filter.
        selectedSns.clear();
        requestDevices(0);
    }

    /**
     * Reverse of onDevTypeSelected: turns typeFilter into its display string, leaving an empty
     * label for any value outside -1 and 1 to 6.
     */
    public final void updateDevTypeLabel()
    {
        String label = "";
        if (typeFilter == -1)
        {
            label = getString(R.string.all);
        }
        else if (typeFilter == 1)
        {
            label = getString(R.string.app_type_light);
        }
        else if (typeFilter == 2)
        {
            label = getString(R.string.app_type_switch);
        }
        else if (typeFilter == 3)
        {
            label = getString(R.string.app_type_curtain);
        }
        else if (typeFilter == 4)
        {
            label = getString(R.string.app_type_gateway);
        }
        else if (typeFilter == 5)
        {
            label = getString(R.string.app_type_music);
        }
        else if (typeFilter == 6)
        {
            label = getString(R.string.app_type_serial);
        }
        tvDevType.setText(label);
        // Unchecks the expand checkbox, which showDevTypePopup checks while the popup is open.
        CheckBox cb = findViewById(R.id.cb_expand);
        cb.setChecked(false);
    }

    /**
     * Builds a new drop-down under the type label each time it is called and marks the expand
     * checkbox checked while it is showing.
     */
    public final void showDevTypePopup()
    {
        View contentView = LayoutInflater.from(UpdateDeviceActivity.this).inflate(R.layout.ppw_update_device_dev_type, null);
        int[] ids = new int[]{ R.id.tv_all, R.id.tv_light, R.id.tv_switch, R.id.tv_curtain,
                               R.id.tv_gateway, R.id.tv_music, R.id.tv_serial };
        for (int id : ids)
        {
            // Option clicks go to this activity's onClick, which sends them on to
            // onDevTypeSelected.
            contentView.findViewById(id).setOnClickListener(this);
        }
        // Non-focusable and closed by touches outside, sized to its content and anchored directly
        // below tvDevType.
        devTypePopup = new PopupDialog.PopupBuilder(UpdateDeviceActivity.this)
                .setContentView(contentView)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAsDropDown(tvDevType, 0, 0);
        devTypePopup.getPopupWindow().setOnDismissListener(() -> onTypePopupDismissed());
        CheckBox cb = findViewById(R.id.cb_expand);
        cb.setChecked(true);
    }

    /**
     * Binds the views, then sets the type label, which needs tvDevType to be bound first. It must
     * run before bindClickListeners and refreshView, which use these fields.
     */
    @Override
    public void initTitleBarViews()
    {
        super.initTitleBarViews();

        setTitle(R.string.update_device_title);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        btnUpdate = findViewById(R.id.btn_update);
        btnStop = findViewById(R.id.btn_stop);
        btnCheck = findViewById(R.id.btn_check);
        btnRefresh = findViewById(R.id.btn_refresh);
        tvTotal = findViewById(R.id.tv_total);
        tvSuccess = findViewById(R.id.tv_success);
        tvFail = findViewById(R.id.tv_fail);
        tvSelected = findViewById(R.id.tv_selected);
        cbSelectAll = findViewById(R.id.cb_select_all);
        tvDevType = findViewById(R.id.tv_dev_type);
        updateDevTypeLabel();

        recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Tapping the title bar scrolls the list back to the top.
     */
    @Override
    public void onTitleBarClick()
    {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void bindClickListeners()
    {
        super.bindClickListeners();

        swipeRefreshLayout.setOnRefreshListener(this);

        btnUpdate.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        tvDevType.setOnClickListener(this);
        cbSelectAll.setOnClickListener(this);
    }

    /**
     * The check and refresh buttons both start a new update check, and both type controls open the
     * popup.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.btn_update:
                startUpdate();
                break;
            case R.id.btn_stop:
                stopUpdate();
                break;
            case R.id.btn_check:
            case R.id.btn_refresh:
                startCheck();
                break;
            case R.id.cb_select_all:
                selectAll(((CheckBox) v).isChecked());
                break;
            case R.id.cb_expand:
            case R.id.tv_dev_type:
                showDevTypePopup();
                break;
            case R.id.tv_all:
            case R.id.tv_light:
            case R.id.tv_switch:
            case R.id.tv_curtain:
            case R.id.tv_gateway:
            case R.id.tv_music:
            case R.id.tv_serial:
                onDevTypeSelected(v.getId());
                break;
        }
    }

    /**
     * Order matters: the layout must be set before views are bound, and views must be bound before
     * listeners are attached.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_device);
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Reloads from the first page with the loading indicator each time the screen returns to the
     * foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        showLoading();
        requestDevices(0);
    }

    /**
     * Cancels a pending reload so reloadTask does not run after the screen is destroyed.
     */
    @Override
    public void onDestroy()
    {
        reloadHandler.removeCallbacks(reloadTask);
        super.onDestroy();
    }

    /**
     * Asks for up to 999 devices starting at startIndex, with the current type filter or an empty
     * list for all types. Index 0 starts a fresh gathering of pages. A returned sequence of -1
     * means the request was not sent, so failure is handled at once.
     */
    public final void requestDevices(int startIndex)
    {
        if (startIndex == 0)
        {
            loadedDevices.clear();
        }
        List<Integer> types = new ArrayList<>();
        if (typeFilter != -1)
        {
            types.add(typeFilter);
        }
        listSeq = DeviceControl.queryUpdateList(startIndex, 999, null, types);
        if (listSeq == -1)
        {
            onListFailed();
        }
    }

    /**
     * Common failure path for list requests: stops both progress indicators, shows the error and
     * updates the empty-state view.
     */
    public final void onListFailed()
    {
        swipeRefreshLayout.setRefreshing(false);
        hideLoading();
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_update_device_get));
        updateEmptyView();
    }

    /**
     * Routes a failure event to the handler of whichever pending request carries that sequence
     * number.
     */
    @Override
    public void onMqttEventCode(int seq)
    {
        super.onMqttEventCode(seq);
        if (seq == listSeq)
        {
            onListFailed();
        }
        else if (seq == checkSeq)
        {
            handleCheckResult(false);
        }
        else if (seq == updateSeq)
        {
            handleUpdateResult(false);
        }
        else if (seq == stopSeq)
        {
            handleStopResult(false);
        }
    }

    /**
     * Pull-to-refresh restarts the list from the first page.
     */
    @Override
    public void onRefresh()
    {
        swipeRefreshLayout.setRefreshing(true);
        requestDevices(0);
    }

    /**
     * Handles only messages the base class reports as handled. When "ret" is absent it defaults to
     * 1, so a reply without it is treated as a failure.
     */
    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject data) throws JSONException
    {
        boolean handled = super.onMessageReceived(flag, topic, data);
        if (!handled)
        {
            return false;
        }
        int seq = data.getInt("seq");
        int ret = data.has("ret") ? data.getInt("ret") : 1;

        if (seq == listSeq)
        {
            if (ret != 0)
            {
                onListFailed();
                return false;
            }

            try
            {
                JSONObject page = data.getJSONObject("data");
                // globalState is updated from every page, so the last page's value is the one
                // refreshView uses.
                globalState = page.getInt("globalState");
                // Missing paging fields default to 0. For example, with no total, the check start
                // + count >= total passes on the first page and that page is published alone.
                int start = page.has("start") ? page.getInt("start") : 0;
                int count = page.has("count") ? page.getInt("count") : 0;
                int total = page.has("total") ? page.getInt("total") : 0;
                List<UpdateInfoBean> list = new JsonParser().fromJson(page.getJSONArray("list").toString(),
                                                               new TypeToken<List<UpdateInfoBean>>() {}.getType());
                loadedDevices.addAll(list);
                // Example: total 1500. The first page (start 0, count 999) gives 999 < 1500, so
                // the next request starts at 999. The reply (start 999, count 501) reaches 1500,
                // so every gathered device is copied, sorted and shown.
                if (start + count >= total)
                {
                    devices.clear();
                    devices.addAll(loadedDevices);
                    UpdateInfoBean.sort(devices);
                    refreshView();
                }
                else
                {
                    requestDevices(start + count);
                }
            }
            catch (Exception e)
            {
                // Any parse error, including a missing "data", "globalState" or "list" field, ends
                // in the list failure path.
                e.printStackTrace();
                onListFailed();
                return false;
            }
        }
        else if (seq == checkSeq)
        {
            handleCheckResult(ret == 0);
        }
        else if (seq == updateSeq)
        {
            handleUpdateResult(ret == 0);
        }
        else if (seq == stopSeq)
        {
            handleStopResult(ret == 0);
        }
        return true;
    }

    /**
     * Redraws everything that depends on globalState, devices and selectedSns, and is the only
     * place that schedules periodic reloads.
     */
    public final void refreshView()
    {
        swipeRefreshLayout.setRefreshing(false);
        hideLoading();

        // && binds tighter than ||, so this reads as (state 0 with an empty list) or state 1, 3 or
        // 4. In state 1 the check button is shown but disabled.
        if (globalState == 0
                && devices.size() == 0
                || globalState == 1
                || globalState == 3
                || globalState == 4)
        {
            btnCheck.setVisibility(View.VISIBLE);
            btnCheck.setEnabled(globalState != 1);
        }
        else
        {
            btnCheck.setVisibility(View.GONE);
        }

        // Update and refresh appear only when idle with at least one device listed.
        if (globalState == 0 && devices.size() > 0)
        {
            btnUpdate.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.VISIBLE);
        }
        else
        {
            btnUpdate.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);
        }

        if (globalState == 2)
        {
            btnStop.setVisibility(View.VISIBLE);
        }
        else
        {
            btnStop.setVisibility(View.GONE);
        }

        // The type filter is offered only in states 0 and 1; from state 2 on, the success, failure
        // and total counters replace it.
        if (globalState == 0
                || globalState == 1)
        {
            findViewById(R.id.cl_filter).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_count).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.cl_filter).setVisibility(View.GONE);
            findViewById(R.id.ll_count).setVisibility(View.VISIBLE);
        }

        int successCount = 0;
        int failCount = 0;
        int size = devices.size();
        for (int i = 0; i < size; i++)
        {
            // statusType means 2 for success, 1 for failure and 0 for neither; it starts at 2 only
            // when the device has parts, so a device with no parts is counted as neither.
            UpdateInfoBean device = devices.get(i);
            /**
             * 0 = 空闲 ， 1 = 等待升级 ， 2 = 下载中 ，  3 = 下载失败 ，  4 = 等待重试，  5 = 正在升级，  6 = 升级成功,   7 = 升级失败
             */
            int statusType = device.getStatusCount() > 0 ? 2 : 0;
            // Scans parts from last to first. Any failed part (3 or 7) ends the scan and marks the
            // device as failed. Otherwise a device counts as a success only when every part is in
            // state 6. Example: states [6, 5] and [5, 6] give neither, and [6, 7] give failure.
            for (int j = device.getStatusCount() - 1; j >= 0; j--)
            {
                int statusCode = device.getState(j);
                if (statusCode == 7 || statusCode == 3)
                {
                    statusType = 1;
                    break;
                }
                else if (statusCode != 6)
                {
                    statusType = 0;
                }
            }
            if (statusType == 2)
            {
                successCount++;
            }
            else if (statusType == 1)
            {
                failCount++;
            }
        }
        tvSuccess.setText(getString(R.string.update_device_count_success, successCount));
        tvFail.setText(getString(R.string.update_device_count_fail, failCount));
        tvTotal.setText(getString(R.string.update_device_count_total, size));

        // Select-all shows checked only when the selection size equals the list size and is not
        // zero, so an empty list never appears fully selected.
        cbSelectAll.setChecked(selectedSns.size() == devices.size() && selectedSns.size() != 0);
        if (devices.size() > 0)
        {
            tvSelected.setText(getString(R.string.update_device_selected, selectedSns.size(), devices.size()));
        }
        else
        {
            tvSelected.setText("");
        }

        // The adapter is created on the first redraw, with its item click handler; later redraws
        // only notify it of changes.
        UpdateDeviceAdapter adapter = (UpdateDeviceAdapter) recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new UpdateDeviceAdapter(R.layout.item_update_device, devices);
            adapter.setOnItemClickListener((adapter1, view, position) -> onDeviceItemClick(adapter1, view, position));
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }

        // In states 1 and 2 the list reloads itself every 3 seconds. Each reload calls refreshView
        // again, which schedules the next one in place of one still pending, so polling continues
        // until globalState changes or the screen is destroyed.
        if (globalState == 1
            || globalState == 2 )
        {
            reloadHandler.removeCallbacks(reloadTask);
            reloadHandler.postDelayed(reloadTask, 3000);
        }

        updateEmptyView();
    }

    /**
     * Refuses to start with nothing selected. Otherwise it passes null instead of the serial list
     * when every listed device is selected and no type filter is set, and the explicit serials in
     * any other case.
     */
    public final void startUpdate()
    {
        if (selectedSns.size() == 0)
        {
            showLongToast(R.string.update_device_err_selected);
            return;
        }
        showLoading();
        updateSeq = DeviceControl.startUpdate(selectedSns.size() == devices.size()
                                             && typeFilter == -1
                                             ? null : selectedSns);
        if (updateSeq == -1)
        {
            handleUpdateResult(false);
        }
    }

    /**
     * On success the list is reloaded from the start, so the new state and statuses appear; on
     * failure an error toast is shown.
     */
    public final void handleUpdateResult(boolean success)
    {
        hideLoading();
        if (success)
        {
            requestDevices(0);
        }
        else
        {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_update_device_start));
        }
    }

    /**
     * Sends a check request; a -1 sequence means it was not sent and is treated as a failure at
     * once.
     */
    public final void startCheck()
    {
        showLoading();
        checkSeq = DeviceControl.checkUpdate();
        if (checkSeq == -1)
        {
            handleCheckResult(false);
        }
    }

    /**
     * A successful check shows a one-button dialog; confirming it empties the list and selection
     * on screen, then reloads from the first page.
     */
    public final void handleCheckResult(boolean success)
    {
        hideLoading();
        if (success)
        {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.update_device_check_title))
                  .setMessage(getString(R.string.update_device_check_message))
                  .setSingleButton(true)
                  .setListener(new MessageDialog.ConfirmDialogListener()
                  {
                      @Override
                      public void onConfirm()
                      {
                          // Clears the list and selection, on screen too, before reloading, so
                          // stale rows and serials do not carry over into the new check results.
                          devices.clear();
                          selectedSns.clear();
                          refreshView();
                          requestDevices(0);
                          dialog.dismiss();
                      }

                      @Override
                      public void onCancel()
                      {
                          dialog.dismiss();
                      }
                  }).show();
        }
        else
        {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_update_device_start));
        }
    }

    /**
     * Asks for confirmation with back and stop buttons; only confirming sends the stop request.
     */
    public final void stopUpdate()
    {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.update_device_stop_title))
              .setMessage(getString(R.string.update_device_stop_message))
              .setSingleButton(false)
              .setNegativeText(getString(R.string.back))
              .setPositiveText(getString(R.string.update_device_stop))
              .setListener(new MessageDialog.ConfirmDialogListener()
              {
                  @Override
                  public void onConfirm()
                  {
                      showLoading();
                      stopSeq = DeviceControl.stopUpdate();
                      if (stopSeq == -1)
                      {
                          handleStopResult(false);
                      }
                      // The dialog is dismissed whether or not the request was sent; the outcome
                      // arrives later through handleStopResult.
                      dialog.dismiss();
                  }

                  @Override
                  public void onCancel()
                  {
                      dialog.dismiss();
                  }
              }).show();
    }

    /**
     * Same pattern as handleUpdateResult: on success the list is reloaded, otherwise an error
     * toast is shown.
     */
    public final void handleStopResult(boolean success)
    {
        hideLoading();
        if (success)
        {
            requestDevices(0);
        }
        else
        {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_update_device_start));
        }
    }
}
