/*
 * Edits one scene, made of executers (single devices or device groups) that each hold an ordered
 * list of instructs, and saves it through DeviceControl requests. Startup runs in a fixed chain:
 * onTitleBarReady parses the intent extras, the views are bound, all device pages load, then the
 * stored scene config loads (when the scene is already on the device), and finally the device
 * groups load. Each request stores the sequence number it returns in a field. onMessageReceived
 * and onMqttEventCode route replies and events by comparing against those fields. buildRows
 * flattens the scene into header and instruct rows with a running time for SceneAdapter, and
 * originalConfig is the snapshot used to detect unsaved edits.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import app.device.config.ErrorMessages;
import app.device.config.FormatUtils;
import app.device.config.KeyTypeHelper;
import app.device.config.LevelActions;
import app.device.config.DeviceControl;
import helper.ViewCapture;

import ui.dialog.ChoiceDialog;
import ui.dialog.ColorPickerDialog;
import ui.dialog.DeviceChoiceDialog;
import ui.dialog.InputDialog;
import ui.dialog.LightControlDialog2;
import ui.dialog.MessageDialog;
import ui.dialog.RoomChoiceDialog;
import ui.dialog.SceneChoiceDialog;

import popup.PopupDialog;

import util.ArrayUtils;
import com.blankj.utilcode.util.ImageUtils;
import util.DelayedTasks;
import util.KeyboardUtil;

import entity.ListItem;

import adapter.BaseGroupAdapter;
import adapter.BaseRecyclerAdapter;
import app.home.fragment.SceneInstructClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonParser;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements BaseActivity.BackInterceptor so that back presses pass through interceptBack first.
 * Implements EasyPermissions.PermissionCallbacks so the storage permission result for saving the
 * list image comes back to this activity.
 */
public class SceneAddActivity extends BaseActivity implements BaseActivity.BackInterceptor, EasyPermissions.PermissionCallbacks {
    /**
     * Request code handed to EasyPermissions when saveImage has to ask for storage access.
     */
    private static final int REQ_WRITE_STORAGE = 110;

    /**
     * Flattened display rows, cleared and refilled in place by buildRows. The adapter is built
     * with this same list object, so a later rebuild followed by notifyDataSetChanged refreshes
     * the view without creating a new adapter.
     */
    public final List<SceneItem> rows = new ArrayList<>();
    /**
     * Every device received across the paged device-list replies. It is cleared only when paging
     * restarts at 0 and sorted once the last page arrives. The activity looks devices up in it by
     * serial number to get names, rooms, device types, key counts and relay names.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Playlists already fetched, keyed by device serial number, so reopening the play chooser for
     * the same device sends no new request.
     */
    public final Map<String, JSONArray> playListCache = new HashMap<>();
    /**
     * Sequence number of the latest request of each kind, or -1 when the send failed or nothing
     * was sent. Because a new request overwrites its field, a late reply to an earlier request of
     * the same kind no longer matches any branch in onMessageReceived.
     */
    public int getConfigSeq = -1, getDeviceSeq = -1, getDeviceGroupSeq = -1, getPlayListSeq = -1;
    /**
     * Sequence numbers for the save request and for the latest save-progress query. Replies to
     * either are routed by onMessageReceived, and events for either by onMqttEventCode.
     */
    public int saveConfigSeq = -1, pollSavedSeq = -1;
    /**
     * Random positive value chosen per save attempt. It is sent with the scene and sent again with
     * every progress query, so the device can report on that particular save.
     */
    public int saveNonce;
    public EditText nameEt;
    public TextView roomText;
    public View cl_instruct_header;
    public TextView tv_name_executer;
    public TextView tv_room_executer;
    public PopupDialog popupDialog;
    public ImageButton moreActionBtn;
    /**
     * Scene being edited. onConfigLoaded and a confirmed paste replace it as a whole, while the
     * dialogs and list buttons change its executers and instructs in place.
     */
    public SceneBean scene;
    /**
     * Scenes passed in the intent. They supply names for scene instructs and the entries of the
     * scene chooser.
     */
    public List<SceneBean> sceneList;
    public PlaceSettingsBean placeSetting;
    /**
     * Value of the "editMode" extra, 0 when absent. Only onConfigLoaded reads it: value 2 turns
     * the loaded scene into an unsaved copy.
     */
    public int editOption;

    /**
     * Filled by onDeviceGroupsLoaded and passed to the device chooser. It stays null until that
     * reply arrives.
     */
    public List<DeviceGroupBean> deviceGroups;
    /**
     * JSON snapshot of the scene as last loaded or saved. confirmExitIfUnsaved compares the
     * current scene against it. It is taken after a config load, for a scene not yet on the
     * device, and after a successful save.
     */
    public JSONObject originalConfig;
    /**
     * Executer whose instructs the paste buttons copy. It holds a reference, not a copy, so later
     * edits to that executer's instructs change what gets pasted. It is cleared when its target is
     * deleted.
     */
    public SceneBean.Executer copiedExecuter = null;
    public SceneAdapter adapter = null;
    public RecyclerView recyclerView = null;
    /**
     * Serial number of the device whose playlist was requested last. onPlayListLoaded files the
     * reply under this key, whichever device sent it.
     */
    public String sn;
    /**
     * Instruct the playlist chooser is opened for once a playlist reply arrives.
     */
    public SceneBean.Instruct instruct;
    /**
     * Play-name view of the most recently opened instruct dialog. showPlayListChooser writes the
     * chosen name into it directly.
     */
    public TextView tv_play;

