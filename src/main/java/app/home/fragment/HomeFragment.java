/*
 * Drives the home screen: a list of rooms, each with tabs for device types (lights, curtains,
 * switches, music, scenes, power) whose panel shows whole-room controls and, when the room is
 * expanded, nested grids of subgroups or devices. Place data comes from an HTTP request sent in
 * onStart. Device state and command replies arrive as MQTT messages, matched by the sequence
 * number that each DeviceControl call returns and that the fragment keeps in its seq fields. User
 * input on switches, sliders and buttons becomes DeviceControl commands, while replies and events
 * call refreshDeviceList, whose reply refills HomeRoomBean and rebinds the rooms through
 * refreshRoomList. The relay, light and playlist dialogs stay open across these refreshes and are
 * re-synced from their stored target each time the list is rebound.
 */
package app.home.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Curtain;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.CurtainsSubgroup;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Light;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.LightsSubgroup;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Music;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Scene;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.PlaceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.PlaySeekBar;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import app.device.config.ApiUrls;
import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.FormatUtils;
import app.device.config.HomeRequestTask;
import app.device.config.HomeRequestTask.MessageType;
import app.device.config.IconCatalog;
import app.device.config.LevelActions;
import app.device.config.PlaceStore;

import ui.dialog.LightControlDialog;
import ui.dialog.MessageDialog;
import ui.dialog.MusicPlayListDialog;
import ui.dialog.RelayDialog;
import ui.dialog.VolumeControlDialog;

import entity.ListItem;

import adapter.BaseGroupAdapter;
import adapter.BaseRecyclerAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all screen state on the fragment itself: the scroll position to restore, the last sequence
 * number sent for each kind of request, the open dialogs and the music whose playlist is pending.
 * The nested adapters are inner classes, so their convert methods call straight back into the bind
 * methods here and share this state.
 */
public class HomeFragment extends BaseFragment {
    /**
     * initialized turns true at the end of onStart and gates checkVisibleRefresh. firstLoad starts
     * true and is set again on every pause or hide, so the next device-list reply shows the sync
     * toast once more.
     */
    public boolean initialized = false, firstLoad = true;
    public View rootView = null;
    /**
     * Read once when the fragment is built. onRequestSuccess replaces it with the store's current
     * place after each non-empty place-list reply, and a null value means no place is known, which
     * blocks checkVisibleRefresh from querying devices.
     */
    public PlaceInfoBean placeInfo = PlaceStore.getCurrentPlace();
    public TextView placeNameView;
    /**
     * Written by the scroll listener when scrolling stops and read by onResume. pos is the adapter
     * position of the top child and scrollY its pixel offset; NO_POSITION means there is nothing
     * to restore.
     */
    public int scrollY = 0, pos = RecyclerView.NO_POSITION;
    public RecyclerView recyclerView;
    public RoomAdapter roomAdapter;
    public ImageButton scrollTop;
    /**
     * Each holds the sequence number returned by the latest DeviceControl call of that kind, or -1
     * before any call and when the call returned -1. onMessageReceived and onMqttEventCode compare
     * incoming numbers against these, so only the most recent request of each kind is ever
     * matched.
     */
    public int seqGetDevices = -1,
            seqLightControl = -1,
            seqRelayControl = -1,
            seqCurtainControl = -1,
            seqMusicControl = -1,
            seqGetMusicPlayList = -1,
            seqEvent = -1,
            seqSceneExec = -1;
    /**
     * The dialogs are kept so refreshRoomList can push fresh data into them while they show.
     * relayDialog is cleared by its own onDismiss callback and rebuilt on the next use; the light
     * and playlist dialogs are built once and reused.
     */
    public RelayDialog relayDialog;
    public LightControlDialog lightControlDialog;
    public MusicPlayListDialog musicPlayListDialog;
    public Music watchMusic; // 正在请求播放列表的音乐
    public boolean toShow; // 播放列表获取后是否显示
    public long lastLightControlSendTime; // 灯光控制发出时间
    public View execView; // 场景控制视图

    /**
     * Only inflates the layout and looks up views. Listeners, the layout manager and the adapter
     * are attached later in onStart, so none of these views is wired up before then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        placeNameView = rootView.findViewById(R.id.tv_place);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        scrollTop = rootView.findViewById(R.id.btn_scroll_top);
        return rootView;
    }

    /**
     * Shows the place name, or blanks it and drops the cached rooms when no place is set, then
     * rebinds the room list from HomeRoomBean in either case.
     */
    public final void refreshPlaceAndRooms() {
        if (placeInfo == null) {
            placeNameView.setText("");
            HomeRoomBean.clearRooms();
        } else {
            placeNameView.setText(placeInfo.getName());
        }
        refreshRoomList();
    }

    /**
     * The order matters: the layout manager must be set by bindClickListeners before
     * refreshPlaceAndRooms attaches the adapter, and initialized is set last so that
     * checkVisibleRefresh, called from onResume right after, may start a device query.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindClickListeners();
        refreshPlaceAndRooms();
        loadPlaceInfo();
        initialized = true;
    }

    /**
     * Asks the server for the place list. The 1 is the request code that onRequestSuccess and
     * onRequestFailure check to recognise this reply.
     */
    public final void loadPlaceInfo() {
        new HomeRequestTask(this)
                .request(ApiUrls.queryEnvListUrl(), 1);
    }