    /**
     * Permission checked and requested by saveImage before it writes the captured list to the
     * album.
     */
    public final String[] PERM_WRITE_EXTERNAL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add);

        // onTitleBarReady must run before initTitleBarViews, which reads scene and placeSetting.
        // initTitleBarViews must in turn run before bindClickListeners, which uses recyclerView.
        // loadDevices(0) then starts the load chain that ends in onConfigLoaded or loadRooms.
        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();

        loadDevices(0);
    }

    /**
     * Binds the title bar and header views and fills the name and room fields from the parsed
     * scene. It would throw if scene or placeSetting were still null.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.scene_add_title);
        setActionText(R.string.save);
        moreActionBtn = setAction1Icon(R.drawable.ic_more_vert_white_24dp);

        nameEt = findViewById(R.id.et_name);
        roomText = findViewById(R.id.tv_room);

        cl_instruct_header = findViewById(R.id.cl_instruct_header);
        tv_name_executer = findViewById(R.id.tv_name_executer);
        tv_room_executer = findViewById(R.id.tv_room_executer);

        Button btn_scroll_top = findViewById(R.id.btn_scroll_top);
        Button btn_scroll_bottom = findViewById(R.id.btn_scroll_bottom);
        Button btn_instruct_add = findViewById(R.id.btn_instruct_add);

        // The room label is resolved through placeSetting from the scene's room id.
        // showRoomChooser keeps this label in step when the room changes.
        nameEt.setText(scene.getName());
        roomText.setText(placeSetting.getRoomName(scene.getRoomId()));
        recyclerView = findViewById(R.id.rv_instruct);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Parses the JSON extras "placeSettings", "scenes" and optionally "scene" with JsonParser.
     * Without a "scene" extra the activity edits a fresh SceneBean, and editOption stays 0.
     */
    @Override
    public void onTitleBarReady() {
        super.onTitleBarReady();
        JsonParser parser = new JsonParser();

        placeSetting = parser.fromJson(getIntent().
                getStringExtra("placeSettings"), PlaceSettingsBean.class);

        sceneList = parser.fromJson(getIntent().
                getStringExtra("scenes"), new TypeToken<List<SceneBean>>() {
        }.getType());

        // Only an existing scene can carry an edit mode. loadSceneConfig later fetches its full
        // config when isSavedOnDevice reports it as stored.
        if (getIntent().hasExtra("scene")) {
            scene = parser.fromJson(getIntent().
                    getStringExtra("scene"), SceneBean.class);
            editOption = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean();
        }
    }

    /**
     * Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A non-empty grant list calls saveImage again. saveImage re-checks the permission itself,
        // so it captures only if access is now held.
        if (perms != null && perms.size() > 0) {
            new StringBuilder().append("onPermissionsGranted: All = ")
                    .append(ArrayUtils.join(perms.toArray()));
            saveImage();
        } else {
            new StringBuilder().append("onPermissionsGranted: Some =")
                    .append(ArrayUtils.join(perms.toArray()));
        }
    }

    /**
     * Any denial ends in a toast, and the image is not saved.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        new StringBuilder().append("onPermissionsDenied:").append(ArrayUtils.join(perms.toArray()));
        showLongToast(R.string.perm_album_failed_message);
    }

    /**
     * Registers this activity as the click handler for the listed views (onClick dispatches on
     * their ids), installs the back interceptor, and adds the decoration that keeps the current
     * executer's header floating above the list.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        int[] ids = {
                R.id.btn_executer_add, R.id.btn_instruct_add, R.id.btn_scroll_bottom,
                R.id.btn_scroll_top, R.id.btn_title_bar_action, R.id.btn_title_bar_action1, R.id.tv_room,
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        setBackInterceptor(this);

        // Pins the header of the executer whose instructs are shown at the top
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Runs after each list draw, so the floating header follows scrolling.
            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
                SceneAdapter adapter = (SceneAdapter) parent.getAdapter();
                // Walks backwards from the first visible row to the nearest header row. Example:
                // rows H0 I1 I2 H3 I4 I5 with row 4 at the top pin row 3. With row 3 itself at the
                // top nothing differs, so the floating copy is hidden and the real header shows
                // instead.
                int firstAdapterPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
                int pinnedHeaderPosition = -1;
                for (int i = firstAdapterPosition; i >= 0; i--) {
                    SceneItem item = adapter.getItem(i);
                    if (item.isHeader()) {
                        pinnedHeaderPosition = i;
                        break;
                    }
                }
                if (pinnedHeaderPosition != firstAdapterPosition) {
                    cl_instruct_header.setVisibility(View.VISIBLE);
                    // The pinned header's adapter position is kept as a tag. onClick reads it for
                    // the add, scroll-to-top and scroll-to-bottom buttons of that executer.
                    tv_name_executer.setTag(pinnedHeaderPosition);
                    SceneItem item = adapter.getItem(pinnedHeaderPosition);
                    tv_name_executer.setText(getExecuterDescription(item.executer));
                    tv_room_executer.setText(getExecuterRoomName(item.executer));
                } else {
                    cl_instruct_header.setVisibility(View.GONE);
                }
                new StringBuilder().append("state.count=").append(state.getItemCount()).append(",firstAdapterPosition=")
                        .append(firstAdapterPosition).append(", pinnedHeaderPosition=").append(pinnedHeaderPosition);
            }
        });
    }

    /**
     * Tapping the title jumps to the first row.
     */
    @Override
    public void onTitleBarClick() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Returns the result of confirmExitIfUnsaved, which is true exactly when the unsaved-changes
     * dialog was shown instead of leaving.
     */
    @Override
    public boolean interceptBack() {
        return confirmExitIfUnsaved();
    }

    /**
     * Handles the title bar actions, the header buttons and the three more-menu items. The
     * more-menu items route here because showMoreMenu registers this activity on them, and each
     * dismisses that popup before acting.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_title_bar_action:
                saveScene();
                break;
            case R.id.btn_title_bar_action1:
                showMoreMenu();
                break;
            case R.id.tv_copy:
                dismissPopupMenu();
                copySceneToClipboard();
                break;
            case R.id.tv_paste:
                dismissPopupMenu();
                pasteScene();
                break;
            case R.id.tv_save_image:
                dismissPopupMenu();
                saveImage();
                break;
            case R.id.tv_room:
                showRoomChooser();
                break;
            case R.id.btn_executer_add:
                showDeviceChooser(null);
                break;
            case R.id.btn_instruct_add:
                // With the pinned header at position h and n instructs, the instruct rows sit at
                // h+1 to h+n, so the new row's position is h+n+1. Example: h=3, n=2 gives 6.
                int header = (int) tv_name_executer.getTag();
                SceneItem item = adapter.getItem(header);
                showInstructDialog(item.executer, MODE_ADD, -1, header + item.executer.getInstructs().size() + 1);
                break;
            case R.id.btn_scroll_top:
                scrollToIndex((int) tv_name_executer.getTag());
                break;
            case R.id.btn_scroll_bottom:
                // Targets the executer's last instruct row, h+n. scrollToInstruct then aims one
                // row past it, so the end of the block comes into view.
                int pre_header = (int) tv_name_executer.getTag();
                SceneItem pre_item = adapter.getItem(pre_header);
                scrollToInstruct(pre_header + pre_item.executer.getInstructs().size());
                break;
        }
    }

    /**
     * An offset of 0 puts the given row at the top edge of the list.
     */
    public final void scrollToIndex(int position) {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /**
     * Scrolls so the row after the given position becomes visible, moving the list as little as
     * the current window allows. It reads the adapter positions of the first and last visible
     * children to decide.
     */
    public final void scrollToInstruct(int position) {
        View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        int lastChildAdapterPosition = recyclerView.getChildAdapterPosition(last);
        View first = recyclerView.getChildAt(0);
        int firstChildAdapterPosition = recyclerView.getChildAdapterPosition(first);

        new StringBuilder().append("scrollToBottomInstruct:first=").append(firstChildAdapterPosition)
                .append(",last=").append(lastChildAdapterPosition).append(",pos=").append(position);

        // Moves one row past the target and clamps the result to the last row, so scrolling at the
        // end of the list stays in range.
        position = position + 1;
        if (position > adapter.getItemCount() - 1) {
            position = adapter.getItemCount() - 1;
        }
        // When the target is above the last visible row, the window shifts up by distance-1 rows.
        // Example: rows 10 to 20 visible and position 14 become target 15, distance 5, so row 6
        // goes to the top and row 15 ends near the bottom.
        if (position < lastChildAdapterPosition) {
            int distance = (lastChildAdapterPosition - position);
            int firstScrollPos = firstChildAdapterPosition - distance + 1;
            // Clamped to 0 because the shift can go past the top of the list.
            if (firstScrollPos < 0) {
                firstScrollPos = 0;
            }
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(firstScrollPos, 0);
        } else {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, Integer.MIN_VALUE);
        }
    }

    /**
     * Puts the whole scene, serialized by toJsonObject, on the clipboard as plain text. pasteScene
     * reads the same form back. Clearing focus on the name field drops the keyboard focus left
     * from editing.
     */
    public final void copySceneToClipboard() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("",
                scene.toJsonObject().toString());

        clipboard.setPrimaryClip(clip);
        showLongToast(R.string.scene_add_more_copy_success);
        nameEt.clearFocus();
    }

    /**
     * Reads a scene from plain-text clipboard content. After a confirmation it replaces the edited
     * scene and rebuilds the list. Missing, non-text or empty content, or a parse that yields
     * null, ends in the paste-failure dialog.
     */
    public final void pasteScene() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        SceneBean scene = null;
        if (clipboard.hasPrimaryClip() &&
                clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // Only the first clip item is read.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            // Gets the clipboard as text.
            CharSequence pasteData = item.getText();
            if (pasteData != null && !TextUtils.isEmpty(pasteData.toString()))
                scene = new JsonParser()
                        .fromJson(pasteData.toString(), SceneBean.class);
        }
        if (scene == null) {
            new MessageDialog(this)
                    .setCancelable(true)
                    .setMessage(getString(R.string.scene_add_more_paste_fail_message))
                    .setTitle(getString(R.string.scene_add_more_paste_fail_title))
                    .show();
            return;
        }

        // A final copy is needed because the local scene is assigned twice, and the dialog
        // callback can only capture an effectively final variable.
        final SceneBean scene0 = scene;
        // The pasted content keeps the current scene's id and room, so saving later updates this
        // scene rather than the one that was copied.
        scene.setId(this.scene.getId());
        scene.setRoomId(this.scene.getRoomId());
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.scene_add_more_paste_confirm_message))
                .setTitle(getString(R.string.tips))
                .setPositiveText(getString(R.string.go_on))
                .setCancelable(false)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        // The swap happens only on confirm, so cancelling leaves the edited scene
                        // untouched.
                        SceneAddActivity.this.scene = scene0;
                        updateAdapter();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Saves a picture of the instruct list to the photo album. When storage permission is missing
     * it requests it and returns; a grant later re-enters through onPermissionsGranted.
     */
    public final void saveImage() {
        if (!EasyPermissions.hasPermissions(this, PERM_WRITE_EXTERNAL)) {
            new StringBuilder().append("not permissions:").append(ArrayUtils.join(PERM_WRITE_EXTERNAL));
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this,
                            REQ_WRITE_STORAGE, PERM_WRITE_EXTERNAL)
                            .setRationale(R.string.perm_album_req)
                            .setTheme(R.style.EasyPermissions)
                            .build());
            return;
        }

        // The capture uses a white background colour. ImageUtils.save2Album writes a JPEG under
        // the app name and returns null on failure, which selects the failure toast.
        int color = getResources().getColor(R.color.white);
        Bitmap bitmap = ViewCapture.captureView(recyclerView, color);
        File file = ImageUtils.save2Album(bitmap,
                getString(R.string.app_name), Bitmap.CompressFormat.JPEG);
        new StringBuilder().append("saveImage: success=").append(file != null);
        showLongToast(file != null ? R.string.scene_add_more_save_image_success : R.string.save_fail);
    }

    /**
     * Routes each reply by its "seq" against the pending request fields. In every branch a nonzero
     * err means failure. Device pages chain further requests, and a successful save request moves
     * on to polling. A reply whose seq matches none of the fields is still reported as handled.
     */
    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject resp) throws JSONException {
        if (!super.onMessageReceived(flag, topic, resp)) {
            return false;
        }

        int seq = resp.getInt("seq");
        int err = resp.has("") ? resp.getInt("") : 1;

        // 加载场景配置
        if (seq == getConfigSeq) {
            if (err != 0) {
                showConfigError();
                return true;
            }

            JSONObject data = resp.getJSONObject("data");
            onConfigLoaded(data);
            return true;
        }

        // 加载设备
        if (seq == getDeviceSeq) {
            if (err != 0) {
                showDeviceError();
                return false;
            }

            JSONObject data = resp.getJSONObject("data");
            // Paging continues until start+count reaches total. Example: total 2500 with 999-item
            // pages requests starts 0, 999 and 1998, and the last reply (count 502) reaches 2500
            // and ends paging.
            int start = data.getInt("start");
            int count = data.getInt("count");
            int total = data.getInt("total");

            List<DeviceBean> devices = new JsonParser().fromJson(data.getJSONArray("list")
                    .toString(), new TypeToken<List<DeviceBean>>() {
            }.getType());
            // A null parse result is treated like a failed request and offers a retry.
            if (devices == null) {
                showDeviceError();
                return false;
            }
            this.devices.addAll(devices);

            if (start + count >= total) {
                // Devices are sorted only once every page is in, and the chain then moves on to
                // loading the scene config.
                DeviceBean.sortDevices(this.devices);
                onDevicesLoaded();
            } else {
                loadDevices(start + count);
            }
            return true;
        }

        // 加载设备分组
        if (seq == getDeviceGroupSeq) {
            if (err != 0) {
                showRoomError();
            } else {
                onDeviceGroupsLoaded(resp.getJSONArray("data"));
            }
            return true;
        }

        // 加载iMusic1播放列表
        if (seq == getPlayListSeq) {
            if (err != 0) {
                showPlayListError(err);
            } else {
                onPlayListLoaded(resp.getJSONObject("data").getJSONArray("names"));
            }
            return true;
        }

        // 保存场景配置
        if (seq == saveConfigSeq) {
            if (err != 0) {
                showSaveError(err, null);
            } else {
                // Success here only means the save was accepted. Whether it finished is learned by
                // polling with the same nonce, starting at once.
                pollSaveResult(false);
            }
            return true;
        }

        // 查询保存结果
        if (seq == pollSavedSeq) {
            // A missing "data" object is caught and handed to showSaveError as null instead of
            // ending the method.
            JSONObject data = null;
            try {
                data = resp.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (err != 0 || data == null) {
                showSaveError(err, data);
                return true;
            }

            int completed = data.getInt("completed");
            // Anything other than 1 in "completed" schedules another poll two seconds later.
            // Polling repeats until a completed reply or an error arrives.
            if (completed == 1) {
                onSaveSuccess(data.getInt(""));
            } else {
                pollSaveResult(true);
            }
            return true;
        }

        return true;
    }

    /**
     * Copies the name field into the scene first, so a rename alone counts as a change. When the
     * scene differs from originalConfig it shows a dialog whose positive button finishes without
     * saving, and returns true so the caller does not leave. It returns false when nothing
     * changed.
     */
    public final boolean confirmExitIfUnsaved() {
        scene.setName(nameEt.getText().toString());
        if (!scene.isUnchanged(originalConfig)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.scene_add_not_saved_title))
                    .setMessage(getString(R.string.scene_add_not_saved_message))
                    .setPositiveText(getString(R.string.no_save))
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            SceneAddActivity.this.finish();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    }).show();
            return true;
        }
        return false;
    }

    /**
     * Sends an event for a pending request to the same handler its failed reply would reach. For
     * the progress query it schedules another delayed poll instead of reporting failure.
     */
    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        if (seq == getConfigSeq) {
            showConfigError();
        } else if (seq == getDeviceSeq) {
            showDeviceError();
        } else if (seq == getDeviceGroupSeq) {
            showRoomError();
        } else if (seq == getPlayListSeq) {
            showPlayListError(-2);
        } else if (seq == saveConfigSeq) {
            showSaveError(1, null);
        } else if (seq == pollSavedSeq) {
            pollSaveResult(true);
        }

    }

    /**
     * Closes the more-menu popup opened by showMoreMenu. popupDialog is set only there.
     */
    public final void dismissPopupMenu() {
        popupDialog.dismiss();
    }

    /**
     * Registered by showMoreMenu as the popup's dismiss listener.
     */
    private void onPopupDismissed() {

        popupDialog.dismiss();
    }

    /**
     * A scene already stored on the device is fetched first, and onConfigLoaded loads the rooms
     * afterwards. A scene not yet stored goes straight to the room load, and its current state
     * becomes the snapshot for change detection.
     */
    public final void loadSceneConfig() {
        if (scene.isSavedOnDevice()) {
            showLoading();
            getConfigSeq = DeviceControl.requestSceneConfig(scene.getId());
            // A -1 sequence means the request could not be sent, so the error dialog appears at
            // once instead of waiting for a reply.
            if (getConfigSeq == -1) {
                showConfigError();
            }
        } else {
            loadRooms();
            originalConfig = scene.toJsonObject();
        }
    }

    /**
     * Offers a retry, which calls loadSceneConfig again, or backing out, which finishes the
     * activity, since without the config there is nothing to edit.
     */
    public final void showConfigError() {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.err_scene_add_get_config_message))
                .setTitle(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        loadSceneConfig();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    /**
     * Replaces the scene with the loaded config. This runs after every device page has arrived, so
     * single-device executers (kind 1) whose device type is 0 can take the type from the device
     * list. A serial number not found in that list leaves the type at 0.
     */
    public final void onConfigLoaded(JSONObject data) {
        hideLoading();
        new StringBuilder().append("getConfigSuccess: scene=").append(data.toString());
        scene = new JsonParser().fromJson(data.toString(), SceneBean.class);
        for (SceneBean.Executer executer : scene.getExecuters()) {
            if (executer.getKind() == 1 && executer.getDevType() == 0) {
                DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
                if (device != null) {
                    executer.setDevType(device.getDevType());
                } else {
                    new StringBuilder().append("Invalid device: sn=").append(executer.getSn());
                }
            }
        }

        // Edit mode 2 clears the id and name, so the next save creates a new scene. The snapshot
        // is taken after this, so the copy with its blank name is the unchanged baseline.
        if (editOption == 2) {
            scene.setId(0);
            scene.setName("");
            nameEt.setText(scene.getName());
        }
        originalConfig = scene.toJsonObject();
        updateAdapter();
        loadRooms();
    }

    /**
     * Requests one page of up to 999 devices from start. Only device types 1, 2, 3 and 5 are asked
     * for, the same codes showInstructDialog branches on. Restarting at 0 drops earlier pages so
     * retries do not duplicate devices.
     */
    public final void loadDevices(int start) {
        showLoading();
        if (start == 0) {
            devices.clear();
        }
        List<Integer> devTypes = new ArrayList<>();
        devTypes.add(1);
        devTypes.add(2);
        devTypes.add(3);
        devTypes.add(5);
        getDeviceSeq = DeviceControl.requestDeviceList(start, 999, null, devTypes, null);
        if (getDeviceSeq == -1) {
            showDeviceError();
        }
    }

    /**
     * Retry restarts paging from 0, so pages already received are discarded rather than merged.
     */
    public final void showDeviceError() {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.err_scene_add_get_device_groups_message))
                .setTitle(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        loadDevices(0);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Fetches the device groups that the device chooser needs. It is the last step of the load
     * chain.
     */
    public final void loadRooms() {
        showLoading();
        getDeviceGroupSeq = DeviceControl.getDeviceGroups();
        if (getDeviceGroupSeq == -1) {
            showRoomError();
        }
    }

    /**
     * The retry button calls loadRooms again.
     */
    public final void showRoomError() {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.err_scene_add_get_device_groups_message))
                .setTitle(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        loadRooms();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Ends the load chain by hiding the loading indicator and keeping the groups for
     * showDeviceChooser.
     */
    public final void onDeviceGroupsLoaded(JSONArray array) {
        hideLoading();
        new StringBuilder().append("getDeviceGroupsSuccess: deviceGroups=").append(array.toString());

        deviceGroups = new JsonParser().fromJson(array.toString(),
                new TypeToken<List<DeviceGroupBean>>() {
                }.getType());
    }

    /**
     * Every device page is in, so the scene config can now be resolved against the device list.
     */
    public final void onDevicesLoaded() {
        hideLoading();
        new StringBuilder().append("getDeviceSuccess: device=").append(devices.size());
        loadSceneConfig();
    }

    /**
     * An empty name stops the save with a toast. Otherwise the name is copied into the scene and
     * sent with a fresh nonce. nextInt(MAX_VALUE - 1) + 1 yields 1 to MAX_VALUE - 1, so the nonce
     * is never 0. A retry from showSaveError comes back here and draws a new nonce.
     */
    public final void saveScene() {
        if (TextUtils.isEmpty(nameEt.getText().toString())) {
            showLongToast(R.string.err_scene_add_null_name);
            return;
        }

        scene.setName(nameEt.getText().toString());

        showLoading();

        saveNonce = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveConfigSeq = DeviceControl.saveScene(scene, saveNonce);
        if (saveConfigSeq == -1) {
            showSaveError(1, null);
        }
    }

    /**
     * A delayed poll waits 2000 ms through DelayedTasks before querying. An immediate one sends
     * the progress query now and stores its sequence for onMessageReceived.
     */
    public final void pollSaveResult(boolean delay) {
        if (delay) {
            DelayedTasks.postDelayed(this::retryPollSave, 2000L);
        } else {
            pollSavedSeq = DeviceControl.requestSaveProgress(saveNonce);
        }
    }

    private void retryPollSave() {
        pollSaveResult(false);
    }

    /**
     * Keeps the id the device reported, so later saves update this scene. The snapshot is
     * refreshed so leaving no longer warns.
     */
    public final void onSaveSuccess(int id) {
        hideLoading();
        showShortToast(R.string.scene_add_save_success);
        scene.setId(id);
        originalConfig = scene.toJsonObject();
    }

    /**
     * Chooses one of three messages. Error code 2 gives the duplicate-name text, in a cancelable
     * dialog without a retry button. A list of device serial numbers in "exceptions" gives a
     * numbered list of those devices' names, for example "1. <name>" then "2. <name>". Otherwise a
     * generic save failure is shown. Confirming the dialog calls saveScene again.
     */
    public final void showSaveError(int err, JSONObject data) {
        hideLoading();
        new StringBuilder().append("saveConfigFail: data=").append(data);
        JSONArray exceptions = null;
        if (data != null) {
            try {
                exceptions = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With error code 1 the scene id in the data is kept, so a retry targets the scene the
            // device reports.
            if (err == 1) {
                try {
                    int sceneId = data.getInt("");
                    scene.setId(sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String title;
        StringBuilder sb = new StringBuilder();
        if (err == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            sb.append(getString(R.string.err_scene_add_exist_name));
        } else if (exceptions != null) {
            title = getString(R.string.err_scene_add_install_config_title);
            sb.append(getString(R.string.err_scene_add_install_config_message));
            try {
                for (int i = 0; i < exceptions.length(); i++) {
                    String exception = exceptions.getString(i);
                    sb.append((i + 1) + ". " + DeviceBean.getNameBySn(devices, exception) + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            sb.append(getString(R.string.err_scene_add_save_config_message));
            title = getString(R.string.err_scene_add_save_config_title);
        }

        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(sb.toString())
                .setTitle(title)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        SceneAddActivity.this.saveScene();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });

        // Only non-duplicate errors get a retry button. The duplicate-name case is closed by
        // cancelling instead, so the user can change the name first.
        if (err != 2) {
            dialog.setPositiveText(getString(R.string.retry));
        } else {
            dialog.setCancelable(true);
        }

        dialog.show();
    }

    /**
     * With a null executer it adds executers through a multi-select chooser without type filter.
     * With an executer it retargets that one through a single-select chooser limited to its device
     * type and kind. Every executer already in the scene is passed as selected.
     */
    public final void showDeviceChooser(SceneBean.Executer executer) {

        int filterType = 0;
        int filterMode = 0;
        boolean singleSelect = false;
        List<DeviceBean> selectedDevices = new ArrayList<>();

        if (executer != null) {
            filterType = executer.getDevType();
            filterMode = executer.getKind();
            // Kind 1 identifies a single device by serial number. Other kinds are described by
            // device type, room and subgroup.
            if (filterMode == 1) {
                selectedDevices.add(new DeviceBean(executer.getSn()));
            } else {
                selectedDevices.add(new DeviceBean(executer.getDevType(), executer.getRoomId(), executer.getSubgroup()));
            }
            singleSelect = true;
        }

        for (SceneBean.Executer item : scene.getExecuters()) {
            if (item.getKind() == 1) {
                selectedDevices.add(new DeviceBean(item.getSn()));
                continue;
            }
            selectedDevices.add(new DeviceBean(item.getDevType(), item.getRoomId(), item.getSubgroup()));
        }

        new DeviceChoiceDialog(this, devices, selectedDevices, null, deviceGroups, placeSetting)
                .setFilterType(filterType)
                .setFilterMode(filterMode)
                .setAllowEmpty(false)
                .setSingleSelect(singleSelect)
                .setSelectListener(list -> {
                    if (executer == null) {
                        for (DeviceBean bean : list) {
                            // A chosen group device becomes kind 2 and any other device kind 1.
                            // New executers start with no instructs.
                            scene.getExecuters().add(new SceneBean.Executer(bean.isGroupDevice() ? 2 : 1, bean.getDevType(), bean.getSn(), bean.getSubgroup(), bean.getRoom()));
                        }
                    } else {
                        // Retargeting rewrites the executer's fields in place, so its instructs
                        // stay attached.
                        DeviceBean bean = list.get(0);
                        executer.setKind(bean.isGroupDevice() ? 2 : 1);
                        executer.setSn(bean.getSn());
                        executer.setSubgroup(bean.getSubgroup());
                        executer.setDevType(bean.getDevType());
                        executer.setRoomId(bean.getRoom());
                    }
                    updateAdapter();

                    // After an add, the list scrolls to the end, where the new executers appear.
                    if (executer == null) {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }).show();
    }

    /**
     * Every playlist failure ends in the same toast. The error code does not change the message.
     */
    public final void showPlayListError(int err) {
        hideLoading();
        new StringBuilder().append("getIMusic1PlayListFail: err=").append(err);
        showLongToast(ErrorMessages.getStringOrError(this,
                R.string.err_scene_add_get_play_list));
    }

    /**
     * Lists playlist names with their index as the value, preselecting the current play index.
     * Although multi-select is enabled, only the first selected entry is used. An empty selection
     * sets the index to -1, which refreshInstructView shows as no playlist, and the play name and
     * label are left as they were.
     */
    public final void showPlayListChooser(JSONArray array, SceneBean.Instruct instruct) {
        List<ChoiceItem> choices = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                choices.add(new ChoiceItem(i, array.getString(i), instruct.getPlayIndex() == i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_play_name))
                .setItems(choices).setMultiSelect(true)
                .setOnChoiceSelected(selected -> {
                    if (selected.size() == 0) {
                        instruct.setPlayIndex(-1);
                    } else {
                        ChoiceItem item = selected.get(0);
                        instruct.setPlayIndex(item.getValue());
                        instruct.setPlayName(item.getText());
                        // The dialog's play label is written here directly because no
                        // refreshInstructView call follows.
                        tv_play.setText(item.getText());
                    }
                    dialog.dismiss();
                }).show();
    }

    /**
     * Remembers the instruct so a playlist arriving later opens the chooser for it. A cached list
     * opens the chooser at once. A null result means the list was requested, or the request
     * failed, and onPlayListLoaded will open the chooser when the reply comes.
     */
    private void choosePlayList(SceneBean.Instruct instruct, SceneBean.Executer executer, View view) {
        this.instruct = instruct;
        JSONArray playList = getPlayList(executer.getSn());
        if (playList == null) {
            return;
        }
        showPlayListChooser(playList, instruct);
    }

    /**
     * Lists the rooms from placeSetting with the scene's current room preselected. Picking one
     * updates the room id and the label.
     */
    public final void showRoomChooser() {
        RoomChoiceDialog dialog = new RoomChoiceDialog(this, placeSetting.getRoomsAll(true));
        dialog.setSelected(placeSetting.findRoom(scene.getRoomId()))
                .setSelectListener(room -> {
                    new StringBuilder().append("choiceRoom:onPositive: room=").append(room.getName());
                    scene.setRoomId(room.getId());
                    roomText.setText(room.getName());
                    dialog.dismiss();
                }).show();
    }

    /**
     * Flattens the scene into rows: one header per executer, then its instructs, each with a
     * running moment. A step adds its delay. A loop step also adds loopTimes times the sum of the
     * delays from its loop index through itself. Example: delays 100 and 200, then a loop with
     * delay 50, index 0 and 2 times give moments 100, 300 and 350+2×350=1050.
     */
    public final List<SceneItem> buildRows() {
        rows.clear();
        List<SceneBean.Executer> executers = scene.getExecuters();
        for (int i = 0; i < executers.size(); i++) {
            SceneBean.Executer executer = executers.get(i);
            rows.add(new SceneItem(true, executer, executer, i, 0));
            int moment = 0;

            List<SceneBean.Instruct> instructs = executer.getInstructs();
            for (int j = 0; j < instructs.size(); j++) {

                SceneBean.Instruct instruct = instructs.get(j);

                // Every step adds its own delay exactly once. Type 11 adds it in the branch below
                // instead of here, which gives the same total.
                if (instruct.getType() != 11) {
                    moment += instruct.getDelay();
                }

                if (instruct.getType() == 1) {
                    if (instruct.getLoopTimes() != 0) {
                        int loopMoment = 0;
                        int loopIndex = instruct.getLoopIndex();
                        // The sum includes the loop instruct's own delay. A loop index greater
                        // than j sums nothing.
                        while (loopIndex <= j) {
                            loopMoment += instructs.get(loopIndex++).getDelay();
                        }
                        moment += loopMoment * instruct.getLoopTimes();
                    }
                } else {
                    if (instruct.getType() == 11) {
                        moment += instruct.getDelay();
                    }
                }

                rows.add(new SceneItem(false, instruct, executer, j, moment));

                // 无限循环到顶部
                if (instruct.getType() == 1 && instruct.getLoopTimes() == 0) {
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * Dialog modes: add appends a new instruct, edit copies the working instruct into the existing
     * one at index, and insert places it at index. confirmInstruct applies them.
     */
    private static final int MODE_ADD = 1;
    private static final int MODE_EDIT = 2;
    private static final int MODE_INSERT = 3;

    /**
     * Opens the bottom sheet that creates or edits one instruct. It works on a separate working
     * instruct and wires each row of the sheet to its editor, each of which calls
     * refreshInstructView. The OK button is handled by SceneInstructClickListener, which gets the
     * working copy, mode, index, popup and scroll position; confirmInstruct below takes the same
     * values.
     */
    public final void showInstructDialog(SceneBean.Executer executer, int dialogMode, int index, int updatePos) {

        // 最后一条是无限循环时，不支持继续添加
        if (executer.getInstructs().size() >= 1 && dialogMode == MODE_ADD
                || dialogMode == MODE_INSERT && index >= executer.getInstructs().size()) {
            SceneBean.Instruct lastInstruct = executer.getInstructs().get(executer.getInstructs().size() - 1);
            if (lastInstruct.getType() == 1 && lastInstruct.getLoopTimes() == 0) {
                new MessageDialog(this)
                        .setCancelable(true)
                        .setTitle(getString(R.string.not_supported))
                        .setMessage(getString(R.string.err_scene_add_loop_message))
                        .show();
                return;
            }
        }

        // 更新执行器类型
        if (executer.getKind() == 1) {
            // The executer's type is refreshed from the device list before the type-specific menus
            // are chosen.
            DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
            if (device != null) {
                executer.setDevType(device.getDevType());
            }
        }

        // In edit mode the existing instruct's values are copied into the working one, so
        // cancelling the sheet leaves the list unchanged.
        final SceneBean.Instruct instruct = new SceneBean.Instruct(executer.getDevType());
        if (dialogMode == MODE_EDIT) {
            instruct.copyFrom(executer.getInstructs().get(index));
        }

        // 加载布局
        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_scene_add_action, null);

        // 创建Popup窗口
        PopupDialog popupWindow = new PopupDialog.PopupBuilder(this)
                .setContentView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

        popupWindow.getPopupWindow().setOnDismissListener(() -> popupWindow.dismiss());

        // 添加动作：添加，编辑：修改，插入：插入
        TextView title = contentView.findViewById(R.id.tv_title);
        if (dialogMode == MODE_ADD) {
            title.setText(R.string.scene_add_action_title_add);
        } else if (dialogMode == MODE_EDIT) {
            title.setText(getString(R.string.scene_add_action_title_modify)
                    .replace("", "" + (index + 1)));
        } else if (dialogMode == MODE_INSERT) {
            title.setText(getString(R.string.scene_add_action_title_insert)
                    .replace("", "" + (index + 1)));
        }

        contentView.findViewById(R.id.tv_cancel).setOnClickListener(
                (v) -> popupWindow.dismiss());

        contentView.findViewById(R.id.tv_ok).setOnClickListener(
                new SceneInstructClickListener(this, instruct, dialogMode, executer, index, popupWindow, updatePos));

        View view_name = contentView.findViewById(R.id.ll_name);
        // The type menu depends on the executer's device type. An executer with any other type
        // gets no type menu.
        if (executer.getDevType() == 2) {
            view_name.setOnClickListener((v) -> showRelayTypeMenu(instruct, executer, contentView, v));
        } else if (executer.getDevType() == 1) {
            view_name.setOnClickListener((v) -> showLightTypeMenu(instruct, executer, contentView, v));
        } else if (executer.getDevType() == 3) {
            view_name.setOnClickListener((v) -> showCurtainTypeMenu(instruct, executer, contentView, v));
        } else if (executer.getDevType() == 5) {
            view_name.setOnClickListener((v) -> showPlayTypeMenu(instruct, executer, contentView, v));
        }

        TextView tv_key = contentView.findViewById(R.id.tv_key);
        tv_key.setOnClickListener((v) -> showKeyIndexMenu(executer, instruct, contentView, v));
        TextView tv_button = contentView.findViewById(R.id.tv_button);
        tv_button.setOnClickListener((v) -> showButtonStateMenu(instruct, executer, contentView, v));

        contentView.findViewById(R.id.ll_opened_percent).setOnClickListener((v) -> showOpenedPercentInput(instruct, executer, contentView, v));

        contentView.findViewById(R.id.ll_on).setOnClickListener((v) -> showOnOffMenu(instruct, executer, contentView, v));
        contentView.findViewById(R.id.ll_power).setOnClickListener((v) -> showPowerMenu(instruct, executer, contentView, v));
        contentView.findViewById(R.id.ll_time).setOnClickListener((v) -> showTimeInput(instruct, executer, contentView, v));
        contentView.findViewById(R.id.ll_level).setOnClickListener((v) -> showLevelInput(instruct, executer, contentView, v));
        contentView.findViewById(R.id.ll_kelvin).setOnClickListener((v) -> showKelvinInput(instruct, executer, contentView, v));
        contentView.findViewById(R.id.ll_color).setOnClickListener((v) -> showColorInput(instruct, executer, contentView, v));
        contentView.findViewById(R.id.ll_play).setOnClickListener((v -> choosePlayList(instruct, executer, v)));
        contentView.findViewById(R.id.ll_shift_time).setOnClickListener((v -> showShiftTimeInput(instruct, executer, contentView, v)));
        contentView.findViewById(R.id.ll_volume).setOnClickListener((v -> showVolumeInput(instruct, executer, contentView, v)));
        contentView.findViewById(R.id.ll_scene).setOnClickListener((v -> showSceneChooser(instruct, executer, contentView, v)));
        contentView.findViewById(R.id.ll_delay).setOnClickListener((v -> showDelayInput(instruct, executer, contentView, v)));

        TextView tv_value = contentView.findViewById(R.id.tv_loop_value);
        tv_value.setOnClickListener((v -> showLoopIndexChooser(executer, instruct, contentView, v)));
        TextView tv_times = contentView.findViewById(R.id.tv_times);
        tv_times.setOnClickListener((v -> showLoopTimesInput(instruct, executer, contentView, v)));

        // Kept in a field because a playlist can arrive after this method returns.
        tv_play = contentView.findViewById(R.id.tv_play);

        refreshInstructView(executer, instruct, contentView);
    }

    /**
     * Fills the sheet from the working instruct after every change. Each type shows only its own
     * section and hides the others. Exactly one branch sets the action name, so the name always
     * matches the current type. The delay and loop-times texts are blank when their values are 0.
     */
    public final void refreshInstructView(SceneBean.Executer executer, SceneBean.Instruct instruct, View contentView) {
        TextView tv_delay = contentView.findViewById(R.id.tv_delay);
        if (instruct.getDelay() > 0) {
            tv_delay.setText(getString(R.string.scene_add_action_delay_value)
                    .replace("", "" + instruct.getDelay()));
        } else {
            tv_delay.setText("");
        }


        // Cleared first so a type without its own branch shows no leftover name.
        TextView tv_right_value = contentView.findViewById(R.id.tv_name);

        // 设置公共信息
        tv_right_value.setText("");

        View ll_loop = contentView.findViewById(R.id.ll_loop);
        if (instruct.getType() == 1) {
            ll_loop.setVisibility(View.VISIBLE);
            tv_right_value.setText(R.string.scene_add_action_name_loop);

            // The loop target is shown 1-based, so index 0 reads as step 1.
            TextView tv_right = contentView.findViewById(R.id.tv_loop_value);
            tv_right.setText(getString(R.string.scene_add_action_loop_value)
                    .replace("", "" + (instruct.getLoopIndex() + 1)));

            TextView tv_times = contentView.findViewById(R.id.tv_times);
            if (instruct.getLoopTimes() > 0) {
                tv_times.setText(getString(R.string.scene_add_action_loop_times_value)
                        .replace("", "" + instruct.getLoopTimes()));
            } else {
                tv_times.setText("");
            }
        } else {
            ll_loop.setVisibility(View.GONE);
        }

        View view_key = contentView.findViewById(R.id.ll_button);
        if (instruct.getType() == 3) {
            view_key.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_relay);

            TextView tv_key = contentView.findViewById(R.id.tv_key);
            tv_key.setText(describeKey(executer.getSn(), instruct.getKeyIndex()));
            TextView tv_value = contentView.findViewById(R.id.tv_button);
            if (instruct.getButtonState() == 1) {
                tv_value.setText(R.string.scene_add_action_button_open);
            } else {
                tv_value.setText(R.string.scene_add_action_button_close);
            }

        } else {
            view_key.setVisibility(View.GONE);
        }

        View view_opened_percent = contentView.findViewById(R.id.ll_opened_percent);
        if (instruct.getType() == 8) {
            view_opened_percent.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_opened_percent);

            TextView tv_key = contentView.findViewById(R.id.tv_opened_percent);
            if (instruct.getOpenedPercent() == 0) {
                tv_key.setText(R.string.scene_add_action_opened_close);
            } else {
                String per = getString(R.string.format_percent);
                tv_key.setText(String.format(per, instruct.getOpenedPercent()));
            }

        } else {
            view_opened_percent.setVisibility(View.GONE);
        }

        View view_on = contentView.findViewById(R.id.ll_on);
        if (instruct.getType() == 4) {
            view_on.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_on);

            TextView tv_on = contentView.findViewById(R.id.tv_on);
            if (instruct.isOn()) {
                tv_on.setText(R.string.scene_add_on);
            } else {
                tv_on.setText(R.string.scene_add_off);
            }
        } else {
            view_on.setVisibility(View.GONE);
        }

        View view_level = contentView.findViewById(R.id.ll_level);
        if (instruct.getType() == 5) {
            view_level.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_level);

            TextView tv_value = contentView.findViewById(R.id.tv_level);
            tv_value.setText(LevelActions.toPercent(instruct.getLevel()));
        } else {
            view_level.setVisibility(View.GONE);
        }

        View view_kelvin = contentView.findViewById(R.id.ll_kelvin);
        if (instruct.getType() == 6) {
            view_kelvin.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_kelvin);

            TextView tv_value = contentView.findViewById(R.id.tv_kelvin);
            tv_value.setText(getString(R.string.format_kelvin, instruct.getKelvin()));
        } else {
            view_kelvin.setVisibility(View.GONE);
        }

        View view_color = contentView.findViewById(R.id.ll_color);
        if (instruct.getType() == 7) {
            view_color.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_color);

            TextView tv_value = contentView.findViewById(R.id.tv_color);
            // The colour is shown as a '#'-prefixed hex string, and the same string is parsed to
            // paint the swatch.
            String color = "#" + LightControlDialog2.toHex(instruct.getColor());
            tv_value.setText(color);

            TextView tv_indicate = contentView.findViewById(R.id.tv_color_indicate);
            tv_indicate.setBackgroundColor(Color.parseColor(color));
        } else {
            view_color.setVisibility(View.GONE);
        }

        View view_power = contentView.findViewById(R.id.ll_power);
        if (instruct.getType() == 9) {
            view_power.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_power);

            TextView tv_on = contentView.findViewById(R.id.tv_power);
            if (instruct.isPowerOn()) {
                tv_on.setText(R.string.scene_add_power_on);
            } else {
                tv_on.setText(R.string.scene_add_power_off);
            }
        } else {
            view_power.setVisibility(View.GONE);
        }

        View view_scene = contentView.findViewById(R.id.ll_scene);
        if (instruct.getType() == 2) {
            view_scene.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_scene);

            TextView tv_value = contentView.findViewById(R.id.tv_scene);
            if (SceneBean.isSceneId(instruct.getSceneId())) {
                tv_value.setText(SceneBean.getSceneName(sceneList, instruct.getSceneId()));
            } else {
                tv_value.setText("");
            }
        } else {
            view_scene.setVisibility(View.GONE);
        }

        TextView tv_delay_label = contentView.findViewById(R.id.tv_delay_label);

        // Type 11 has no section of its own. It shows the none name and a different delay label.
        if (instruct.getType() == 11) {
            tv_right_value.setText(R.string.scene_add_action_name_none);
            tv_delay_label.setText(R.string.scene_add_action_delay_2);
        } else {
            tv_delay_label.setText(R.string.scene_add_action_delay);
        }

        View view_play = contentView.findViewById(R.id.ll_play);

        if (instruct.getType() == 12) {
            view_play.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_play);

            TextView tv_value = contentView.findViewById(R.id.tv_play);
            if (instruct.getPlayIndex() == -1) {
                tv_value.setText(R.string.scene_add_action_play_name_none);
            } else {
                tv_value.setText(instruct.getPlayName());
            }
        } else {
            view_play.setVisibility(View.GONE);
        }

        View view_shift_time = contentView.findViewById(R.id.ll_shift_time);

        if (instruct.getType() == 13) {
            view_shift_time.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_shift_time);

            TextView tv_value = contentView.findViewById(R.id.tv_shift_time);
            tv_value.setText(getString(R.string.scene_add_action_shift_time_value)
                    .replace("", "" + instruct.getShiftTime()));
        } else {
            view_shift_time.setVisibility(View.GONE);
        }

        View view_volume = contentView.findViewById(R.id.ll_volume);

        if (instruct.getType() == 14) {
            view_volume.setVisibility(View.VISIBLE);

            tv_right_value.setText(R.string.scene_add_action_name_volume);

            TextView tv_value = contentView.findViewById(R.id.tv_volume);
            tv_value.setText(FormatUtils.formatHundredths(instruct.getVolume()) + "%");
        } else {
            view_volume.setVisibility(View.GONE);
        }

        // Type 15 has no parameters, so only its name is set.
        if (instruct.getType() == 15) {
            tv_right_value.setText(R.string.scene_add_action_name_pause);
        }

        View view_time = contentView.findViewById(R.id.ll_time);
        // Types 4 to 7 share one time row.
        if (instruct.getType() == 4 || instruct.getType() == 5 || instruct.getType() == 6 || instruct.getType() == 7) {
            view_time.setVisibility(View.VISIBLE);
            TextView tv_value = contentView.findViewById(R.id.tv_time);
            tv_value.setText(getString(R.string.scene_add_action_delay_value)
                    .replace("", "" + instruct.getTime()));
        } else {
            view_time.setVisibility(View.GONE);
        }
    }

    /**
     * Offers one choice per key of the executer's device. The key count comes from the device
     * model, or defaults to 4 when the device is not in the list. Values are 0-based and labels
     * come from describeKey.
     */
    private void showKeyIndexMenu(SceneBean.Executer executer, SceneBean.Instruct instruct, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();
        int count = 4;
        DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
        if (device != null) {
            count = KeyTypeHelper.keyCountFromModel(device.getDisplayModel());
        }
        for (int i = 0; i < count; i++) {
            String key = describeKey(executer.getSn(), i);
            choices.add(new ChoiceItem(i, key, instruct.getKeyIndex() == i));
        }

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_key_index))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setKeyIndex(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Builds a key label from the 1-based key number and appends the device's relay name in
     * parentheses when one is set. Example: key index 0 with relay name Lamp gives the key-1 text
     * followed by "(Lamp)".
     */
    public final String describeKey(String sn, int keyIndex) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.scene_add_action_key_value, keyIndex + 1));
        DeviceBean device = DeviceBean.findBySn(devices, sn);
        if (device != null) {
            String relayName = device.getRelayName(keyIndex);
            if (!TextUtils.isEmpty(relayName)) {
                stringBuilder.append("(" + relayName + ")");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Relay executers are offered only types 3 and 11. Picking one changes the working instruct's
     * type, and the sheet is redrawn to show the matching section.
     */
    private void showRelayTypeMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View anchorView) {
        List<ChoiceItem> choices = new ArrayList<>();

        choices.add(new ChoiceItem(3, getString(R.string.scene_add_action_name_relay),
                instruct.getType() == 3));
        choices.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none),
                instruct.getType() == 11));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_name))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setType(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();

    }

    /**
     * The chooser is titled with the key label. Values 1 and 0 are stored as the button state.
     */
    private void showButtonStateMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();

        choices.add(new ChoiceItem(1, getString(R.string.scene_add_action_button_open),
                instruct.getButtonState() == 1));
        choices.add(new ChoiceItem(0, getString(R.string.scene_add_action_button_close),
                instruct.getButtonState() == 0));

        String key = describeKey(executer.getSn(), instruct.getKeyIndex());

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(key)
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setButtonState(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Accepts up to three digits. An empty entry stores 0, which the sheet and the list show as
     * closed.
     */
    private void showOpenedPercentInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {

        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_opened_percent))
                .setHint(getString(R.string.scene_add_action_opened_hint))
                .setMaxLength(3).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getText())) {
                            instruct.setOpenedPercent(0);
                        } else {
                            instruct.setOpenedPercent(Integer.parseInt(dialog.getText()));
                        }
                        refreshInstructView(executer, instruct, contentView);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Stores 1 or 0 through setOn. The preselection comes from isOn.
     */
    private void showOnOffMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(1, getString(R.string.scene_add_on),
                instruct.isOn()));
        choices.add(new ChoiceItem(0, getString(R.string.scene_add_off),
                !instruct.isOn()));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_on_off))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setOn(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Stores 1 or 0 through setPower. The preselection comes from isPowerOn.
     */
    private void showPowerMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(1, getString(R.string.scene_add_power_on),
                instruct.isPowerOn()));
        choices.add(new ChoiceItem(0, getString(R.string.scene_add_power_off),
                !instruct.isPowerOn()));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_power))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setPower(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Seven digits at most keep the parsed value below 10,000,000, well inside int range. An empty
     * entry stores 0.
     */
    private void showTimeInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {

        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_time))
                .setHint(getString(R.string.scene_add_action_delay_hint))
                .setMaxLength(7).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getText())) {
                            instruct.setTime(0);
                        } else {
                            instruct.setTime(Integer.parseInt(dialog.getText()));
                        }
                        refreshInstructView(executer, instruct, contentView);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Previews the level live: each change is also sent to the executer's target through
     * lightControl, with the level divided by 65535.0. Example: 32767 sends about 0.5. Closing the
     * dialog refreshes the sheet.
     */
    private void showLevelInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        LightControlDialog2 lightDialog = new LightControlDialog2(this);
        lightDialog.setLevel(instruct.getLevel())
                .setLightListener((value, kelvin, level, color) -> {
                    instruct.setLevel(level);
                    DeviceControl.lightControl(executer.getSn(), executer.getSubgroup(), executer.getRoomId(),
                            -1, instruct.getLevel() / 65535.0, -1, -1);
                })
                .setOnDismissListener(dialog -> {
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }
                );
        lightDialog.show();
    }

    /**
     * Same live preview as the level editor. Here only the kelvin argument is filled and the rest
     * are -1.
     */
    private void showKelvinInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        LightControlDialog2 lightDialog = new LightControlDialog2(this);
        lightDialog.setKelvin(instruct.getKelvin())
                .setLightListener((value, kelvin, level, color) -> {
                    instruct.setKelvin(kelvin);
                    DeviceControl.lightControl(executer.getSn(), executer.getSubgroup(), executer.getRoomId(),
                            -1, -1.0, instruct.getKelvin(), -1);
                })
                .setOnDismissListener(dialog -> {
                            dialog.dismiss();
                            refreshInstructView(executer, instruct, contentView);
                        }
                );
        lightDialog.show();
    }


    /**
     * Same live preview as the level editor. Here only the colour argument is filled and the rest
     * are -1.
     */
    private void showColorInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        LightControlDialog2 lightDialog = new LightControlDialog2(this);
        lightDialog.setColor(instruct.getColor())
                .setLightListener((value, kelvin, level, color) -> {
                    instruct.setColor(color);
                    DeviceControl.lightControl(executer.getSn(), executer.getSubgroup(), executer.getRoomId(),
                            -1, -1.0, -1, instruct.getColor());
                })
                .setOnDismissListener(dialog -> {
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }
                );
        lightDialog.show();
    }

    /**
     * Loop (type 1) is offered only when the executer already has instructs, since a loop needs an
     * existing step to return to.
     */
    private void showPlayTypeMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();

        choices.add(new ChoiceItem(12, getString(R.string.scene_add_action_name_play),
                instruct.getType() == 12));
        choices.add(new ChoiceItem(15, getString(R.string.scene_add_action_name_pause),
                instruct.getType() == 15));
        choices.add(new ChoiceItem(13, getString(R.string.scene_add_action_name_shift_time),
                instruct.getType() == 13));
        choices.add(new ChoiceItem(14, getString(R.string.scene_add_action_name_volume),
                instruct.getType() == 14));

        if (executer.getInstructs().size() > 0) {
            choices.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop),
                    instruct.getType() == 1));
        }

        choices.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene),
                instruct.getType() == 2));
        choices.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none),
                instruct.getType() == 11));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_name))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setType(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Offers opened percent, loop when steps exist, scene and none.
     */
    private void showCurtainTypeMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();

        choices.add(new ChoiceItem(8, getString(R.string.scene_add_action_name_opened_percent),
                instruct.getType() == 8));

        if (executer.getInstructs().size() > 0) {
            choices.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop),
                    instruct.getType() == 1));
        }

        choices.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene),
                instruct.getType() == 2));
        choices.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none),
                instruct.getType() == 11));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_name))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setType(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Power (type 9) is offered only for kind 2, group executers.
     */
    private void showLightTypeMenu(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();

        choices.add(new ChoiceItem(4, getString(R.string.scene_add_action_name_on),
                instruct.getType() == 4));
        choices.add(new ChoiceItem(5, getString(R.string.scene_add_action_name_level),
                instruct.getType() == 5));
        choices.add(new ChoiceItem(6, getString(R.string.scene_add_action_name_kelvin),
                instruct.getType() == 6));
        choices.add(new ChoiceItem(7, getString(R.string.scene_add_action_name_color),
                instruct.getType() == 7));

        if (executer.getInstructs().size() > 0) {
            choices.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop),
                    instruct.getType() == 1));
        }

        if (executer.getKind() == 2) {
            choices.add(new ChoiceItem(9, getString(R.string.scene_add_action_name_power),
                    instruct.getType() == 9));
        }

        choices.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene),
                instruct.getType() == 2));
        choices.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none),
                instruct.getType() == 11));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_name))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setType(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * Up to five digits. An empty entry stores 0.
     */
    private void showShiftTimeInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {

        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_name_shift_time))
                .setHint(getString(R.string.scene_add_action_shift_time_hint))
                .setMaxLength(5).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getText())) {
                            instruct.setShiftTime(0);
                        } else {
                            instruct.setShiftTime(Integer.parseInt(dialog.getText()));
                        }
                        refreshInstructView(executer, instruct, contentView);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The entry is a whole percent stored as a fraction. Example: 50 stores 0.5, and 999 digits at
     * most store 9.99.
     */
    private void showVolumeInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {

        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_volume))
                .setHint(getString(R.string.scene_add_action_volume_hint))
                .setMaxLength(3).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getText())) {
                            instruct.setVolume(0.0);
                        } else {
                            instruct.setVolume(Integer.parseInt(dialog.getText()) / 100.0);
                        }
                        refreshInstructView(executer, instruct, contentView);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Stores the chosen scene's id. confirmInstruct later refuses a scene instruct whose id is not
     * a scene id.
     */
    private void showSceneChooser(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        SceneChoiceDialog dialog = new SceneChoiceDialog(this, sceneList, placeSetting);
        dialog.setSelectListener(scene -> {
            new StringBuilder().append("onPositive: scene=").append(scene.getName());
            instruct.setSceneId(scene.getId());
            dialog.dismiss();
            refreshInstructView(executer, instruct, contentView);
        }).show();

    }

    /**
     * The delay feeds the running moment in buildRows. Seven digits at most keep parseInt within
     * int range, and an empty entry stores 0.
     */
    private void showDelayInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {

        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_delay))
                .setHint(getString(R.string.scene_add_action_delay_hint))
                .setMaxLength(7).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getText())) {
                            instruct.setDelay(0);
                        } else {
                            instruct.setDelay(Integer.parseInt(dialog.getText()));
                        }
                        refreshInstructView(executer, instruct, contentView);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Lists the executer's existing instructs, with values 0-based and labels 1-based. When
     * inserting, the new instruct is not in the list yet, so only earlier steps can be chosen.
     */
    private void showLoopIndexChooser(SceneBean.Executer executer, SceneBean.Instruct instruct, View contentView, View view) {
        List<ChoiceItem> choices = new ArrayList<>();

        for (int i = 0; i < executer.getInstructs().size(); i++) {
            choices.add(new ChoiceItem(i, getString(R.string.scene_add_action_loop_value)
                    .replace("", "" + (i + 1)), instruct.getLoopIndex() == i));
        }

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_loop_index))
                .setItems(choices)
                .setOnChoiceSelected(selected -> {
                    instruct.setLoopIndex(selected.get(0).getValue());
                    dialog.dismiss();
                    refreshInstructView(executer, instruct, contentView);
                }).show();
    }

    /**
     * An empty entry stores 0 times, which buildRows and the list treat as an endless loop.
     */
    private void showLoopTimesInput(SceneBean.Instruct instruct, SceneBean.Executer executer, View contentView, View view) {
        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.scene_add_action_loop_times))
                .setHint(getString(R.string.scene_add_action_loop_times_hint))
                .setMaxLength(5).setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(SceneAddActivity.this);
                        if (TextUtils.isEmpty(dialog.getText())) {
                            instruct.setLoopTimes(0);
                        } else {
                            instruct.setLoopTimes(Integer.parseInt(dialog.getText()));
                        }
                        refreshInstructView(executer, instruct, contentView);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returns a cached playlist at once. Otherwise it requests one and returns null. The serial
     * number is stored first so onPlayListLoaded files the reply under it. A failed send shows the
     * error; a sent request shows loading until the reply.
     */
    public JSONArray getPlayList(String sn) {
        JSONArray array = playListCache.get(sn);
        if (array != null) {
            return array;
        }

        this.sn = sn;

        getPlayListSeq = DeviceControl.musicPlayList(sn);
        if (getPlayListSeq == -1) {
            showPlayListError(-1);
            return null;
        }
        showLoading();
        return null;
    }

    /**
     * Caches the reply under the last requested serial number and opens the chooser for the
     * instruct remembered by choosePlayList.
     */
    public final void onPlayListLoaded(JSONArray array) {
        hideLoading();
        new StringBuilder().append("getIMusic1PlayListSuccess: playList=").append(array.toString());
        playListCache.put(sn, array);

        showPlayListChooser(array, this.instruct);
    }

    /**
     * One list row. A header row holds its executer as data and the executer's position as index,
     * with moment 0. An instruct row holds the instruct, its index in the executer's list and its
     * running moment. Both keep the owning executer.
     */
    public class SceneItem extends ListItem {
        public int index;
        public int moment;
        public SceneBean.Executer executer;

        public SceneItem(boolean isHeader, Object data, SceneBean.Executer executer, int index, int moment) {
            super(isHeader, data);
            this.index = index;
            this.moment = moment;
            this.executer = executer;
        }
    }

    /**
     * Kind 1 uses the device's name from the list. Kind 2 uses placeSetting's name for the device
     * type and subgroup. Any other kind gives an empty string.
     */
    public final String getExecuterDescription(SceneBean.Executer executer) {
        String text = "";
        if (executer.getKind() == 1) {
            text = DeviceBean.getNameBySn(devices, executer.getSn());
        } else if (executer.getKind() == 2) {
            text = placeSetting.getDisplayName(executer.getDevType(),
                    executer.getSubgroup());
        }
        return text;
    }

    /**
     * Kind 1 takes the room of the listed device, not the room stored on the executer, and is
     * empty when the device is unknown. Kind 2 uses the executer's own room id.
     */
    public final String getExecuterRoomName(SceneBean.Executer executer) {
        String roomName = "";
        if (executer.getKind() == 1) {
            DeviceBean device = DeviceBean.findBySn(devices, executer.getSn());
            if (device != null) {
                roomName = placeSetting.getRoomName(device.getRoom());
            }
        } else if (executer.getKind() == 2) {
            roomName = placeSetting.getRoomName(executer.getRoomId());
        }
        return roomName;
    }

    /**
     * Renders SceneItem rows. The constructor passes the executer layout to the base class and the
     * instruct layout to setHeaderLayoutId. convert treats its row data as an instruct and
     * convertChild as an executer.
     */
    public class SceneAdapter extends BaseGroupAdapter<SceneItem, BaseViewHolder> {

        public SceneAdapter(int instructLayoutResId, int executerLayoutResId, List<SceneItem> rows) {
            super(executerLayoutResId, rows);
            setHeaderLayoutId(instructLayoutResId);
        }

        /**
         * Builds three texts per instruct type: the name, a value and details. An empty value or
         * details text hides its view. The step number is the 1-based index, and the moment comes
         * from buildRows, formatted as milliseconds.
         */
        @Override
        public void convert(BaseViewHolder holder, SceneItem item) {
            String instructName = "", details = "", value = "";

            SceneBean.Instruct instruct = (SceneBean.Instruct) item.getData();

            if (instruct.getType() == 1) {

                instructName = getString(R.string.scene_add_loop);
                // The loop target is shown 1-based. Loop times of 0 read as forever.
                value = "" + (instruct.getLoopIndex() + 1);
                if (instruct.getLoopTimes() == 0) {
                    details = getString(R.string.scene_add_loop_forever);
                } else {
                    details = getString(R.string.scene_add_loop_times)
                            .replace("", "" + instruct.getLoopTimes());//循环
                }
            } else if (instruct.getType() == 2) {
                instructName = getString(R.string.scene_add_action_scene);
                value = SceneBean.getSceneName(sceneList, instruct.getSceneId());
            } else if (instruct.getType() == 3) {
                instructName = describeKey(item.executer.getSn(), instruct.getKeyIndex());
                if (instruct.isButtonOpen()) {
                    value = getString(R.string.scene_add_action_button_open);
                } else {
                    value = getString(R.string.scene_add_action_button_close);
                }
            } else if (instruct.getType() == 4) {
                if (instruct.isOn()) {
                    instructName = getString(R.string.scene_add_on);
                } else {
                    instructName = getString(R.string.scene_add_off);
                }
                if (instruct.getTime() > 0) {
                    details = getString(R.string.scene_add_tTime)
                            .replace("", "" + instruct.getTime());
                }
            } else if (instruct.getType() == 5) {
                instructName = getString(R.string.scene_add_action_level);
                value = LevelActions.toPercent(instruct.getLevel());
                if (instruct.getTime() > 0) {
                    details = getString(R.string.scene_add_tTime)
                            .replace("", "" + instruct.getTime());
                }
            } else if (instruct.getType() == 6) {
                instructName = getString(R.string.scene_add_action_kelvin);
                value = getString(R.string.scene_add_kelvin)
                        .replace("", "" + instruct.getKelvin());
                if (instruct.getTime() > 0) {
                    details = getString(R.string.scene_add_tTime)
                            .replace("", "" + instruct.getTime());
                }
            } else if (instruct.getType() == 7) {
                instructName = getString(R.string.scene_add_action_color);
                value = getString(R.string.scene_add_rgb)
                        .replace("", ColorPickerDialog.toHex(instruct.getColor()));
                if (instruct.getTime() > 0) {
                    details = getString(R.string.scene_add_tTime)
                            .replace("", "" + instruct.getTime());
                }
            } else if (instruct.getType() == 8) {//窗帘开度
                // A percentage of 0 or below reads as closed, with no value shown.
                if (instruct.getOpenedPercent() <= 0) {
                    instructName = getString(R.string.scene_add_curtain_close);//关
                } else {
                    instructName = getString(R.string.scene_add_curtain_open);//开
                    value = instruct.getOpenedPercent() + "%";
                }
            } else if (instruct.getType() == 9) {//设备电源//电源ON/电源OFF
                instructName = getString(R.string.scene_add_action_power);
                if (instruct.isPowerOn()) {
                    value = getString(R.string.scene_add_power_on);
                } else {
                    value = getString(R.string.scene_add_power_off);
                }

            } else if (instruct.getType() == 11) {//无操作
                // A type 11 step shows its delay as its value, so the separate delay badge is
                // hidden for it below.
                instructName = getString(R.string.scene_add_action_name_none);
                value = instruct.getDelay() + "";
            } else if (instruct.getType() == 12) {
                instructName = getString(R.string.scene_add_action_play);
                if (instruct.getPlayIndex() == -1) {
                    value = "";
                } else {
                    value = instruct.getPlayName();
                }
            } else if (instruct.getType() == 13) {
                instructName = getString(R.string.scene_add_action_shift_time);
                value = getString(R.string.scene_add_action_shift_time_value)
                        .replace("", "" + instruct.getShiftTime());
            } else if (instruct.getType() == 14) {
                instructName = getString(R.string.scene_add_action_volume);
                value = FormatUtils.formatHundredths(instruct.getVolume()) + "%";
            } else if (instruct.getType() == 15) {
                instructName = getString(R.string.scene_add_action_pause);
            }

            holder.setText(R.id.tv_seq, item.index + 1 + "");

            TextView arg = holder.findView(R.id.tv_arg);
            if (TextUtils.isEmpty(details)) {
                arg.setVisibility(View.GONE);
            } else {
                arg.setVisibility(View.VISIBLE);
                arg.setText(details);
            }

            if (TextUtils.isEmpty(value)) {
                holder.setGone(R.id.tv_instruct_value, true);
            } else {
                holder.setGone(R.id.tv_instruct_value, false);
                holder.setText(R.id.tv_instruct_value, value);
            }

            holder.setText(R.id.tv_instruct, instructName);

            holder.setText(R.id.tv_moment, getString(R.string.scene_add_moment).replace("",
                    FormatUtils.formatTimeMillis(item.moment)));


            // Steps without a positive delay, and type 11 steps, hide the delay badge.
            if (instruct.getDelay() <= 0 || instruct.getType() == 11) {
                holder.setGone(R.id.tv_delay, true);
            } else {
                holder.setGone(R.id.tv_delay, false);
                holder.setText(R.id.tv_delay, getString(R.string.scene_add_delay)
                        .replace("", "" + instruct.getDelay()));
            }
        }

        /**
         * Shows room and name for an executer row. Paste appears only while something is copied,
         * the device types match, and the row is not the copied target itself. Copy appears only
         * when the executer has instructs.
         */
        @Override
        public void convertChild(BaseViewHolder helper, SceneItem item) {
            SceneBean.Executer executer = (SceneBean.Executer) item.getData();

            helper.setText(R.id.tv_room, getExecuterRoomName(executer));
            helper.setText(R.id.tv_name, getExecuterDescription(executer));

            Button btn_paste = helper.getView(R.id.btn_paste);
            if (copiedExecuter != null
                    && executer.getDevType() == copiedExecuter.getDevType()
                    && !executer.isSameTarget(copiedExecuter)) {
                btn_paste.setVisibility(View.VISIBLE);
            } else {
                btn_paste.setVisibility(View.GONE);
            }

            Button btn_copy = helper.getView(R.id.btn_copy);
            if (executer.getInstructs().size() > 0) {
                btn_copy.setVisibility(View.VISIBLE);
            } else {
                btn_copy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the copy, paste and save-image menu below the more button. Its items route to onClick,
     * and the popup is kept so onClick can dismiss it.
     */
    public final void showMoreMenu() {
        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.ppw_scene_add_actions, null);

        int[] ids = {
                R.id.tv_copy,
                R.id.tv_paste,
                R.id.tv_save_image,
        };

        for (int id : ids) {
            contentView.findViewById(id).setOnClickListener(this);
        }

        popupDialog = new PopupDialog.PopupBuilder(this)
                .setContentView(contentView)
                .setOutsideTouchable(false)
                .setFocusable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAsDropDown(moreActionBtn, 0, 0);

        popupDialog.getPopupWindow().setOnDismissListener(this::onPopupDismissed);
    }

    /**
     * Switches between the empty view and the list. The first call creates the adapter and its
     * listeners. Later calls rebuild the shared rows in place and notify the existing adapter.
     */
    public final void updateAdapter() {

        List<SceneBean.Executer> executers = scene.getExecuters();
        if (executers.size() == 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        TextView tv_instruct = findViewById(R.id.tv_instruct);

        adapter = (SceneAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SceneAdapter(
                    R.layout.item_scene_add_instruct,
                    R.layout.item_scene_add_executer,
                    buildRows());
            adapter.addChildClickViewIds(
                    R.id.tv_room, R.id.tv_name,
                    R.id.btn_add, R.id.btn_del, R.id.btn_copy, R.id.btn_paste);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> {
                // Tapping an executer's name or room retargets that executer through the
                // single-select device chooser.
                if (view.getId() == R.id.tv_name || view.getId() == R.id.tv_room) {
                    SceneItem item = (SceneItem) adapter1.getItem(position);
                    showDeviceChooser(item.executer);
                } else if (view.getId() == R.id.btn_copy) {
                    SceneItem item = (SceneItem) adapter1.getItem(position);
                    // The copied executer is kept by reference. The whole list is redrawn so paste
                    // buttons appear on matching rows.
                    copiedExecuter = item.executer;
                    this.adapter.notifyDataSetChanged();
                    showShortToast(R.string.scene_add_instruct_copied);
                } else if (view.getId() == R.id.btn_paste) {
                    SceneItem item = (SceneItem) adapter1.getItem(position);
                    SceneBean.Executer dst = item.executer;
                    // The target's instructs are replaced by fresh copies, so editing the pasted
                    // steps does not change the source executer.
                    dst.getInstructs().clear();
                    for (SceneBean.Instruct instruct : copiedExecuter.getInstructs()) {
                        SceneBean.Instruct instruct0 = new SceneBean.Instruct(0);
                        instruct0.copyFrom(instruct);
                        dst.getInstructs().add(instruct0);
                    }
                    updateAdapter();
                    showShortToast(R.string.scene_add_instruct_pasted);
                } else if (view.getId() == R.id.btn_add) {
                    SceneItem item = (SceneItem) adapter1.getItem(position);
                    // The new row's position is the header position plus the instruct count plus
                    // 1, the row right after the executer's last instruct.
                    showInstructDialog(item.executer,
                            MODE_ADD, -1, position + item.executer.getInstructs().size() + 1);
                } else if (view.getId() == R.id.btn_del) {
                    SceneItem item = (SceneItem) adapter1.getItem(position);
                    SceneBean.Executer deletedExecuter = item.executer;
                    // An executer without instructs is removed at once. One with instructs needs
                    // confirmation.
                    if (deletedExecuter.getInstructs().size() == 0) {
                        // Removing the copied target also clears the copy, so paste buttons stop
                        // offering it.
                        if (deletedExecuter.isSameTarget(copiedExecuter)) {
                            copiedExecuter = null;
                        }
                        scene.getExecuters().remove(deletedExecuter);
                        updateAdapter();
                        return;
                    }

                    MessageDialog dialog = new MessageDialog(SceneAddActivity.this);
                    dialog.setMessage(getString(R.string.scene_add_action_del_device_message)
                            .replace("", getExecuterDescription(deletedExecuter)))
                            .setTitle(getString(R.string.scene_add_action_del_device_title))
                            .setListener(new MessageDialog.ConfirmDialogListener() {
                                @Override
                                public void onConfirm() {
                                    dialog.dismiss();
                                    if (deletedExecuter.isSameTarget(copiedExecuter)) {
                                        copiedExecuter = null;
                                    }
                                    scene.getExecuters().remove(deletedExecuter);
                                    updateAdapter();
                                }

                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
            // Long presses on a row's root open the per-instruct menu.
            adapter.addChildLongClickViewIds(R.id.root);
            adapter.setOnItemChildLongClickListener((adapter1, view, position) -> showRowMenu(adapter1, view, position));
            recyclerView.setAdapter(adapter);
        } else {
            buildRows();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers delete, modify, insert before and insert after for an instruct row. Header rows are
     * ignored. Insert before uses the row's own index and position, and insert after uses index+1
     * and position+1.
     */
    private void showRowMenu(BaseRecyclerAdapter adapter, View view, int position) {
        ListItem item1 = (ListItem) adapter.getItem(position);
        if (item1.isHeader()) {
            return;
        }

        SceneItem item = (SceneItem) item1;

        List<ChoiceItem> items = new ArrayList<>();

        items.add(new ChoiceItem(0, getString(R.string.del), true, false));
        items.add(new ChoiceItem(1, getString(R.string.modify), true, false));
        items.add(new ChoiceItem(2, getString(R.string.insert_before), true, false));
        items.add(new ChoiceItem(3, getString(R.string.insert_after), true, false));

        String title = getString(R.string.scene_add_action_value)
                .replace("", "" + (item.index + 1));

        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(title)
                .setItems(items)
                .setOnChoiceSelected(selected -> {
                    int optionId = selected.get(0).getValue();
                    dialog.dismiss();

                    if (optionId == 0) {
                        // Removes by the row's index within its executer and rebuilds the rows.
                        item.executer.getInstructs().remove(item.index);
                        updateAdapter();
                    } else if (optionId == 1) {
                        showInstructDialog(item.executer, MODE_EDIT, item.index, position);
                    } else if (optionId == 2) {
                        showInstructDialog(item.executer, MODE_INSERT, item.index, position);
                    } else if (optionId == 3) {
                        showInstructDialog(item.executer, MODE_INSERT, item.index + 1, position + 1);
                    }
                }).show();
    }

    /**
     * Applies the working instruct by dialog mode. A scene instruct without a valid scene id is
     * refused, and the sheet stays open. Edit copies into the existing object instead of swapping
     * it, so references to it stay valid.
     */
    public void confirmInstruct(SceneBean.Instruct instruct, int dialogMode, SceneBean.Executer executer,
                                 int index, PopupDialog popupDialog, int updatePos, View v) {
        if (instruct.getType() == 2 && !SceneBean.isSceneId(instruct.getSceneId())) {

            showLongToast(R.string.err_scene_add_action_null_scene);
            return;
        }

        if (dialogMode == MODE_ADD) {
            executer.getInstructs().add(instruct);
        } else if (dialogMode == MODE_EDIT) {
            executer.getInstructs().get(index).copyFrom(instruct);
        } else if (dialogMode == MODE_INSERT) {
            executer.getInstructs().add(index, instruct);
        }

        popupDialog.dismiss();

        updateAdapter();

        // After an add or insert the list scrolls one row past the new one. Example: header at 3
        // with two instructs gives updatePos 6, so in a 10-row list it scrolls to 7. A position at
        // or past the last row scrolls to the end.
        if (dialogMode == MODE_ADD || dialogMode == MODE_INSERT) {
            int lastPosition = adapter.getItemCount() - 1;
            if (updatePos >= lastPosition) {
                recyclerView.smoothScrollToPosition(lastPosition);
            } else {
                recyclerView.smoothScrollToPosition(updatePos + 1);
            }
        }
    }
}