    /**
     * Shown when the place list comes back empty. It can't be cancelled, so the user must either
     * open place management or log out. The log-out path casts the host activity to MainActivity
     * and calls logout(0).
     */
    public final void showNoPlaceDialog() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.home_place_guild))
                .setPositiveText(getString(R.string.home_place_set))
                .setNegativeText(getString(R.string.logout))
                .setCancelable(false)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        startActivity(new Intent(getContext(), PlaceMgmtActivity.class));
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).logout(0);
                    }
                }).show();
    }

    /**
     * Routes clicks on the place name, the add-device button, both scroll buttons and the title
     * bar to onClick. It then gives the list a vertical LinearLayoutManager and adds the scroll
     * listener that toggles the two scroll-to-top buttons and records the position to restore.
     */
    @Override
    public void bindClickListeners() {
        Integer[] ids = new Integer[]{
                R.id.tv_place,
                R.id.btn_add_device,
                R.id.btn_scroll_top,
                R.id.btn_scroll_top2,
                R.id.cl_title_bar
        };
        for (Integer id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each start binds again: the listener of an earlier start goes first.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Work is done only once scrolling stops, so button states and the saved
                    // position are computed once per gesture and not on every frame.
                    View topView = recyclerView.getChildAt(0);
                    int topPosition = recyclerView.getChildAdapterPosition(topView);
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager == null) return;

                    int lastPos = manager.findLastVisibleItemPosition();
                    int itemCount = manager.getItemCount();
                    // The first button hides at the very top and also at the very bottom, where
                    // the second one takes over. With 10 rows, a top row of 4 and last visible 9
                    // hide the first button and show the second. A top row of 2 and last visible 6
                    // show the first and hide the second.
                    if (topPosition == 0 || lastPos == itemCount - 1) {
                        if (scrollTop.getVisibility() == View.VISIBLE)
                            scrollTop.setVisibility(View.GONE);
                    } else {
                        if (scrollTop.getVisibility() != View.VISIBLE)
                            scrollTop.setVisibility(View.VISIBLE);
                    }
                    if (topPosition > 0 && lastPos == itemCount - 1) {
                        if (rootView.findViewById(R.id.btn_scroll_top2).getVisibility() != View.VISIBLE)
                            rootView.findViewById(R.id.btn_scroll_top2).setVisibility(View.VISIBLE);
                    } else {
                        if (rootView.findViewById(R.id.btn_scroll_top2).getVisibility() == View.VISIBLE)
                            rootView.findViewById(R.id.btn_scroll_top2).setVisibility(View.GONE);
                    }

                    // Saves the top row and its offset from the padded, margined top edge. A row
                    // whose top is at -120 px, with 0 padding and an 8 px top margin, gives
                    // scrollY -128, which onResume hands to scrollToPositionWithOffset.
                    pos = topPosition;
                    if (topView != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
                        scrollY = topView.getTop() - recyclerView.getPaddingTop() - params.topMargin;
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the row and offset saved by the scroll listener, then lets checkVisibleRefresh
        // ask for fresh device state. The cast relies on the LinearLayoutManager set in
        // bindClickListeners.
        if (recyclerView != null && pos != RecyclerView.NO_POSITION) {
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(pos, scrollY);
        }
        checkVisibleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the next device-list reply as a first load, so coming back to this screen shows
        // the sync toast again.
        firstLoad = true;
    }

    /**
     * Builds the room adapter on the first call and registers every child view whose clicks
     * onRoomChildClick handles. Later calls only notify a full data change.
     */
    public final void refreshRoomList() {
        if (roomAdapter == null) {
            roomAdapter = new RoomAdapter(R.layout.item_home_room, HomeRoomBean.getRooms());
            roomAdapter.addChildClickViewIds(
                    R.id.cb_favor,
                    R.id.sw_on_off,
                    R.id.cb_expand,
                    R.id.tv_expand,
                    R.id.btn_color,
                    R.id.rb_curtains,
                    R.id.rb_lights,
                    R.id.rb_switches,
                    R.id.rb_musics,
                    R.id.rb_scenes,
                    R.id.rb_power_save,
                    R.id.btn_stop,
                    R.id.btn_close,
                    R.id.btn_open,
                    R.id.btn_last,
                    R.id.btn_play,
                    R.id.btn_next,
                    R.id.btn_volume,
                    R.id.btn_play_mode,
                    R.id.btn_play_list
            );
            // A click on any registered child of a room row arrives here with the row's position.
            // onRoomChildClick then reads the room from roomAdapter by that position.
            roomAdapter.setOnItemChildClickListener((adapter, view, position) -> {
                onRoomChildClick(adapter, view, position);
            });
            recyclerView.setAdapter(roomAdapter);
        } else {
            roomAdapter.notifyDataSetChanged();
        }

        // Open dialogs are refreshed by calling their show methods with null arguments. Each one
        // then reloads its target from the freshly bound data, or closes if that target no longer
        // exists.
        if (relayDialog != null && relayDialog.isShowing()) {
            showSwitchDialog(null, null);
        }
        if (lightControlDialog != null && lightControlDialog.isShowing()) {
            showLightDialog(null, null, null);
        }
        if (musicPlayListDialog != null && musicPlayListDialog.isShowing()) {
            showMusicPlayList(null, null);
        }
    }

    /**
     * Sends the device query together with the rooms' expand state from
     * HomeRoomBean.getExpandJson(). The reply is matched against seqGetDevices in
     * onMessageReceived and handed to onRoomsLoaded.
     */
    public final void refreshDeviceList() {
        seqGetDevices = DeviceControl.queryDevices(HomeRoomBean.getExpandJson());
        if (seqGetDevices == -1) {
            handleDeviceListError(-1);
        }
    }

    /**
     * Rebinds right away with the current data for instant feedback, then asks for fresh state,
     * which rebinds the list again when it arrives.
     */
    public final void refreshRoomsAndDevices() {
        refreshRoomList();
        refreshDeviceList();
    }

    /**
     * Shows a tab for each device type the room has. Only the panel of the effective focus is
     * shown, filled with whole-room values, and every other panel is hidden, so a room row shows
     * one panel at a time. Views are found through the radio group's parent, so the panels and
     * tabs must sit inside it.
     */
    public final void bindRoomModes(RadioGroup radioGroup, HomeRoomBean homeRoomBean) {
        View root = (View) radioGroup.getParent();
        int focus = homeRoomBean.getEffectiveFocus();
        boolean show;

        show = homeRoomBean.hasLights();
        root.findViewById(R.id.rb_lights).setVisibility(show ? View.VISIBLE : View.GONE);
        show = homeRoomBean.hasCurtains();
        root.findViewById(R.id.rb_curtains).setVisibility(show ? View.VISIBLE : View.GONE);
        show = homeRoomBean.hasSwitches();
        root.findViewById(R.id.rb_switches).setVisibility(show ? View.VISIBLE : View.GONE);
        show = homeRoomBean.hasMusics();
        root.findViewById(R.id.rb_musics).setVisibility(show ? View.VISIBLE : View.GONE);
        show = homeRoomBean.hasScenes();
        root.findViewById(R.id.rb_scenes).setVisibility(show ? View.VISIBLE : View.GONE);
        show = homeRoomBean.hasGreen();
        root.findViewById(R.id.rb_power_save).setVisibility(show ? View.VISIBLE : View.GONE);

        ConstraintLayout lightsLayout = root.findViewById(R.id.cl_lights);
        if (focus == HomeRoomBean.FOCUS_DEVICE_LIGHT) {
            lightsLayout.setVisibility(View.VISIBLE);
            setLightSwitchState(root.findViewById(R.id.sw_on_off), homeRoomBean.isLightsOn());
            setLevelProgress(root.findViewById(R.id.sb_level), homeRoomBean.getLightsLevel());
            // Checking the tab here keeps the radio group in step with the room's focus each time
            // the row is bound.
            radioGroup.check(R.id.rb_lights);
        } else {
            lightsLayout.setVisibility(View.GONE);
        }
        ConstraintLayout curtainsLayout = root.findViewById(R.id.cl_curtains);
        if (focus == HomeRoomBean.FOCUS_DEVICE_CURTAIN) {
            curtainsLayout.setVisibility(View.VISIBLE);
            setPercentProgress(root.findViewById(R.id.sb_open_percent), homeRoomBean.getCurtainsTravel());
            radioGroup.check(R.id.rb_curtains);
        } else {
            curtainsLayout.setVisibility(View.GONE);
        }
        ConstraintLayout switchesLayout = root.findViewById(R.id.cl_switches);
        if (focus == HomeRoomBean.FOCUS_DEVICE_SWITCH) {
            switchesLayout.setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.tv_switches_count)).setText(String.valueOf(homeRoomBean.getSwitchCount()));
            radioGroup.check(R.id.rb_switches);
        } else {
            switchesLayout.setVisibility(View.GONE);
        }

        ConstraintLayout musicsLayout = root.findViewById(R.id.cl_musics);
        if (focus == HomeRoomBean.FOCUS_DEVICE_MUSIC) {
            musicsLayout.setVisibility(View.VISIBLE);
            bindMusicView(musicsLayout, homeRoomBean.getFirstMusic());
            radioGroup.check(R.id.rb_musics);

            // Binding with the music tab in front also asks for the playlist. requestMusicList
            // returns early unless the music reports changed names, so repeated binds don't send
            // it again.
            requestMusicList(homeRoomBean.getFirstMusic(), false);
        } else {
            musicsLayout.setVisibility(View.GONE);
        }

        ConstraintLayout scenesLayout = root.findViewById(R.id.cl_scenes);
        if (focus == HomeRoomBean.FOCUS_DEVICE_SCENE) {
            scenesLayout.setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.tv_scenes_count)).setText(String.valueOf(homeRoomBean.getSceneCount()));
            radioGroup.check(R.id.rb_scenes);
        } else {
            scenesLayout.setVisibility(View.GONE);
        }

        ConstraintLayout greenLayout = root.findViewById(R.id.cl_green);
        if (focus == HomeRoomBean.FOCUS_DEVICE_POWER) {
            greenLayout.setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.tv_power_active))
                    .setText(FormatUtils.formatDecimal(homeRoomBean.getGreenPower(), 6));
            ((TextView) root.findViewById(R.id.tv_power_savings))
                    .setText(FormatUtils.formatDecimal(homeRoomBean.getGreenPowerSavings(), 6));
            radioGroup.check(R.id.rb_power_save);
        } else {
            greenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The status text stays empty for an online light; otherwise it says powered-down if that
     * applies, and offline if not. The icon comes from the light's subgroup, and the switch and
     * level bar go through the same helpers used for rooms and subgroups, so the labels and
     * enabled states match.
     */
    public final void bindLightView(View root, Light light) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(light.getName());
        TextView statusView = root.findViewById(R.id.tv_status);
        if (light.isOnline()) {
            statusView.setText("");
        } else if (light.isPoweredDown()) {
            statusView.setText(getString(R.string.home_powerdown));
        } else {
            statusView.setText(getString(R.string.home_offline));
        }
        ((ImageView) root.findViewById(R.id.iv_icon))
                .setImageResource(IconCatalog.getLightIcon(light.getSubgroup().getIcon()));
        setLightSwitchState(root.findViewById(R.id.sw_on_off), light.isOn());
        SeekBar seekBar = root.findViewById(R.id.sb_level);
        setLevelProgress(seekBar, light.getLevel());
    }

    /**
     * 灯具 - 分组信息部分
     */
    public final void bindLightsSubgroupInfo(View root, LightsSubgroup subgroup) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(subgroup.getName());
        TextView statusView = root.findViewById(R.id.tv_status);
        // Shows the offline count against the total by replacing %s in the string resource; 2
        // offline of 5 puts "2/5" in its place. With none offline the status is cleared.
        if (subgroup.getOffline() > 0) {
            String str = getString(R.string.home_offline_count);
            str = str.replace("%s", subgroup.getOffline() + "/" + subgroup.getTotalCount());
            statusView.setText(str);
        } else {
            statusView.setText("");
        }
        ((ImageView) root.findViewById(R.id.iv_icon))
                .setImageResource(IconCatalog.getLightIcon(subgroup.getIcon()));
        setLightSwitchState(root.findViewById(R.id.sw_on_off), subgroup.isOn());
        SeekBar seekBar = root.findViewById(R.id.sb_level);
        setLevelProgress(seekBar, subgroup.getLevel());
    }

    public final void bindSwitchView(View root, HomeRoomBean.Switch aSwitch) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(aSwitch.getName());
        TextView statusView = root.findViewById(R.id.tv_status);
        if (aSwitch.isOn()) {
            statusView.setText("");
        } else if (aSwitch.isPoweredDown()) {
            statusView.setText(getString(R.string.home_powerdown));
        } else {
            statusView.setText(getString(R.string.home_offline));
        }
    }

    /**
     * Uses the same status rule as bindLightView. The slider shows the curtain's travel as a whole
     * percent through setPercentProgress.
     */
    public final void bindCurtainView(View root, Curtain curtain) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(curtain.getName());
        TextView statusView = root.findViewById(R.id.tv_status);
        if (curtain.isOnline()) {
            statusView.setText("");
        } else if (curtain.isPoweredDown()) {
            statusView.setText(getString(R.string.home_powerdown));
        } else {
            statusView.setText(getString(R.string.home_offline));
        }
        ((ImageView) root.findViewById(R.id.iv_icon))
                .setImageResource(IconCatalog.getCurtainIcon(curtain.getSubgroup().getIcon()));
        SeekBar percentSeekBar = root.findViewById(R.id.sb_open_percent);
        setPercentProgress(percentSeekBar, curtain.getTravel());
    }

    public final void bindSceneView(View root, Scene scene) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(scene.getName());
    }

    /**
     * Curtain counterpart of bindLightsSubgroupInfo: offline count text, the subgroup icon and the
     * travel percent on the slider.
     */
    public final void bindCurtainsSubgroupInfo(View root, CurtainsSubgroup subgroup) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(subgroup.getName());
        TextView statusView = root.findViewById(R.id.tv_status);
        if (subgroup.getOffline() > 0) {
            String str = getString(R.string.home_offline_count);
            str = str.replace("%s", subgroup.getOffline() + "/" + subgroup.getTotalCount());
            statusView.setText(str);
        } else {
            statusView.setText("");
        }
        ((ImageView) root.findViewById(R.id.iv_icon))
                .setImageResource(IconCatalog.getCurtainIcon(subgroup.getIcon()));
        SeekBar percentSeekBar = root.findViewById(R.id.sb_open_percent);
        setPercentProgress(percentSeekBar, subgroup.getTravel());
    }

    /**
     * Lays subgroups out for a two-column grid: each pair of subgroup entries is followed by their
     * two detail entries, which carry the subgroup's index. For 3 subgroups the list is S0, S1,
     * D0, D1, S2, D2. An odd count ends with a lone S and D, and an empty input gives an empty
     * list.
     */
    public final List<ListItem> buildLightsSubgroupItems(List<LightsSubgroup> subgroups) {
        List<ListItem> items = new ArrayList<>();
        int size = subgroups.size();
        for (int i = 0; i < size; i++) {
            items.add(new ListItem(false, subgroups.get(i), subgroups));
            if (i % 2 == 1) {
                int index = i - 1;
                items.add(new ListItem(true, subgroups.get(index), index));
                items.add(new ListItem(true, subgroups.get(i), i));
            } else if (i == size - 1) {
                items.add(new ListItem(true, subgroups.get(i), i));
            }
        }
        return items;
    }

    /**
     * A collapsed subgroup's detail entry gets height 0 and GONE, so the grid keeps no empty gap.
     * An expanded one is set back to wrap its content.
     */
    public final void bindLightsSubgroupView(View root, LightsSubgroup subgroup, int index) {
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);

        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (!subgroup.isExpand()) {
            params.height = 0;
            root.setLayoutParams(params);
            root.setVisibility(View.GONE);
            return;
        } else {
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            root.setLayoutParams(params);
            root.setVisibility(View.VISIBLE);
        }

        // Even indexes sit in the left column of the two-column grid, so the arrow on the same
        // side as the subgroup is the one shown.
        if (index % 2 == 0) {
            root.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
            root.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        } else {
            root.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        }

        // The inner list of lights is created once per detail view and only notified afterwards.
        // Its switch and color clicks go to onLightItemClick.
        LightAdapter adapter = (LightAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            BaseRecyclerAdapter<Light, BaseViewHolder> newAdapter = new LightAdapter(R.layout.item_home_light, subgroup.getDevices());
            newAdapter.addChildClickViewIds(
                    R.id.sw_on_off,
                    R.id.btn_color);
            newAdapter.setOnItemChildClickListener((itemAdapter, view, position) -> {
                onLightItemClick(itemAdapter, view, position);
            });
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
            recyclerView.setAdapter(newAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pairing as buildLightsSubgroupItems, for curtain subgroups.
     */
    public final List<ListItem> buildCurtainsSubgroupItems(List<CurtainsSubgroup> subgroups) {
        List<ListItem> items = new ArrayList<>();
        int size = subgroups.size();
        for (int i = 0; i < size; i++) {
            items.add(new ListItem(false, subgroups.get(i), subgroups));
            if (i % 2 == 1) {
                int index = i - 1;
                items.add(new ListItem(true, subgroups.get(index), index));
                items.add(new ListItem(true, subgroups.get(i), i));
            } else if (i == size - 1) {
                items.add(new ListItem(true, subgroups.get(i), i));
            }
        }
        return items;
    }

    /**
     * Works like bindLightsSubgroupView, but the inner list holds curtains, and their open, stop
     * and close buttons go to onCurtainItemClick.
     */
    public final void bindCurtainsSubgroupView(View root, CurtainsSubgroup subgroup, int index) {
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);

        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (!subgroup.isExpand()) {
            params.height = 0;
            root.setLayoutParams(params);
            root.setVisibility(View.GONE);
            return;
        } else {
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            root.setLayoutParams(params);
            root.setVisibility(View.VISIBLE);
        }

        if (index % 2 == 0) {
            root.findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
            root.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        } else {
            root.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);
        }

        CurtainAdapter adapter = (CurtainAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            BaseRecyclerAdapter<Curtain, BaseViewHolder> newAdapter = new CurtainAdapter(R.layout.item_home_curtain, subgroup.getDevices());
            newAdapter.addChildClickViewIds(
                    R.id.btn_open,
                    R.id.btn_stop,
                    R.id.btn_close);
            newAdapter.setOnItemChildClickListener((itemAdapter, view, position) -> {
                onCurtainItemClick(itemAdapter, view, position);
            });
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
            recyclerView.setAdapter(newAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns an animator that has not been started. Every frame writes the current value into the
     * view's width or height; callers set the duration and listeners and start it.
     */
    public final ValueAnimator createSizeAnimator(View view, boolean isWidth, int start, int end) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.addUpdateListener(valueAnimator -> applyAnimatedSize(start, end, view, isWidth, valueAnimator));
        return anim;
    }

    /**
     * Static and stateless: each frame reads the current int and copies it into the layout params,
     * and setLayoutParams then asks for a new layout pass.
     */
    public static void applyAnimatedSize(int start, int end, View view, boolean isWidth, ValueAnimator animator) {
        int value = (Integer) animator.getAnimatedValue();
        // 收起过程中视图已隐藏则停止动画
        if (start > end && view.getVisibility() == View.GONE) {
            animator.cancel();
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (isWidth) {
            layoutParams.width = value;
        } else {
            layoutParams.height = value;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Animates the height from 1 to the content height over the given time. At the end it switches
     * to WRAP_CONTENT, so the view can later grow or shrink with its content instead of keeping a
     * fixed pixel height.
     */
    public final void expandViewHeight(View view, long duration) {
        // Measured as laid out: the parent's inner width, and as tall as the content wants.
        View parent = (View) view.getParent();
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int viewHeight = view.getMeasuredHeight();
        // The view is made visible before the animation starts, so the growing frames are drawn.
        view.setVisibility(View.VISIBLE);

        ValueAnimator anim = createSizeAnimator(view, false, 1, viewHeight);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(layoutParams);
            }
        });
        anim.start();
    }

    /**
     * Width counterpart of expandViewHeight, used for the scene exec control. It grows the view
     * from 1 to the measured width, then leaves the width at WRAP_CONTENT.
     */
    public final void expandViewWidth(View view, long duration) {
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int viewWidth = view.getMeasuredWidth();
        view.setVisibility(View.VISIBLE);

        ValueAnimator anim = createSizeAnimator(view, true, 1, viewWidth);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(layoutParams);
            }
        });
        anim.start();
    }

    /**
     * Shrinks the view from its current height to 0 and only then sets it GONE. The params keep
     * height 0 afterwards, and expandViewHeight measures again before growing.
     */
    public final void collapseView(View view, long duration) {
        ValueAnimator anim = createSizeAnimator(view, false, view.getHeight(), 0);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    /**
     * Width collapse with a start delay. hideSceneExec passes 300 ms, so the exec control stays in
     * view briefly after a touch before closing over 120 ms.
     */
    public final void collapseViewWidth(View view, long duration, long delay) {
        ValueAnimator anim = createSizeAnimator(view, true, view.getWidth(), 0);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    /**
     * Stores the flag on the room, then refreshes both the views and the device state, since the
     * device query carries expand state through getExpandJson.
     */
    public final void setRoomExpanded(HomeRoomBean bean, boolean isExpanded) {
        bean.setExpand(isExpanded);
        refreshRoomsAndDevices();
    }

    /**
     * A tab click sets the room's focus. For the room with id 0, the same focus is also copied to
     * every room that supports that device type, so choosing lights there switches every room that
     * has lights to lights. A collapsed room is expanded as well, and both paths refresh the list
     * and the device state.
     */
    public final void onRoomModeChanged(RadioGroup radioGroup, HomeRoomBean bean, int focus) {
        bean.setFocusDevice(focus);

        if (bean.getId() == 0) {
            List<HomeRoomBean> rooms = HomeRoomBean.getRooms();
            for (HomeRoomBean room : rooms) {
                if (room.supportsDevice(focus)) {
                    room.setFocusDevice(focus);
                }
            }
        }
        if (bean.isExpand()) {
            refreshRoomsAndDevices();
        } else {
            setRoomExpanded(bean, true);
        }
    }

    /**
     * setFavorite may move the room within HomeRoomBean's list, so its index is read before and
     * after. Only a real move is notified; fromPos 5 and toPos 1 animate the row from 5 to 1.
     */
    public final void onRoomFavorChanged(CheckBox checkBox, HomeRoomBean bean) {
        int fromPos = HomeRoomBean.indexOfRoom(bean);
        bean.setFavorite(checkBox.isChecked());
        int toPos = HomeRoomBean.indexOfRoom(bean);
        if (fromPos != toPos) {
            roomAdapter.notifyItemMoved(fromPos, toPos);
        }
    }

    /**
     * light and subgroup are both null for room-level bars. Each user change during a drag goes
     * through onLevelChanged unsynced and may be throttled. Releasing sends a synced change that
     * skips the throttle, so the final value goes out unless it equals the last level sent.
     */
    public final void bindLevelSeekBar(SeekBar seekBar, Light light, LightsSubgroup subgroup, HomeRoomBean homeRoomBean) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onLevelChanged(seekBar, light, subgroup, homeRoomBean, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onLevelChanged(seekBar, light, subgroup, homeRoomBean, true);
            }
        });
    }

    /**
     * Same pattern for curtains, except that dragging only updates the labels; the command goes
     * out on release, because onCurtainPercentChanged sends only when synced.
     */
    public final void bindCurtainSeekBar(SeekBar seekBar, Curtain curtain, CurtainsSubgroup subgroup, HomeRoomBean bean) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onCurtainPercentChanged(seekBar, curtain, subgroup, bean, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onCurtainPercentChanged(seekBar, curtain, subgroup, bean, true);
            }
        });
    }

    /**
     * Limits light commands during a drag to one per half second, while a synced call always
     * passes and resets the clock. With the last send at 1000 ms, an event at 1300 is held back,
     * and one at 1600 goes out and becomes the new reference.
     */
    public final boolean isLightCtrlDelay(boolean sync) {
        long now = System.currentTimeMillis();
        if (sync || now - lastLightControlSendTime > 0.5 * 1000) {
            lastLightControlSendTime = now;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Seek progress is zero-based, so one is added before LevelActions converts it;
     * setLevelProgress does the reverse. The bar's tag keeps the last level sent, so an unchanged
     * value is not sent again. The level text and the temporary indicator update on every event,
     * whether or not the command was held back.
     */
    public final void onLevelChanged(SeekBar seekBar, Light light, LightsSubgroup subgroup, HomeRoomBean homeRoomBean, boolean sync) {
        double level = LevelActions.levelToValue(seekBar.getProgress() + 1);
        String strLevel = LevelActions.formatLevel(level);

        if (!isLightCtrlDelay(sync)) {
            Double lastValue = (Double) seekBar.getTag();
            if (lastValue == null || lastValue != level) {
                sendLightCtrl(light, subgroup, homeRoomBean, -1, level, -1, -1);
                seekBar.setTag(level);
            }
        }

        TextView levelView = ((View) seekBar.getParent()).findViewById(R.id.tv_level);
        if (levelView != null) {
            levelView.setText(strLevel);
        }

        TextView indicateView;
        // For room-level bars, where light and subgroup are both null, the indicator is looked up
        // from the bar's grandparent; device and subgroup bars find it under their parent.
        if (light == null && subgroup == null) {
            indicateView = ((View) seekBar.getParent().getParent()).findViewById(R.id.tv_tmp_indicate);
        } else {
            indicateView = ((View) seekBar.getParent()).findViewById(R.id.tv_tmp_indicate);
        }

        if (indicateView != null) {
            indicateView.setText(strLevel);
            // The indicator shows during the drag and hides on release, when sync is true.
            indicateView.setVisibility(sync ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the relay dialog on demand and wires its callbacks. Switching goes to
     * sendRelayControl, button presses go to sendCurtainControl, and dismissal drops the
     * reference, so the next call builds a new dialog.
     */
    public final void showSwitchDialog(HomeRoomBean bean, HomeRoomBean.Switch aSwitch) {
        if (relayDialog == null) {
            relayDialog = new RelayDialog(getActivity());
            relayDialog.setListener(new RelayDialog.RelayListener() {
                @Override
                public void onRelaySwitched(String sn, int on, int second) {
                    sendRelayControl(sn, on, second);
                }

                @Override
                public void onButtonPressed(String sn, int down, int second) {
                    sendCurtainControl(sn, down, second);
                }

                @Override
                public void onDismiss() {
                    relayDialog = null;
                }
            });
        }
        // A null switch means a refresh from refreshRoomList. The room and the switch serial come
        // from the dialog, and the switch is looked up again by room id and serial so the dialog
        // shows current state. If the switch no longer exists, the dialog closes.
        if (aSwitch == null) {
            bean = relayDialog.getHomeRoom();
            String sn = relayDialog.getSwitch().getSn();
            aSwitch = HomeRoomBean.findSwitch(bean.getId(), sn);
            if (aSwitch == null) {
                relayDialog.dismiss();
                return;
            }
        }
        relayDialog.setHomeRoom(bean).setSwitch(aSwitch);
        if (relayDialog.isShowing()) {
            relayDialog.refreshViews();
        } else {
            relayDialog.show();
        }
    }

    /**
     * The dialog's control listener forwards kelvin, level and rgb changes to sendLightCtrl
     * through lightCtrlWithGroup, with the on value left at -1.
     */
    public final void showLightDialog(Light light, LightsSubgroup subgroup, HomeRoomBean bean) {
        if (lightControlDialog == null) {
            lightControlDialog = new LightControlDialog(getActivity());
            lightControlDialog
                    .setControlListener((dialogLight, dialogSubgroup, dialogRoom, kelvin, level, rgb) -> {
                        lightCtrlWithGroup(dialogLight, dialogSubgroup, dialogRoom, kelvin, level, rgb);
                    });
        }
        // All-null arguments come from refreshRoomList. The dialog's own target is reused, and a
        // single light is fetched again from its subgroup by serial so its values are current.
        if (light == null && subgroup == null && bean == null) {
            light = lightControlDialog.getLight();
            subgroup = lightControlDialog.getSubgroup();
            bean = lightControlDialog.getRoom();
            if (light != null) {
                light = light.getSubgroup().findDevice(light.getSn());
            }
        }

        // Values come from the most specific target: a light first, then a subgroup (only together
        // with its room), then the whole room. With none of them the dialog is closed and nothing
        // is set.
        int rgb, kelvin;
        double level;
        if (light != null) {
            rgb = light.getRgb();
            level = light.getLevel();
            kelvin = light.getKelvin();
        } else if (subgroup != null && bean != null) {
            rgb = subgroup.getRgb();
            level = subgroup.getLevel();
            kelvin = subgroup.getKelvin();
        } else if (bean != null) {
            rgb = bean.getLightsRgb();
            level = bean.getLightsLevel();
            kelvin = bean.getLightsKelvin();
        } else {
            if (lightControlDialog.isShowing()) {
                lightControlDialog.dismiss();
            }
            return;
        }
        lightControlDialog
                .setRoom(bean)
                .setSubgroup(subgroup)
                .setLight(light)
                .setKelvin(kelvin)
                .setRgb(rgb)
                .setLevel(level);
        if (lightControlDialog.isShowing()) {
            lightControlDialog.refresh();
        } else {
            lightControlDialog.show();
        }
    }

    /**
     * Relay-dialog button presses come here. The returned sequence is stored in seqRelayControl,
     * so its reply goes through the shared device-control check, and a -1 return shows the control
     * error at once.
     */
    public final void sendCurtainControl(String sn, int action, int second) {
        seqRelayControl = DeviceControl.curtainAction(sn, action, second);
        if (seqRelayControl == -1) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * On release, the bar's 0 to 100 progress is sent as a fraction with action 3, so 42 is sent
     * as 0.42. During the drag only the percent text and the temporary indicator change.
     */
    public final void onCurtainPercentChanged(SeekBar seekBar, Curtain curtain, CurtainsSubgroup subgroup, HomeRoomBean bean, boolean sync) {
        if (sync) {
            sendCurtainAction(curtain, subgroup, bean, 3, seekBar.getProgress() * 0.01);
        }
        TextView percentView = ((View) seekBar.getParent()).findViewById(R.id.tv_trace);
        if (percentView != null) {
            percentView.setText(String.format(getString(R.string.format_percent), seekBar.getProgress()));
        }

        TextView indicateView;
        if (curtain == null && subgroup == null) {
            indicateView = ((View) seekBar.getParent().getParent()).findViewById(R.id.tv_tmp_indicate);
        } else {
            indicateView = ((View) seekBar.getParent()).findViewById(R.id.tv_tmp_indicate);
        }

        if (indicateView != null) {
            indicateView.setText(seekBar.getProgress() + "%");
            indicateView.setVisibility(sync ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A -1 sequence shows the control error right away; otherwise the reply is checked in
     * onMessageReceived against seqRelayControl.
     */
    public final void sendRelayControl(String sn, int on, int second) {
        seqRelayControl = DeviceControl.switchAction(sn, on, second);
        if (seqRelayControl == -1) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Picks the target by precedence: the light's serial alone, else the subgroup id with its
     * room's id, else the room id alone. Unused ids stay 0 and the serial stays null. Callers pass
     * -1 for the values they don't change: the switch sends on as 1 or 0 with level, kelvin and
     * rgb at -1, while a level drag sends on as -1. The subgroup branch reads bean's id, so a
     * subgroup must come with its room.
     */
    public final void sendLightCtrl(Light light, LightsSubgroup subgroup, HomeRoomBean bean,
                                    int on, double level, int kelvin, int rgb) {
        String sn = null;
        int subgroupId = 0, roomId = 0;
        if (light != null) {
            sn = light.getSn();
        } else if (subgroup != null) {
            subgroupId = subgroup.getId();
            roomId = bean.getId();
        } else if (bean != null) {
            roomId = bean.getId();
        }

        seqLightControl = DeviceControl.lightControl(sn, subgroupId, roomId, on, level, kelvin, rgb);
        if (seqLightControl == -1) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        }
    }

    private void lightCtrlWithGroup(Light light, LightsSubgroup subgroup, HomeRoomBean bean, int kelvin, double level, int rgb) {
        sendLightCtrl(light, subgroup, bean, -1, level, kelvin, rgb);
    }

    /**
     * Sends the scene command; success or failure is reported when the reply matching seqSceneExec
     * arrives.
     */
    public final void execScene(Scene scene) {
        seqSceneExec = DeviceControl.sceneExec(scene.getId());
        if (seqSceneExec == -1) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Handles the place-list reply, request code 1. The body is read twice: Gson pulls code and
     * msg from the whole response, then the data array is taken from the JSONObject and turned
     * into PlaceInfoBean objects. A 200 code with data saves the places, and an empty list asks
     * the user to set one up. Any other code, or a missing data array, shows the server's msg.
     */
    @Override
    public boolean onRequestSuccess(MessageType type, Object response) {
        if (!super.onRequestSuccess(type, response)) return false;

        if (type.getRequestCode() == 1) {
            BaseBean baseBean = new Gson().fromJson(response.toString(), BaseBean.class);
            List<PlaceInfoBean> placeList = null;
            if (baseBean.code == 200) {
                JSONArray places = null;
                try {
                    places = ((JSONObject) response).getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (places != null) {
                    Type listType = new TypeToken<List<PlaceInfoBean>>() {
                    }.getType();
                    placeList = new Gson().fromJson(places.toString(), listType);
                }

                if (placeList != null) {
                    PlaceStore.savePlaces(placeList);
                    if (placeList.size() > 0) {
                        // After saving, the store decides which place is current. Only a change of
                        // place clears the cached rooms and queries devices; the same place only
                        // updates the name, so the room list is not reset on every reply.
                        PlaceInfoBean placeInfo = PlaceStore.getCurrentPlace();
                        if (this.placeInfo == null
                                || !this.placeInfo.isSamePlace(placeInfo)) {
                            this.placeInfo = placeInfo;
                            HomeRoomBean.clearRooms();
                            refreshPlaceAndRooms();
                            refreshDeviceList();
                        } else {
                            this.placeInfo = placeInfo;
                            placeNameView.setText(placeInfo.getName());
                        }
                    } else {
                        showNoPlaceDialog();
                    }
                }
            }

            if (baseBean.code != 200 || placeList == null) {
                showLongToast(baseBean.msg);
            }
        }

        return true;
    }

    /**
     * A network failure of the place request shows a fixed message. Other request codes return
     * true once the base class accepts them.
     */
    @Override
    public boolean onRequestFailure(MessageType type, Exception exception) {
        if (!super.onRequestFailure(type, exception)) return false;

        if (type.getRequestCode() == 1) {
            showLongToast(ErrorMessages.getStringOrError(activity, R.string.err_home_fragment_place_get_network));
        }

        return true;
    }

    /**
     * Every event reported here sends a fresh device query.
     */
    @Override
    public void onMqttEvent(int status, String info) {
        super.onMqttEvent(status, info);
        refreshDeviceList();
    }

    /**
     * Routes each message by topic first, then by its seq against the stored sequence numbers. A
     * missing ret counts as 1, so it takes the failure branch wherever ret is checked.
     */
    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topic, json)) {
            return false;
        }

        int seq = json.getInt("seq");
        int ret = 1;
        if (json.has("ret")) {
            ret = json.getInt("ret");
        }

        // Events on a topic ending in /event/3 trigger a device query, but a seq equal to the last
        // one seen is ignored, so a repeated event does not query twice.
        if (topic.endsWith("/event/3")) {
            if (seqEvent != seq) {
                seqEvent = seq;
                refreshDeviceList();
            }
        } else if (seq == seqGetDevices) {
            if (ret != 0) {
                this.handleDeviceListError(3);
                return false;
            }
            onRoomsLoaded(json.getJSONArray("data"));
        } else if (seq == seqRelayControl ||
                seq == seqCurtainControl ||
                seq == seqLightControl) {
            // Relay, curtain and light commands share this one check: any of them failing shows
            // the same message, and success shows nothing.
            if (ret != 0) {
                showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
            }
        } else if (seq == seqSceneExec) {
            if (ret == 0) {
                showShortToast(ErrorMessages.getStringOrError(getContext(), R.string.home_scene_exec_success));
            } else {
                showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
            }
        } else if (seq == seqGetMusicPlayList) {
            if (ret != 0) {
                showMusicListFail(ret);
                return false;
            }
            onMusicListLoaded(json.getJSONObject("data"));
        }
        return true;
    }

    /**
     * Copies avNum, avAllNamesCrc and the names from the reply into watchMusic, the music recorded
     * by requestMusicList, then rebinds the list. When the request came from showMusicPlayList,
     * toShow is true and the dialog is opened or refreshed with its stored music. A malformed
     * reply is logged and nothing changes.
     */
    public final void onMusicListLoaded(JSONObject data) {
        try {
            int avNum = data.getInt("avNum");
            int avAllNamesCrc = data.getInt("avAllNamesCrc");
            JSONArray avNames = data.getJSONArray("names");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < avNames.length(); i++) {
                list.add(avNames.getString(i));
            }
            watchMusic.updateAvNames(avNum, avAllNamesCrc, list);
            refreshRoomList();
            if (toShow) {
                showMusicPlayList(null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param err 错误码
     */
    public final void handleDeviceListError(int err) {
        // Only codes 3 and 2 show a message. 3 comes from a failed device-list reply and shows the
        // fetch error; 2 comes from onMqttEventCode and shows the timeout text.
        if (err == 3) {
            showLongToast(ErrorMessages.getStringOrError(activity, R.string.err_get_device));
        } else if (err == 2) {
            showLongToast(ErrorMessages.getStringOrError(activity, R.string.err_timeout));
        }
    }

    /**
     * Hands the rooms array to HomeRoomBean, which updates and saves it, then rebinds. The first
     * reply after start, pause or hide also shows the sync toast and, when the rooms list holds at
     * most one entry, a cancellable dialog saying there are no devices.
     */
    public final void onRoomsLoaded(JSONArray data) {
        HomeRoomBean.updateAndSave(data);
        refreshRoomList();
        if (firstLoad) {
            firstLoad = false;
            showShortToast(R.string.data_synchronized);
            if (HomeRoomBean.getRooms().size() <= 1) {
                new MessageDialog(getContext())
                        .setCancelable(true)
                        .setMessage(getString(R.string.home_device_null))
                        .setTitle(getString(R.string.tips))
                        .show();
            }
        }
    }

    /**
     * The two scroll buttons and the title bar all jump to the top of the list; add-device and the
     * place name each open their own screen.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_scroll_top:
            case R.id.btn_scroll_top2:
            case R.id.cl_title_bar:
                scrollListTo(0);
                break;
            case R.id.btn_add_device:
                startActivity(new Intent(getContext(), AddDevicesActivity.class));
                break;
            case R.id.tv_place:
                startActivity(new Intent(getContext(), PlaceMgmtActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Matches the code against the stored sequence numbers. The device query reports through
     * handleDeviceListError(2); device and scene commands show the control error; the playlist
     * request shows its own failure message.
     */
    @Override
    public void onMqttEventCode(int code) {
        super.onMqttEventCode(code);
        if (code == seqGetDevices) {
            handleDeviceListError(2);
        } else if (code == seqRelayControl ||
                code == seqCurtainControl ||
                code == seqLightControl ||
                code == seqSceneExec) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        } else if (code == seqGetMusicPlayList) {
            showMusicListFail(-2);
        }
    }

    public final void scrollListTo(int pos) {
        recyclerView.scrollToPosition(pos);
    }

    /**
     * Queries devices only when the fragment is visible, onStart has finished at least once and a
     * place is known, so resume and unhide never query without a place.
     */
    public final void checkVisibleRefresh() {
        if (!isHidden() && initialized) {
            if (placeInfo != null) {
                refreshDeviceList();
            }
        }
    }

    /**
     * Hiding resets firstLoad. Showing again registers this fragment for MQTT messages through the
     * base class before the refresh query is sent.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            firstLoad = true;
        } else {
            super.registerMqttListener(this);
        }

        checkVisibleRefresh();
    }

    /**
     * By the time the click arrives the switch has already toggled, so its checked state is the
     * new value. The label and the enabled controls are updated first, then on goes out as 1 or 0
     * with the other values at -1.
     */
    public final void onLightSwitchChanged(Switch switchView, Light light, LightsSubgroup subgroup, HomeRoomBean room) {
        setLightSwitchState(switchView, switchView.isChecked());
        sendLightCtrl(light, subgroup, room,
                switchView.isChecked() ? 1 : 0, -1,
                -1, -1);
    }

    /**
     * Also enables or disables the level bar and color button beside the switch, so a light that
     * is off can't be dimmed or recolored. setChecked is only called on a real change. The on/off
     * label may be absent from the layout, but sb_level and btn_color must be present.
     */
    public final void setLightSwitchState(Switch switchView, boolean on) {
        ConstraintLayout root = (ConstraintLayout) switchView.getParent();
        if (switchView.isChecked() != on) {
            switchView.setChecked(on);
        }
        TextView textView = root.findViewById(R.id.tv_on_off);
        if (textView != null) {
            textView.setText(on ? R.string.home_light_on : R.string.home_light_off);
        }
        root.findViewById(R.id.sb_level).setEnabled(on);
        root.findViewById(R.id.btn_color).setEnabled(on);
    }

    /**
     * Inverse of the conversion in onLevelChanged: the level becomes a one-based step, and one is
     * taken off for the zero-based bar. Moving the bar also clears its tag, so the next user
     * choice is sent even if it equals the level sent before.
     */
    public final void setLevelProgress(SeekBar seekBar, double level) {
        int progress = LevelActions.valueToLevel(level) - 1;
        if (progress != seekBar.getProgress()) {
            seekBar.setProgress(progress);
            seekBar.setTag(null);
        }
        TextView levelView = ((View) seekBar.getParent()).findViewById(R.id.tv_level);
        if (levelView != null) {
            levelView.setText(LevelActions.formatLevel(level));
        }
    }

    public final void setPercentProgress(SeekBar seekBar, double percent) {
        // The percent is a fraction: 0.37 gives progress 37. It is rounded, so 0.29 gives 29 and
        // 0.999 gives 100.
        int progress = (int) Math.round(percent * 100);
        // setProgress is only called on a real change, so rebinding leaves a bar that already
        // matches untouched.
        if (progress != seekBar.getProgress()) {
            seekBar.setProgress(progress);
        }
        TextView percentView = ((View) seekBar.getParent()).findViewById(R.id.tv_trace);
        if (percentView != null) {
            percentView.setText(String.format(getString(R.string.format_percent), progress));
        }
    }

    /**
     * Two-column subgroup grid for a room's lights. convert binds the subgroup info, its level bar
     * and its color button; convertChild binds the expandable detail panel using the index stored
     * in the entry. The room comes from the RecyclerView's tag, which bindRoomCheckBox sets before
     * attaching the adapter.
     */
    public class LightsSubgroupAdapter extends BaseGroupAdapter<ListItem, BaseViewHolder> {

        public LightsSubgroupAdapter(int headerLayoutResId, int layoutResId, List<ListItem> data) {
            super(layoutResId, data);
            setHeaderLayoutId(headerLayoutResId);
        }

        @Override
        public void convert(BaseViewHolder helper, ListItem item) {
            LightsSubgroup subgroup = (LightsSubgroup) item.getData();
            HomeFragment.this.bindLightsSubgroupInfo(helper.findView(R.id.root), subgroup);
            SeekBar seekBar = helper.findView(R.id.sb_level);
            HomeRoomBean bean = (HomeRoomBean) getRecyclerView().getTag();
            HomeFragment.this.bindLevelSeekBar(seekBar, null, subgroup, bean);
            View colorView = helper.findView(R.id.btn_color);
            HomeFragment.this.setColorButtonVisibility(colorView, subgroup.getKelvin(), subgroup.getRgb());
        }

        @Override
        public void convertChild(BaseViewHolder helper, ListItem item) {
            HomeFragment.this.bindLightsSubgroupView(helper.findView(R.id.root),
                    (LightsSubgroup) item.getData(), (Integer) item.getExtra());
        }
    }

    /**
     * Lists a subgroup's lights one per row. Their level bars are bound with only the light, so
     * commands target its serial.
     */
    public class LightAdapter extends BaseRecyclerAdapter<Light, BaseViewHolder> {

        public LightAdapter(int layoutResId, List<Light> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Light item) {
            HomeFragment.this.bindLightView(helper.findView(R.id.root), item);
            SeekBar seekBar = helper.findView(R.id.sb_level);
            HomeFragment.this.bindLevelSeekBar(seekBar, item, null, null);
            View colorView = helper.findView(R.id.btn_color);
            HomeFragment.this.setColorButtonVisibility(colorView, item.getKelvin(), item.getRgb());
        }
    }

    /**
     * Lists a subgroup's curtains. The slider is bound with only the curtain, so on release
     * sendCurtainAction targets that curtain's serial with room and subgroup ids of 0.
     */
    public class CurtainAdapter extends BaseRecyclerAdapter<Curtain, BaseViewHolder> {

        public CurtainAdapter(int layoutResId, List<Curtain> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Curtain item) {
            Curtain curtain = item;
            HomeFragment.this.bindCurtainView(helper.findView(R.id.root), curtain);
            SeekBar seekBar = helper.findView(R.id.sb_open_percent);
            HomeFragment.this.bindCurtainSeekBar(seekBar, curtain, null, null);
        }
    }

    /**
     * Curtain counterpart of LightsSubgroupAdapter. It also reads its room from the RecyclerView's
     * tag.
     */
    public class CurtainsSubgroupAdapter extends BaseGroupAdapter<ListItem, BaseViewHolder> {

        public CurtainsSubgroupAdapter(int headerLayoutResId, int layoutResId, List<ListItem> data) {
            super(layoutResId, data);
            setHeaderLayoutId(headerLayoutResId);
        }

        @Override
        public void convert(BaseViewHolder helper, ListItem item) {
            CurtainsSubgroup subgroup = (CurtainsSubgroup) item.getData();
            HomeFragment.this.bindCurtainsSubgroupInfo(helper.findView(R.id.root), subgroup);
            SeekBar seekBar = helper.findView(R.id.sb_open_percent);
            HomeRoomBean bean = (HomeRoomBean) getRecyclerView().getTag();
            HomeFragment.this.bindCurtainSeekBar(seekBar, null, subgroup, bean);
        }

        @Override
        public void convertChild(BaseViewHolder helper, ListItem item) {
            HomeFragment.this.bindCurtainsSubgroupView(helper.findView(R.id.root),
                    (CurtainsSubgroup) item.getData(), (Integer) item.getExtra());
        }
    }

    public class SceneAdapter extends BaseRecyclerAdapter<Scene, BaseViewHolder> {

        public SceneAdapter(int layoutResId, List<Scene> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Scene item) {
            HomeFragment.this.bindSceneView(helper.findView(R.id.root), item);
        }
    }

    public class SwitchAdapter extends BaseRecyclerAdapter<HomeRoomBean.Switch, BaseViewHolder> {

        public SwitchAdapter(int layoutResId, List<HomeRoomBean.Switch> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean.Switch item) {
            HomeFragment.this.bindSwitchView(helper.findView(R.id.root), item);
        }
    }

    /**
     * Binds one room row: the icon, the favourite box, the expand box and nested grids, the tab
     * panels, the room-level sliders and the music progress bar.
     */
    public class RoomAdapter extends BaseRecyclerAdapter<HomeRoomBean, BaseViewHolder> {

        public RoomAdapter(int layoutResId, List<HomeRoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeRoomBean item) {
            HomeRoomBean bean = item;
            // Row holders are kept out of the recycled pool, because each row's nested adapters
            // keep click handlers bound to the room they were created for.
            helper.setIsRecyclable(false);
            helper.setText(R.id.tv_room, bean.getName());
            ImageView imageView = helper.findView(R.id.iv_room);
            // The room with id 0 gets the home icon with no background or padding and no favourite
            // box; other rooms get their catalog icon on a white circle with a small padding.
            if (bean.getId() == 0) {
                imageView.setImageResource(R.mipmap.ic_home_room);
                imageView.setBackgroundResource(0);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView.setImageResource(IconCatalog.getRoomIcon(bean.getIcon()));
                imageView.setBackgroundResource(R.drawable.ic_circle_white);
                int padding = HomeFragment.this.getResources().getDimensionPixelSize(R.dimen.dp_2_5);
                imageView.setPadding(padding, padding, padding, padding);
            }
            CheckBox checkBox = helper.findView(R.id.cb_favor);
            if (bean.getId() == 0) {
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(bean.isFavorite());
            }
            CheckBox expandBox = helper.findView(R.id.cb_expand);
            HomeFragment.this.bindRoomCheckBox(expandBox, bean);

            RadioGroup radioGroup = helper.findView(R.id.radioGroup);
            HomeFragment.this.bindRoomModes(radioGroup, bean);

            SeekBar percentSeekBar = helper.findView(R.id.sb_open_percent);
            HomeFragment.this.bindCurtainSeekBar(percentSeekBar, null, null, bean);

            SeekBar levelSeekBar = helper.findView(R.id.sb_level);
            {
                HomeFragment.this.bindLevelSeekBar(levelSeekBar, null, null, bean);
            }
            View colorView = helper.findView(R.id.btn_color);
            {
                // The room's color button is only updated when the room has lights; otherwise it
                // keeps whatever visibility it had.
                if (bean.hasLights()) {
                    HomeFragment.this.setColorButtonVisibility(colorView, bean.getLightsKelvin(), bean.getLightsRgb());
                }
            }
            SeekBar progressSeekBar = helper.findView(R.id.sb_progress);
            {
                // Bound with the room's first music, which is the one the music panel and all its
                // buttons act on.
                HomeFragment.this.bindMusicSeekBar(progressSeekBar, bean.getFirstMusic());
            }
        }
    }

    /**
     * The time label follows the bar on every change. Touch start and end call setPause on the
     * PlaySeekBar. On release the new position is sent with ACTION_PLAY_PROGRESS and stored in the
     * music, so the next bind shows it.
     */
    public final void bindMusicSeekBar(SeekBar seekBar, Music music) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView textView = ((View) seekBar.getParent()).findViewById(R.id.tv_music_now);
                textView.setText(FormatUtils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ((PlaySeekBar) seekBar).setPause(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((PlaySeekBar) seekBar).setPause(false);
                sendMusicCtrl(music, Music.ACTION_PLAY_PROGRESS, seekBar.getProgress());
                music.setPlayingTime(seekBar.getProgress());

                TextView textView = ((View) seekBar.getParent()).findViewById(R.id.tv_music_now);
                textView.setText(FormatUtils.formatDuration(music.getPlayingTime()));
            }
        });
    }

    /**
     * The progress bar is enabled only while the player is on and playing. Its max is the whole
     * track time and its progress the playing time, the same numbers the two time labels format.
     */
    public final void bindMusicView(View root, Music music) {
        // 播放信息
        if (music == null) return;
        setPlayModeIcon(root.findViewById(R.id.btn_play_mode), music.getPlayMode());
        ImageButton playButton = root.findViewById(R.id.btn_play);
        if (music.isPlaying()) {
            playButton.setImageResource(R.mipmap.ic_pause);
        } else {
            playButton.setImageResource(R.mipmap.ic_play);
        }
        TextView timeNowView = root.findViewById(R.id.tv_music_now);
        TextView timeEndView = root.findViewById(R.id.tv_music_end);
        timeNowView.setText(FormatUtils.formatDuration(music.getPlayingTime()));
        timeEndView.setText(FormatUtils.formatDuration(music.getPlayingWholeTime()));
        ((TextView) root.findViewById(R.id.tv_music_name)).setText(music.getPlayingName());
        SeekBar seekBar = root.findViewById(R.id.sb_progress);
        seekBar.setEnabled(music.isStateOn() && music.isPlaying());
        seekBar.setMax(music.getPlayingWholeTime());
        seekBar.setProgress(music.getPlayingTime());
    }

    /**
     * Modes 0 to 3 each have an icon; any other value leaves the current icon unchanged.
     */
    public final void setPlayModeIcon(ImageButton imageButton, int mode) {
        if (mode == 0)
            imageButton.setImageResource(R.mipmap.ic_play_mode_0);
        else if (mode == 1)
            imageButton.setImageResource(R.mipmap.ic_play_mode_1);
        else if (mode == 2)
            imageButton.setImageResource(R.mipmap.ic_play_mode_2);
        else if (mode == 3)
            imageButton.setImageResource(R.mipmap.ic_play_mode_3);
    }

    /**
     * The button is INVISIBLE, so it still takes up its space, only when both kelvin and rgb are
     * -1; a value in either one shows it.
     */
    public final void setColorButtonVisibility(View colorView, int kelvin, int rgb) {
        colorView.setVisibility(kelvin == -1 && rgb == -1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Handles switch and color clicks in a subgroup's list of lights, acting on that one light
     * alone.
     */
    private void onLightItemClick(BaseRecyclerAdapter adapter, View view, int position) {
        Light light = (Light) adapter.getItem(position);
        switch (view.getId()) {
            case R.id.btn_color:
                showLightDialog(light, null, null);
                break;
            case R.id.sw_on_off:
                onLightSwitchChanged((Switch) view, light, null, null);
                break;
            default:
                break;
        }
    }

    private void onCurtainItemClick(BaseRecyclerAdapter adapter, View view, int position) {
        Curtain curtain = (Curtain) adapter.getItem(position);
        onCurtainButtonClick(view, curtain, null, null);
    }

    /**
     * The open, stop and close buttons of subgroup entries go to onCurtainButtonClick with the
     * subgroup and its room; entries whose isHeader() is true are ignored.
     */
    private void onCurtainsSubgroupClick(HomeRoomBean root, BaseRecyclerAdapter adapter, View view, int position) {
        ListItem listItem = (ListItem) adapter.getItem(position);
        if (listItem.isHeader()) {
            return;
        }
        CurtainsSubgroup subgroup = (CurtainsSubgroup) listItem.getData();
        onCurtainButtonClick(view, null, subgroup, root);
    }

    private void onLightsSubgroupClick(HomeRoomBean root, BaseRecyclerAdapter adapter, View view, int position) {
        ListItem listItem = (ListItem) adapter.getItem(position);
        LightsSubgroup subgroup = (LightsSubgroup) listItem.getData();
        switch (view.getId()) {
            case R.id.btn_color:
                showLightDialog(null, subgroup, root);
                break;
            case R.id.sw_on_off:
                onLightSwitchChanged((Switch) view, null, subgroup, root);
                break;
            default:
                break;
        }
    }

    /**
     * The room is taken from roomAdapter by position, not from the adapter argument.
     */
    private void onRoomChildClick(BaseRecyclerAdapter adapter, View view, int position) {
        HomeRoomBean room = roomAdapter.getItem(position);
        switch (view.getId()) {
            case R.id.cb_expand:
                setRoomExpanded(room, ((CheckBox) view).isChecked());
                break;
            // The text label flips the neighbouring checkbox's state rather than reading its own,
            // so tapping either the label or the box toggles expansion.
            case R.id.tv_expand:
                CheckBox checkBox = ((View) view.getParent()).findViewById(R.id.cb_expand);
                setRoomExpanded(room, !checkBox.isChecked());
                break;
            case R.id.cb_favor:
                onRoomFavorChanged((CheckBox) view, room);
                break;
            case R.id.rb_curtains:
            case R.id.rb_lights:
            case R.id.rb_musics:
            case R.id.rb_scenes:
            case R.id.rb_power_save:
            case R.id.rb_switches:
                // Each tab's tag holds its focus number, which is parsed as an int and passed to
                // onRoomModeChanged.
                RadioButton radioButton = (RadioButton) view;
                onRoomModeChanged((RadioGroup) radioButton.getParent(), room, Integer.parseInt(radioButton.getTag().toString()));
                break;
            case R.id.sw_on_off:
                // 处理整体
                onLightSwitchChanged((Switch) view, null, null, room);
                break;
            case R.id.btn_color:
                // 处理整体
                showLightDialog(null, null, room);
                break;
            // Each music button changes the local music first, sends the command, then rebinds the
            // panel from the button's parent, so the screen changes before any reply arrives.
            case R.id.btn_last:
                room.getFirstMusic().playPrevious();
                sendMusicCtrl(room.getFirstMusic(), Music.ACTION_LAST, 0);
                // 切换到上一首歌
                bindMusicView((View) view.getParent(), room.getFirstMusic());
                break;
            case R.id.btn_next:
                room.getFirstMusic().playNext();
                sendMusicCtrl(room.getFirstMusic(), Music.ACTION_NEXT, 0);
                // 切换到下一首歌
                bindMusicView((View) view.getParent(), room.getFirstMusic());
                break;
            case R.id.btn_play:
                Music music = room.getFirstMusic();
                // togglePlayState returns the action to send, so the command matches the state
                // that was just set locally.
                int act = music.togglePlayState();
                sendMusicCtrl(music, act, 0);
                // 切换播放/暂停
                bindMusicView((View) view.getParent(), room.getFirstMusic());
                break;
            case R.id.btn_play_mode:
                music = room.getFirstMusic();
                // cyclePlayMode returns the new mode, which is sent as the data of
                // ACTION_PLAY_MODE.
                act = music.cyclePlayMode();
                sendMusicCtrl(music, Music.ACTION_PLAY_MODE, act);
                // 改变播放模式
                bindMusicView((View) view.getParent(), room.getFirstMusic());
                break;
            case R.id.btn_volume:
                showMusicVolume(view, room.getFirstMusic());
                break;
            case R.id.btn_play_list:
                showMusicPlayList(room, room.getFirstMusic());
                break;
            case R.id.btn_stop:
            case R.id.btn_open:
            case R.id.btn_close:
                onCurtainButtonClick(view, null, null, room);
                break;
            default:
                break;
        }
    }

    /**
     * A null music, as passed by refreshRoomList or onMusicListLoaded, reuses the dialog's stored
     * music, and the dialog closes if it has none. When the music reports changed names, a
     * playlist request with autoShow goes out first, and onMusicListLoaded calls back here once it
     * arrives; otherwise the dialog is refreshed or shown. Dismissing the dialog rebinds the
     * rooms.
     */
    public final void showMusicPlayList(HomeRoomBean room, Music music) {
        if (musicPlayListDialog == null) {
            musicPlayListDialog = new MusicPlayListDialog(getActivity());
            musicPlayListDialog
                    .setOnItemSelectedListener((dialogMusic, id, name) -> {
                        onMusicListItemSelected(dialogMusic, id, name);
                    })
                    .setOnDismissListener(() -> {
                        refreshRoomList();
                    });
        }
        if (music == null) {
            music = musicPlayListDialog.getMusic();
            if (music == null) {
                musicPlayListDialog.dismiss();
                return;
            }
        }
        musicPlayListDialog
                .setMusic(music)
                .setCurrentId(music.getPlayingId());
        if (music.hasAvNamesChanged()) {
            requestMusicList(music, true);
        } else {
            if (musicPlayListDialog.isShowing()) {
                musicPlayListDialog.refresh();
            } else {
                musicPlayListDialog.show();
            }
        }
    }

    /**
     * @param id 选中的音频ID
     */
    private void onMusicListItemSelected(Music music, int id, String name) {
        // Marks the chosen track as playing locally, then sends ACTION_PLAY_SPEC with its id.
        music.setPlayingId(id);
        sendMusicCtrl(music, Music.ACTION_PLAY_SPEC, id);
    }

    /**
     * The returned sequence goes to seqMusicControl, and a -1 return shows the control error right
     * away.
     */
    public final void sendMusicCtrl(Music music, int act, Object data) {
        seqMusicControl = DeviceControl.musicControl(music.getSn(), act, data);
        if (seqMusicControl == -1) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * A new volume dialog is built for each tap, anchored to the volume button; each change is
     * sent as ACTION_VOLUME with the new value.
     */
    public final void showMusicVolume(View view, Music music) {
        new VolumeControlDialog(getContext())
                .setVolume(music.getVolume())
                .setMusic(music)
                .setAnchor(view)
                .setVolumeListener((dialogMusic, newValue) -> {
                    sendMusicCtrl(dialogMusic, Music.ACTION_VOLUME, newValue);
                })
                .show();
    }

    /**
     * Opens the scene's exec control unless it is already visible, and remembers it in execView so
     * hideSceneExec can close it on the next touch.
     */
    public final void showSceneExec(View view, Scene scene) {
        View execView = view.findViewById(R.id.ll_exec);
        if (execView.getVisibility() != View.VISIBLE) {
            expandViewWidth(execView, 120L);
        }
        this.execView = execView;
    }

    /**
     * Closes only the exec control opened last, and only when it is visible, after a 300 ms delay.
     */
    public final void hideSceneExec() {
        // 收起执行项
        if (this.execView != null && this.execView.getVisibility() == View.VISIBLE) {
            collapseViewWidth(execView, 120L, 300);
        }
    }

    /**
     * Any touch-down closes the open scene exec control; the method returns true whatever the
     * event.
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideSceneExec();
        }
        return true;
    }

    /**
     * Does nothing for a missing music or unchanged names. Otherwise it records the target music
     * and whether to show the dialog in watchMusic and toShow, which onMusicListLoaded reads, so a
     * later request replaces an earlier pending one.
     */
    public final void requestMusicList(Music music, boolean autoShow) {
        if (music == null || !music.hasAvNamesChanged()) return;
        toShow = autoShow;
        watchMusic = music;
        seqGetMusicPlayList = DeviceControl.musicPlayList(music.getSn());
        if (seqGetMusicPlayList == -1) {
            showMusicListFail(-1);
        }
    }

    /**
     * @param err 错误码
     */
    public final void showMusicListFail(int err) {
        showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.home_music_play_list_get_fail));
    }

    /**
     * Maps the button to a curtain action and a target fraction: open is action 1 at 1.0, close is
     * action 2 at 0, and stop is action 0. Open and close also move the nearby slider to 100% or
     * 0% at once, while stop leaves the slider where it is.
     */
    public final void onCurtainButtonClick(View view, Curtain curtain, CurtainsSubgroup subgroup, HomeRoomBean bean) {
        int action;
        double percent;
        switch (view.getId()) {
            case R.id.btn_open:
                action = 1;
                percent = 1;
                break;
            case R.id.btn_close:
                action = 2;
                percent = 0;
                break;
            case R.id.btn_stop:
                action = 0;
                percent = 0;
                break;
            default:
                return;
        }
        if (action == 1 || action == 2) {
            SeekBar seekBar = ((View) view.getParent()).findViewById(R.id.sb_open_percent);
            setPercentProgress(seekBar, percent);
        }
        sendCurtainAction(curtain, subgroup, bean, action, percent);
    }

    /**
     * Taps on subgroup entries toggle that subgroup's expansion; entries whose isHeader() is true
     * are ignored.
     */
    private void onLightsSubgroupExpandClick(HomeRoomBean root, BaseRecyclerAdapter adapter, View view, int position) {
        ListItem listItem = (ListItem) adapter.getItem(position);
        if (!listItem.isHeader()) {
            LightsSubgroup subgroup = (LightsSubgroup) listItem.getData();
            setLightsSubgroupExpanded(!subgroup.isExpand(), subgroup, root.getLightsSubgroups());
        }
    }

    private void onCurtainsSubgroupExpandClick(HomeRoomBean root, BaseRecyclerAdapter adapter, View view, int position) {
        ListItem listItem = (ListItem) adapter.getItem(position);
        if (!listItem.isHeader()) {
            CurtainsSubgroup subgroup = (CurtainsSubgroup) listItem.getData();
            setCurtainsSubgroupExpanded(!subgroup.isExpand(), subgroup, root.getCurtainsSubgroups());
        }
    }

    /**
     * The whole subgroup list goes to setExpand with the new value. The refresh then rebinds the
     * detail panels, which size themselves from isExpand.
     */
    public final void setLightsSubgroupExpanded(boolean newValue, LightsSubgroup subgroup, List<LightsSubgroup> subgroups) {
        subgroup.setExpand(newValue, subgroups);
        refreshRoomsAndDevices();
    }

    public final void setCurtainsSubgroupExpanded(boolean newValue, CurtainsSubgroup subgroup, List<CurtainsSubgroup> subgroups) {
        subgroup.setExpand(newValue, subgroups);
        refreshRoomsAndDevices();
    }

    private void onSwitchItemClick(HomeRoomBean root, BaseRecyclerAdapter adapter, View view, int position) {
        HomeRoomBean.Switch aSwitch = (HomeRoomBean.Switch) adapter.getItem(position);
        showSwitchDialog(root, aSwitch);
    }

    /**
     * A tap on a scene only opens its exec control; running the scene needs a second tap on
     * ll_exec, which onSceneItemChildClick handles.
     */
    private void onSceneItemClick(BaseRecyclerAdapter adapter, View view, int position) {
        Scene scene = (Scene) adapter.getItem(position);
        showSceneExec(view, scene);
    }

    private void onSceneItemChildClick(BaseRecyclerAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.ll_exec:
                Scene scene = (Scene) adapter.getItem(position);
                execScene(scene);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the expand box and the four nested grids of a room row. Each grid goes through the
     * same three cases. Expanded, with that focus and data: the adapter is built once or notified,
     * and the grid animates in if it was hidden. Expanded with that focus but no data: the grid
     * animates out. Anything else: it is hidden at once.
     */
    public final void bindRoomCheckBox(CheckBox expandBox, HomeRoomBean bean) {
        RecyclerView recyclerView;
        View parent = (View) expandBox.getParent();

        if (bean.getId() == 0 && (
                bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_LIGHT ||
                        bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_CURTAIN) ||
                bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_MUSIC ||
                bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_POWER) {
            expandBox.setVisibility(View.GONE);
        } else {
            expandBox.setVisibility(View.VISIBLE);
            if (expandBox.isChecked() != bean.isExpand()) {
                expandBox.setChecked(bean.isExpand());
            }
        }

        // 灯
        recyclerView = parent.findViewById(R.id.rv_lights);
        // The room is stored as the grid's tag so the subgroup adapter's convert can read it back
        // when binding level bars.
        recyclerView.setTag(bean);
        if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_LIGHT
                && bean.getLightsSubgroups() != null
                && bean.getLightsSubgroups().size() > 0) {
            LightsSubgroupAdapter adapter = (LightsSubgroupAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                BaseRecyclerAdapter<ListItem, BaseViewHolder> newAdapter = new LightsSubgroupAdapter(
                        R.layout.item_home_lights,
                        R.layout.item_home_subgroup_detail,
                        buildLightsSubgroupItems(bean.getLightsSubgroups()));
                newAdapter.addChildClickViewIds(
                        R.id.sw_on_off,
                        R.id.btn_color);
                newAdapter.setOnItemChildClickListener((itemAdapter, view, position) -> {
                    onLightsSubgroupClick(bean, itemAdapter, view, position);
                });
                newAdapter.setOnItemClickListener((itemAdapter, view, position) -> {
                    onLightsSubgroupExpandClick(bean, itemAdapter, view, position);
                });
                // Two columns, matching the pairing built by buildLightsSubgroupItems and the
                // arrow choice in bindLightsSubgroupView.
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setAdapter(newAdapter);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (recyclerView.getVisibility() == View.GONE) {
                    expandViewHeight(recyclerView, 100L);
                }
            }
        } else if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_LIGHT) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                collapseView(recyclerView, 100L);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        // 窗帘
        recyclerView = parent.findViewById(R.id.rv_curtains);
        recyclerView.setTag(bean);
        if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_CURTAIN
                && bean.getCurtainsSubgroups() != null
                && bean.getCurtainsSubgroups().size() > 0) {
            CurtainsSubgroupAdapter adapter = (CurtainsSubgroupAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                BaseRecyclerAdapter<ListItem, BaseViewHolder> newAdapter = new CurtainsSubgroupAdapter(
                        R.layout.item_home_curtains,
                        R.layout.item_home_subgroup_detail,
                        buildCurtainsSubgroupItems(bean.getCurtainsSubgroups()));
                newAdapter.addChildClickViewIds(
                        R.id.btn_open,
                        R.id.btn_close,
                        R.id.btn_stop
                );
                newAdapter.setOnItemChildClickListener((itemAdapter, view, position) -> {
                    onCurtainsSubgroupClick(bean, itemAdapter, view, position);
                });
                newAdapter.setOnItemClickListener((itemAdapter, view, position) -> {
                    onCurtainsSubgroupExpandClick(bean, itemAdapter, view, position);
                });
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setAdapter(newAdapter);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (recyclerView.getVisibility() == View.GONE) {
                    expandViewHeight(recyclerView, 100L);
                }
            }
        } else if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_CURTAIN) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                collapseView(recyclerView, 100L);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        // 开关
        recyclerView = parent.findViewById(R.id.rv_switches);
        if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_SWITCH
                && bean.getSwitchList() != null
                && bean.getSwitchList().size() > 0) {
            SwitchAdapter adapter = (SwitchAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                BaseRecyclerAdapter<HomeRoomBean.Switch, BaseViewHolder> newAdapter = new SwitchAdapter(
                        R.layout.item_home_switches,
                        bean.getSwitchList());
                newAdapter.setOnItemClickListener((itemAdapter, view, position) -> {
                    onSwitchItemClick(bean, itemAdapter, view, position);
                });
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setAdapter(newAdapter);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (recyclerView.getVisibility() == View.GONE) {
                    expandViewHeight(recyclerView, 100L);
                }
            }
        } else if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_SWITCH) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                collapseView(recyclerView, 100L);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        // 场景
        recyclerView = parent.findViewById(R.id.rv_scenes);
        if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_SCENE
                && bean.getSceneList() != null
                && bean.getSceneList().size() > 0) {
            SceneAdapter adapter = (SceneAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                BaseRecyclerAdapter<Scene, BaseViewHolder> newAdapter = new SceneAdapter(
                        R.layout.item_home_scenes,
                        bean.getSceneList());
                newAdapter.addChildClickViewIds(
                        R.id.ll_exec
                );
                newAdapter.setOnItemClickListener((itemAdapter, view, position) -> {
                    onSceneItemClick(itemAdapter, view, position);
                });
                newAdapter.setOnItemChildClickListener((itemAdapter, view, position) -> {
                    onSceneItemChildClick(itemAdapter, view, position);
                });
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setAdapter(newAdapter);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                if (recyclerView.getVisibility() == View.GONE) {
                    expandViewHeight(recyclerView, 100L);
                }
            }
        } else if (bean.isExpand()
                && bean.getEffectiveFocus() == HomeRoomBean.FOCUS_DEVICE_SCENE) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                collapseView(recyclerView, 100L);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike sendLightCtrl, every target that is given is sent: the serial, subgroup id and room
     * id are each set when present and left null or 0 otherwise. The room-level slider and buttons
     * pass only the room, while subgroup commands pass both the subgroup and its room.
     */
    public final void sendCurtainAction(Curtain curtain, CurtainsSubgroup subgroup, HomeRoomBean bean, int action, double percent) {
        String sn = null;
        int subgroupId = 0, roomId = 0;
        if (curtain != null) {
            sn = curtain.getSn();
        }
        if (bean != null) {
            roomId = bean.getId();
        }
        if (subgroup != null) {
            subgroupId = subgroup.getId();
        }
        seqCurtainControl = DeviceControl.controlCurtain(sn, subgroupId, roomId, action, percent);
        if (seqCurtainControl == -1) {
            showLongToast(ErrorMessages.getStringOrError(getContext(), R.string.err_ctrl_device));
        }
    }
}
