/*
 * Manages the list of extended command configurations stored on one device, named by the "sn"
 * extra: it loads them, adds, edits and deletes them, and copies or pastes the whole list through
 * the clipboard. Each remote call goes through DeviceControl, which returns a sequence number that
 * is kept in one of the five seq fields. onMessageReceived and onMqttEventCode match incoming seq
 * values against those fields to choose the success or failure handler. Loaded entries build up in
 * configs, which ConfigAdapter shows. The add/edit sheet works on currentBean, whose data holds a
 * payload tagged 1, shown as wireless, and one tagged 2, shown as serial. Those payloads come from
 * hex input or from a chain of choice and input dialogs that builds a command with
 * ConfigCommandBuilder.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import app.device.config.ColorTempActions;
import control.CommandFrames;
import control.ConfigCommandBuilder;
import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.LevelActions;

import ui.dialog.ChoiceDialog;
import ui.dialog.DeviceChoiceDialog;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;
import ui.dialog.SceneChoiceDialog;
import popup.PopupDialog;

import util.DelayedTasks;
import util.KeyboardUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and swipe-refresh listener, so onClick and onRefresh take every
 * button and pull event that bindClickListeners and showActionPopup register.
 */
public class ISerialSettings2Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public SwipeRefreshLayout refreshLayout;
    public TextView countView;
    public ImageButton addButton, moreButton;
    public View dialogView;
    public PopupDialog actionPopup, configPopup;
    /**
     * Serial number of the target device. Every DeviceControl request in this activity is
     * addressed with it.
     */
    public String serialNumber;
    public PlaceSettingsBean placeSettings;
    /**
     * The devices, groups and scenes come from intent extras. They are used only as choices in the
     * target dialogs and are never sent back.
     */
    public List<DeviceBean> devices;
    public List<DeviceGroupBean> deviceGroups;
    public List<SceneBean> scenes;
    /**
     * Each seq field holds the sequence number of the latest request of its kind. -1 is both the
     * start value and what DeviceControl returns when a request cannot be issued; in that case the
     * matching fail handler runs at once instead of waiting for a reply.
     */
    public int listSeq = -1;
    public int deleteSeq = -1;
    public int addSeq = -1;
    public int modifySeq = -1;
    public int pasteSeq = -1;
    /**
     * The entry being edited in the add/edit sheet. Every prompt method changes it in place and
     * then calls bindDialog to redraw the sheet from it.
     */
    public ExtConfigBean currentBean;

    /**
     * The adapter is built around this same list instance. Clearing it or adding to it, followed
     * by notifyDataSetChanged in showConfigList, is how the visible rows get updated.
     */
    public final List<ExtConfigBean> configs = new ArrayList<>();
    /**
     * Both stay null until the first completed load reaches showConfigList. onTitleBarClick checks
     * recyclerView for this reason.
     */
    public ConfigAdapter adapter = null;
    public RecyclerView recyclerView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings2);

        // The order matters. The intent extras must be read before any request. initTitleBarViews
        // creates refreshLayout and the two buttons, which bindClickListeners and loadConfigs use
        // straight away.
        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();
        loadConfigs(0);
    }

    @Override
    public void onTitleBarReady() {
        super.onTitleBarReady();

        // Each extra is JSON parsed with Gson. If an extra is absent, Gson returns null for the
        // null string, so placeSettings and the three lists can be null.
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        serialNumber = getIntent().getStringExtra("sn");
        devices = new Gson().fromJson(getIntent().getStringExtra("devices"),
                new TypeToken<List<DeviceBean>>() {
                }.getType());
        deviceGroups = new Gson().fromJson(getIntent().getStringExtra("deviceGroups"),
                new TypeToken<List<DeviceGroupBean>>() {
                }.getType());
        scenes = new Gson().fromJson(getIntent().getStringExtra("scenes"),
                new TypeToken<List<SceneBean>>() {
                }.getType());
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.ISerial_Settings2_title);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        countView = findViewById(R.id.tv_count);
        // The add button goes in the action2 slot and the menu button in the action1 slot. onClick
        // tells them apart by the btn_title_bar_action ids.
        addButton = setAction2Icon(R.drawable.ic_add_white_24);
        moreButton = setAction1Icon(R.drawable.ic_more_vert_white_24dp);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        addButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // A pull on the list calls onRefresh, which reloads from index 0 and clears what was
        // loaded before.
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        loadConfigs(0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // tv_copy and tv_paste sit in the popup view. showActionPopup points their listeners at
        // this activity, so they arrive here and close the popup before acting.
        switch (v.getId()) {
            case R.id.btn_title_bar_action1:
                showActionPopup();
                break;
            case R.id.btn_title_bar_action2:
                showConfigDialog(null);
                break;
            case R.id.tv_copy:
                hideActionPopup();
                copyConfigs();
                break;
            case R.id.tv_paste:
                hideActionPopup();
                pasteConfigs();
                break;
            default:
                break;
        }
    }

    public final void copyConfigs() {
        // When the loaded list is empty, nothing goes to the clipboard and only a failure toast is
        // shown.
        if (configs == null || configs.size() == 0) {
            showLongToast(R.string.ISerial_Settings2_copy_fail);
        } else {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip holds the list as JSON text. pasteConfigs reads that kind of text back with
            // Gson into ExtConfigBean objects.
            JSONArray jsonArray = ExtConfigBean.toJsonArray(configs);
            cmb.setPrimaryClip(ClipData.newPlainText("", jsonArray.toString()));
            showLongToast(R.string.ISerial_Settings2_copy_success);
        }
    }

    /**
     * Paste counts as valid only if every check passes in turn: the clip is plain text, its first
     * item has non-empty text, Gson parses it into a non-empty list, and isValid is true for each
     * entry. Any other outcome shows the failure dialog, and nothing is sent.
     */
    public final void pasteConfigs() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        boolean valid = false;
        List<ExtConfigBean> pasted = null;
        if (cmb.hasPrimaryClip() &&
                cmb.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);
            CharSequence clipText = item.getText();
            if (clipText != null && !TextUtils.isEmpty(clipText.toString())) {
                // A parse exception is swallowed, which leaves pasted null so the clip is reported
                // as invalid.
                try {
                    pasted = new Gson().fromJson(clipText.toString(),
                            new TypeToken<List<ExtConfigBean>>() {
                            }.getType());
                } catch (Exception ignored) {
                }
                if (pasted != null && pasted.size() != 0) {
                    valid = true;
                    // The loop stops at the first invalid entry. Status is reset to 0 only on the
                    // entries checked before it, and those are then dropped anyway because valid
                    // is false.
                    for (ExtConfigBean configBean : pasted) {
                        if (!configBean.isValid()) {
                            valid = false;
                            new StringBuilder().append("Invalid:").append(new Gson().toJson(configBean));
                            break;
                        }
                        configBean.setStatus(0);
                    }
                }
            }
        }

        if (!valid) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setCancelable(true);
            dialog.setMessage(getString(R.string.ISerial_Settings2_paste_fail_message_1))
                    .setTitle(getString(R.string.ISerial_Settings2_paste_fail_title));
            dialog.show();
        } else {
            MessageDialog dialog = new MessageDialog(this);
            // The list is copied into a final local so the anonymous listener can capture it.
            // Nothing is sent until the user confirms.
            final List<ExtConfigBean> finalPasted = pasted;
            dialog.setMessage(getString(R.string.ISerial_Settings2_paste_confirm_message))
                    .setTitle(getString(R.string.tips))
                    .setPositiveText(getString(R.string.go_on))
                    .setCancelable(false)
                    .setListener(new MessageDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            requestPaste(finalPasted);
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the loading indicator and sends the whole pasted list in one request. The reply is
     * handled by the pasteSeq branch of onMessageReceived.
     */
    public final void requestPaste(final List<ExtConfigBean> pasted) {
        showLoading();
        pasteSeq = DeviceControl.pasteExtConfigs(serialNumber, pasted);
        if (pasteSeq == -1) showPasteFail(-1);
    }

    public final void hideActionPopup() {
        // actionPopup is always set here, because the copy and paste views that lead to this call
        // exist only inside the popup that showActionPopup builds.
        actionPopup.dismiss();
    }

    /**
     * The first call builds the adapter and RecyclerView. Later calls only notify, because the
     * adapter already wraps the configs list.
     */
    public final void showConfigList() {
        if (adapter == null) {
            adapter = new ConfigAdapter(R.layout.item_iserial_settings2, configs);
            // Only the delete and modify views in each row report child clicks. onItemChildClick
            // tells them apart by view id.
            adapter.addChildClickViewIds(R.id.tv_delete, R.id.tv_modify);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> onItemChildClick(adapter1, view, position));
            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // When the list has entries, it shows the count and the list and hides the no-data view.
        // When it is empty, it blanks the count and swaps the two views.
        if (configs.size() > 0) {
            countView.setText(getString(R.string.ISerial_Settings2_count, configs.size()));
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            countView.setText("");
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取更多操作弹出菜单
     */
    public final void showActionPopup() {
        // A new popup view is inflated each time the menu opens, so its listeners are attached
        // again each time.
        View popupView = LayoutInflater.from(this).inflate(R.layout.ppw_iserial_settings2_actions, null);
        final int[] ids = new int[]{R.id.tv_copy, R.id.tv_paste};
        for (int id : ids) {
            popupView.findViewById(id).setOnClickListener(this);
        }
        // The popup is not focusable but can be touched outside it, so a tap outside closes it. It
        // drops down below the menu button.
        actionPopup = new PopupDialog.PopupBuilder(this)
                .setContentView(popupView)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.dropdown_anim)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAsDropDown(moreButton, 0, 0);
        // When the underlying PopupWindow is dismissed, onActionPopupDismissed runs.
        actionPopup.getPopupWindow().setOnDismissListener(
                () -> onActionPopupDismissed()
        );
    }

    private void onActionPopupDismissed() {
        actionPopup.dismiss();
    }

    /**
     * 加载指令配置
     */
    public final void loadConfigs(int start) {
        // A start of 0 clears the list first. Otherwise the replies are appended, and that is how
        // onMessageReceived fetches later pages.
        refreshLayout.setRefreshing(true);
        if (start == 0) configs.clear();
        // Asks for up to 999 entries beginning at start. onMessageReceived calls loadConfigs again
        // with the next offset until the total is reached.
        listSeq = DeviceControl.listExtConfigs(serialNumber, start, 999);
        if (listSeq == -1) showLoadError();
    }

    /**
     * Stops the refresh spinner and offers a retry. The retry reloads from 0, so a partly loaded
     * list is cleared rather than continued.
     */
    public final void showLoadError() {
        refreshLayout.setRefreshing(false);
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(ErrorMessages.getStringOrError(this, R.string.err_get_ext_config))
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveText(getString(R.string.retry))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        loadConfigs(0);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The row's bean is taken from the adapter by position. The position comes from the adapter's
     * child-click callback, so it points into configs.
     */
    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, final int position) {
        final ExtConfigBean bean = (ExtConfigBean) adapter.getItem(position);
        new StringBuilder().append("onItemChildClick: id=").append(bean.getId()).append(",name=").append(bean.getName());
        switch (view.getId()) {
            case R.id.tv_modify:
                showConfigDialog(bean);
                break;

            case R.id.tv_delete:
                confirmDelete(bean);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a confirmation with the entry's name. The delete request goes out only from onConfirm.
     */
    public final void confirmDelete(final ExtConfigBean bean) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.ISerial_Settings2_del_confirm, bean.getName()))
                .setTitle(getString(R.string.tips))
                .setCancelable(false)
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        requestDelete(bean);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void requestDelete(final ExtConfigBean bean) {
        showLoading();
        // Deletion is addressed by the entry's id alone.
        deleteSeq = DeviceControl.deleteExtConfig(serialNumber, bean.getId());
        if (deleteSeq == -1) showDeleteFail(-1);
    }

    /**
     * prompt does not affect the message. Every failure, whether an immediate -1 or a non-zero
     * ret, shows the same text.
     */
    public final void showDeleteFail(int prompt) {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.ISerial_Settings2_del_message))
                .setTitle(getString(R.string.ISerial_Settings2_del_title))
                .setCancelable(true)
                .show();
    }

    /**
     * 添加、编辑指令配置对话框
     */
    public final void showConfigDialog(final ExtConfigBean oldItem) {
        // Each opening inflates a new sheet and stores it in dialogView. bindDialog and the prompt
        // methods therefore always write into the most recent sheet.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_iserial_settings_config, null);

        final int title;
        if (oldItem != null) {
            title = R.string.modify;
            // Modifying edits a copy, so the list's entry keeps its saved values until the reload
            // after a save.
            currentBean = new ExtConfigBean(oldItem.getId(), oldItem.getName(), "", oldItem.isSynced() ? 1 : 0);
            currentBean.setData(oldItem.getData());
        } else {
            title = R.string.add;
            // A new entry starts with id 0. bindDialog shows that as an empty field, since only
            // ids above 0 are printed, and promptId starts blank for it.
            currentBean = new ExtConfigBean(0, "", "", 0);
        }
        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(title);

        // The sheet is focusable, sits at the bottom of the screen at full width, and closes when
        // the user taps outside it.
        configPopup = new PopupDialog.PopupBuilder(this)
                .setContentView(dialogView)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(dialogView, Gravity.BOTTOM, 0, 0);
        configPopup.getPopupWindow().setOnDismissListener(
                () -> onConfigDialogDismissed()
        );

        // One listener serves every view in the sheet. It captures oldItem, so OK knows whether to
        // add or to modify.
        View.OnClickListener listener = v -> onConfigDialogClick(oldItem, v);

        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        dialogView.findViewById(R.id.tv_ok).setOnClickListener(listener);

        TextView tvId = dialogView.findViewById(R.id.tv_id);
        tvId.setOnClickListener(listener);
        // When modifying, the id field is disabled, so sendModify saves under the same id the list
        // entry had.
        if (oldItem != null) {
            tvId.setEnabled(false);
        }

        dialogView.findViewById(R.id.tv_name).setOnClickListener(listener);
        dialogView.findViewById(R.id.tv_wireless).setOnClickListener(listener);
        TextView tvWirelessLabel = dialogView.findViewById(R.id.tv_wireless_label);
        // The wireless label and value do different things. Tapping the underlined label opens hex
        // input, and tapping the value opens the target chooser that builds a command.
        tvWirelessLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvWirelessLabel.setOnClickListener(listener);
        dialogView.findViewById(R.id.tv_serial).setOnClickListener(listener);

        bindDialog(currentBean);
    }

    private void onConfigDialogDismissed() {
        configPopup.dismiss();
    }

    /**
     * Every edit action changes currentBean rather than oldItem. oldItem is used only to choose
     * between add and modify.
     */
    private void onConfigDialogClick(ExtConfigBean oldItem, View v) {
        switch (v.getId()) {
            case R.id.tv_id:
                promptId(currentBean);
                break;
            case R.id.tv_name:
                promptName(currentBean);
                break;
            case R.id.tv_wireless_label:
                promptWireless(currentBean);
                break;
            case R.id.tv_wireless:
                showTargetDialog(currentBean);
                break;
            case R.id.tv_serial:
                promptSerial(currentBean);
                break;
            case R.id.tv_ok:
                // If currentBean fails isValid, OK does nothing: the sheet stays open and no
                // message is shown.
                if (!(currentBean.isValid())) break;
                // Add and modify both call saveExtConfig with the same arguments. They differ only
                // in which seq field records the request, and so in which messages the reply leads
                // to.
                if (oldItem == null) {
                    addConfig(currentBean);
                } else {
                    sendModify(currentBean);
                }
                break;
            case R.id.tv_cancel:
                configPopup.dismiss();
                break;
        }
    }

    public final void sendModify(final ExtConfigBean bean) {
        showLoading();
        // Sends the edited id, name and payload bytes. The reply goes to the modifySeq branch of
        // onMessageReceived.
        modifySeq = DeviceControl.saveExtConfig(serialNumber, bean.getId(),
                bean.getName(), bean.getData());
        if (modifySeq == -1) showModifyFail(-1);
    }

    /**
     * Codes 101, 102 and 103 reuse the add-failure texts. Any other value, including -1 for a
     * request that could not be sent, shows the timeout text through
     * ErrorMessages.getStringOrError.
     */
    public final void showModifyFail(int prompt) {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        if (prompt == 101) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_101));
        } else if (prompt == 102) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_102));
        } else if (prompt == 103) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_103));
        } else {
            dialog.setMessage(ErrorMessages.getStringOrError(this, R.string.ISerial_Settings2_modify_fail_timeout));
        }
        dialog.setTitle(getString(R.string.ISerial_Settings2_modify_fail_title))
                .setCancelable(true)
                .show();
    }

    /**
     * Closes the sheet if it exists, reloads at once, and schedules a second full reload 3000 ms
     * later through DelayedTasks.
     */
    public final void onModifySuccess() {
        if (configPopup != null) configPopup.dismiss();
        hideLoading();
        showShortToast(R.string.ISerial_Settings2_modify_success);
        loadConfigs(0);
        DelayedTasks.postDelayed(this::reloadAfterModify, 3000L);
    }

    private void reloadAfterModify() {
        loadConfigs(0);
    }

    /**
     * New entries use the id chosen in promptId. promptId has already rejected ids present in the
     * loaded list.
     */
    public final void addConfig(final ExtConfigBean bean) {
        showLoading();
        addSeq = DeviceControl.saveExtConfig(serialNumber, bean.getId(),
                bean.getName(), bean.getData());
        if (addSeq == -1) showAddFail(-1);
    }

    /**
     * The codes map to messages as in showModifyFail, with add titles and the add timeout text for
     * the fallback.
     */
    public final void showAddFail(int prompt) {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        if (prompt == 101) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_101));
        } else if (prompt == 102) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_102));
        } else if (prompt == 103) {
            dialog.setMessage(getString(R.string.ISerial_Settings2_add_fail_103));
        } else {
            dialog.setMessage(ErrorMessages.getStringOrError(this, R.string.ISerial_Settings2_add_fail_timeout));
        }
        dialog.setTitle(getString(R.string.ISerial_Settings2_add_fail_title))
                .setCancelable(true)
                .show();
    }

    /**
     * configPopup is set here, because add can only start from the OK button of a sheet that
     * showConfigDialog opened. After closing it, this reloads now and again after 3000 ms.
     */
    public final void onAddSuccess() {
        configPopup.dismiss();
        hideLoading();
        showShortToast(R.string.ISerial_Settings2_add_success);
        loadConfigs(0);
        DelayedTasks.postDelayed(this::reloadAfterAdd, 3000L);
    }

    private void reloadAfterAdd() {
        loadConfigs(0);
    }

    /**
     * Runs once the last page has arrived, or when a list reply carries no data. It stops the
     * spinner and draws the rows.
     */
    public final void onLoadDone() {
        refreshLayout.setRefreshing(false);
        showConfigList();
    }

    /**
     * After a paste, the list is reloaded now and again 3000 ms later, as after add and modify.
     */
    public final void onPasteSuccess() {
        hideLoading();
        showShortToast(R.string.ISerial_Settings2_paste_success);
        loadConfigs(0);
        DelayedTasks.postDelayed(this::reloadAfterPaste, 3000L);
    }

    /**
     * Delete reloads only once, with no delayed second load.
     */
    public final void onDeleteSuccess() {
        hideLoading();
        showShortToast(R.string.ISerial_Settings2_del_success);
        loadConfigs(0); // 重新加载
    }

    /**
     * prompt is ignored. Every paste failure shows the same message.
     */
    public final void showPasteFail(int prompt) {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(ErrorMessages.getStringOrError(this, R.string.ISerial_Settings2_paste_fail_message_2));
        dialog.setTitle(getString(R.string.ISerial_Settings2_paste_fail_title)).setCancelable(true).show();
    }

    private void reloadAfterPaste() {
        loadConfigs(0);
    }

    @Override
    public void onTitleBarClick() {
        // Tapping the title bar scrolls the list, once loaded, back to the top.
        if (recyclerView != null) recyclerView.scrollToPosition(0); // scroll to top
    }

    /**
     * An event code for any pending seq is treated as a failure of that request. The checks run in
     * order, so if two fields held the same value, the earlier branch would win.
     */
    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        if (seq == listSeq) {
            showLoadError();
        } else if (seq == addSeq) {
            showAddFail(-1);
        } else if (seq == deleteSeq) {
            showDeleteFail(-1);
        } else if (seq == modifySeq) {
            showModifyFail(-1);
        } else if (seq == pasteSeq) {
            showPasteFail(-1);
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject joResp) throws JSONException {
        // Replies are handled only when the base class accepts them. A rejected reply makes this
        // return false without looking at seq.
        if (!super.onMessageReceived(flag, topic, joResp)) return false;
        int seq = joResp.getInt("seq");
        // A reply without "ret" is given 1. Every branch below treats any non-zero ret as failure,
        // so a missing ret counts as an error.
        int ret = joResp.has("ret") ? joResp.getInt("ret") : 1;
        if (seq == listSeq) {
            if (ret != 0) {
                showLoadError();
            } else {
                // A successful list reply without "data" ends loading with whatever has been
                // gathered so far.
                if (!joResp.has("data")) {
                    onLoadDone();
                    return false;
                }
                JSONObject jData = joResp.getJSONObject("data");
                int start = jData.getInt("start");
                int count = jData.getInt("count");
                int total = jData.getInt("total");
                JSONArray jArray = jData.getJSONArray("list");
                List<ExtConfigBean> list = new Gson().fromJson(jArray.toString(),
                        new TypeToken<List<ExtConfigBean>>() {
                        }.getType());
                // If the list parses to null, it is reported as a load error, and entries from
                // earlier pages stay in configs.
                if (list == null) {
                    showLoadError();
                    return false;
                }

                configs.addAll(list);
                // Example: with total 1200, the first reply has start 0 and count 999, so next is
                // 999 and loading continues from 999 without clearing. The second reply has start
                // 999 and count 201, so next is 1200, which reaches total, and onLoadDone runs.
                int next = start + count;
                if (next >= total) {
                    onLoadDone();
                } else {
                    loadConfigs(next);
                }
            }
        } else if (seq == deleteSeq) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                showDeleteFail(ret);
            }
        } else if (seq == addSeq) {
            if (ret == 0) {
                onAddSuccess();
            } else {
                showAddFail(ret);
            }
        } else if (seq == modifySeq) {
            if (ret == 0) {
                onModifySuccess();
            } else {
                showModifyFail(ret);
            }
        } else if (seq == pasteSeq) {
            if (ret == 0) {
                onPasteSuccess();
            } else {
                showPasteFail(ret);
            }
        }
        // true is returned for every reply the base class accepted, whether or not its seq matched
        // a pending request.
        return true;
    }

    /**
     * Redraws the whole sheet from the bean. It is called after every change, so the sheet always
     * reflects currentBean.
     */
    public final void bindDialog(ExtConfigBean bean) {
        TextView tvId = dialogView.findViewById(R.id.tv_id);
        if (bean.getId() > 0) {
            tvId.setText(String.valueOf(bean.getId()));
        } else {
            tvId.setText("");
        }

        TextView tvName = dialogView.findViewById(R.id.tv_name);
        tvName.setText(bean.getName());

        TextView tvWireless = dialogView.findViewById(R.id.tv_wireless);
        // The payload tagged 1 is shown as the wireless text and the one tagged 2 as the serial
        // text, both as tokens separated by spaces. promptWireless and promptSerial edit the same
        // two tags.
        String wireless = CommandFrames.toText(bean.getData(),
                (byte) 1, " ");
        tvWireless.setText(wireless);

        TextView tvSerial = dialogView.findViewById(R.id.tv_serial);
        String config = CommandFrames.toText(bean.getData(),
                (byte) 2, " ");
        tvSerial.setText(config);
    }

    /**
     * The input is limited to three digits of type number, so an accepted id lies between 0 and
     * 999, and Integer.parseInt cannot overflow.
     */
    public final void promptId(final ExtConfigBean bean) {
        final InputDialog dialog = new InputDialog(this);
        String defaultValue;
        if (bean.getId() > 0) {
            defaultValue = "" + bean.getId();
        } else {
            defaultValue = "";
        }
        dialog
                .setTitle(getString(R.string.ISerial_Settings2_id))
                .setHint(getString(R.string.ISerial_Settings2_id_hint))
                .setMaxLength(3)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setText(defaultValue)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Empty or non-digit text is rejected with a toast, and the dialog stays
                        // open for correction.
                        if (TextUtils.isEmpty(dialog.getText()) ||
                                !TextUtils.isDigitsOnly(dialog.getText())) {
                            showLongToast(R.string.ISerial_Settings2_id_invalid);
                            return;
                        }
                        int id = Integer.parseInt(dialog.getText());

                        // Duplicates are checked only against the entries loaded into configs.
                        // When modifying, this prompt cannot open because the id field is
                        // disabled.
                        if (ExtConfigBean.containsId(configs, id)) {
                            showLongToast(R.string.ISerial_Settings2_id_exists);
                            return;
                        }

                        dialog.dismiss();
                        KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this);

                        // The id is written into the bean only after all checks pass. bindDialog
                        // then shows it in the sheet.
                        bean.setId(id);
                        bindDialog(bean);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Names are limited to 30 characters. Empty input gives a toast and keeps the dialog open.
     */
    public final void promptName(final ExtConfigBean bean) {
        final InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.ISerial_Settings2_name))
                .setMaxLength(30)
                .setText(bean.getName())
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (TextUtils.isEmpty(dialog.getText())) {
                            showLongToast(R.string.ISerial_Settings2_name_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this);

                            bean.setName(dialog.getText());
                            bindDialog(bean);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Each choice gets its array index as its value, so the order of the string array decides what
     * onTargetChosen does with values 0, 1 and 2.
     */
    public final void showTargetDialog(final ExtConfigBean bean) {
        final String[] items = getResources().getStringArray(R.array.ISerial_Settings2_choice_target);
        final List<ChoiceItem> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            list.add(new ChoiceItem(i, items[i], true, false));
        }
        final ChoiceDialog d = new ChoiceDialog(this);
        d.setTitle(getString(R.string.ISerial_Settings2_choice_target))
                .setItems(list)
                .setOnChoiceSelected(selected -> onTargetChosen(d, bean, selected))
                .show();
    }

    private void onTargetChosen(ChoiceDialog d, ExtConfigBean bean, List<ChoiceItem> selected) {
        // Only the first selected item is used.
        int choiceResult = selected.get(0).getValue();
        d.dismiss();
        // 0 opens the scene picker, 1 the device picker with only the device list, and 2 the
        // picker with only the group list. Any other value closes the dialog and does nothing.
        switch (choiceResult) {
            case 0:
                showSceneDialog(bean);
                break;
            case 1:
                showDeviceSelector(bean, 1, devices, null);
                break;
            case 2:
                showDeviceSelector(bean, 2, null, deviceGroups);
                break;
            default:
                break;
        }
    }

    public final void showSceneDialog(final ExtConfigBean bean) {
        // Scenes and placeSettings come from the intent extras read in onTitleBarReady.
        final SceneChoiceDialog d = new SceneChoiceDialog(this, scenes, placeSettings);
        d.setSelectListener(scene -> onSceneChosen(d, bean, scene))
                .show();
    }

    private void onSceneChosen(SceneChoiceDialog d, ExtConfigBean bean, SceneBean scene) {
        new StringBuilder().append("onPositive: scene=").append(scene.getName());
        d.dismiss();
        // Writes the scene command as the payload tagged 1, which bindDialog shows as the wireless
        // text.
        final byte[] data = CommandFrames.withPayload(
                bean.getData(), (byte) 1,
                ConfigCommandBuilder.buildScene(scene.getId()));
        bean.setData(data);
        bindDialog(bean);
    }

    public final void showDeviceSelector(final ExtConfigBean bean, int deviceMode, List<DeviceBean> devices, List<DeviceGroupBean> deviceGroups) {
        // The dialog is single-select, with filter type 1 and the caller's mode (1 for devices, 2
        // for groups). Exactly one of the two lists is passed and the other is null.
        new DeviceChoiceDialog(this, devices, null, null, deviceGroups, placeSettings)
                .setFilterType(1)
                .setFilterMode(deviceMode)
                .setAllowEmpty(false)
                .setSingleSelect(true)
                .setSelectListener(selected -> applyDevice(bean, selected))
                .show();
    }

    private void applyDevice(ExtConfigBean bean, List<DeviceBean> list) {
        // Only the first selected entry is used.
        DeviceBean selected = list.get(0);
        if (selected.isGroupDevice()) {
            // Group entries are addressed by room and subgroup with no serial number. The cast to
            // byte keeps only the low 8 bits before widening, so 5 stays 5 while 200 becomes -56.
            showLightActionDialog(bean, null, (short) (byte) selected.getRoom(), (short) (byte) selected.getSubgroup());
        } else {
            // A single device is addressed by its serial number, with -1 for room and subgroup.
            showLightActionDialog(bean, selected.getSn(), (short) -1, (short) -1);
        }
    }

    /**
     * Target arguments: sn is null for a group, and room and subgroup are -1 for a single device.
     * They are passed unchanged into every builder call further down the chain.
     */
    public final void showLightActionDialog(ExtConfigBean bean, String sn, short room, short subgroup) {
        final String[] items = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);
        final List<ChoiceItem> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            list.add(new ChoiceItem(i, items[i], true, false));
        }
        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(list)
                .setOnChoiceSelected(selected -> onLightActionChosen(dialog, bean, sn, room, subgroup, selected))
                .show();
    }

    /**
     * Values follow the array order. 0 and 1 build on and off directly. 2 asks for a level, 8 for
     * a kelvin value. 3 and 4 go to promptSpeedPercent with action 6, 6 and 7 with action 7. 9 and
     * 10 go to promptSpeed with action 10, 12 and 13 with action 11; the second of each pair
     * passes type 1. 5 and 11 build stop commands directly. Only the direct cases rebind here; the
     * others rebind when their prompt chain ends.
     */
    private void onLightActionChosen(ChoiceDialog dialog, ExtConfigBean bean, String sn, short room, short subgroup, List<ChoiceItem> selected) {
        int choiceResult = selected.get(0).getValue();
        dialog.dismiss();
        switch (choiceResult) {
            case 0:
                bean.setData(CommandFrames.withPayload(bean.getData(),
                        (byte) 1,
                        ConfigCommandBuilder.buildPower(sn, room, subgroup, true)));
                bindDialog(bean);
                break;
            case 1:
                bean.setData(CommandFrames.withPayload(bean.getData(),
                        (byte) 1,
                        ConfigCommandBuilder.buildPower(sn, room, subgroup, false)));
                bindDialog(bean);
                break;
            case 2:
                promptLevel(bean, sn, room, subgroup);
                break;
            case 3:
                promptSpeedPercent(bean, sn, room, subgroup, 6, (short) 0);
                break;
            case 4:
                promptSpeedPercent(bean, sn, room, subgroup, 6, (short) 1);
                break;
            case 5:
                bean.setData(CommandFrames.withPayload(bean.getData(),
                        (byte) 1,
                        ConfigCommandBuilder.buildLevelStop(sn, room, subgroup)));
                bindDialog(bean);
                break;
            case 6:
                promptSpeedPercent(bean, sn, room, subgroup, 7, (short) 0);
                break;
            case 7:
                promptSpeedPercent(bean, sn, room, subgroup, 7, (short) 1);
                break;
            case 8:
                promptKelvin(bean, sn, room, subgroup);
                break;
            case 9:
                promptSpeed(bean, sn, room, subgroup, 10, (short) 0);
                break;
            case 10:
                promptSpeed(bean, sn, room, subgroup, 10, (short) 1);
                break;
            case 11:
                bean.setData(CommandFrames.withPayload(bean.getData(),
                        (byte) 1,
                        ConfigCommandBuilder.buildKelvinStop(sn, room, subgroup)));
                bindDialog(bean);
                break;
            case 12:
                promptSpeed(bean, sn, room, subgroup, 11, (short) 0);
                break;
            case 13:
                promptSpeed(bean, sn, room, subgroup, 11, (short) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Allows digits only, four at most, so the parsed value is at most 9999 and fits in a short. A
     * value accepted by ColorTempActions.isValidKelvin goes on to promptTransTime with action 9.
     */
    public final void promptKelvin(final ExtConfigBean bean, final String sn, final short room,
                                   final short subgroup) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.ILight_kelvin))
                .setHint(getString(R.string.kelvin_range))
                .setMaxLength(4)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setPositiveText(getString(R.string.next))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        final String inputValue = dialog.getText();
                        if (ColorTempActions.isValidKelvin(inputValue)) {
                            short kelvin = (short) Integer.parseInt(inputValue);
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this.getWindow());
                            promptTransTime(bean, sn, room, subgroup, 9, kelvin);
                        } else {
                            showLongToast(getString(R.string.kelvin_range));
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Accepts a decimal percentage of up to six characters. LevelActions.percentToLevel converts
     * it to a level, which goes on to promptTransTime with action 5.
     */
    public final void promptLevel(final ExtConfigBean bean, final String sn, final short room,
                                  final short subgroup) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.ILight_level))
                .setHint(getString(R.string.level_percent_range))
                .setMaxLength(6)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setPositiveText(getString(R.string.next))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        final String inputValue = dialog.getText();
                        if (LevelActions.isValidPercent(inputValue)) {
                            double percent = Double.parseDouble(inputValue);
                            final short level = (short) LevelActions.percentToLevel(percent);
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this.getWindow());
                            promptTransTime(bean, sn, room, subgroup, 5, level);
                        } else {
                            showLongToast(getString(R.string.level_percent_range));
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Action 6 builds a speed command at once, with type 0 passed as true. Action 7 sends the
     * parsed value on to promptTransTime, as action 1792 when type is 0 and 1793 when type is 1.
     */
    public final void promptSpeedPercent(final ExtConfigBean bean, final String sn, final short room,
                                         final short subgroup, final int action, final short type) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.level_percent_range))
                .setMaxLength(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        final String inputValue = dialog.getText();
                        if (LevelActions.isValidPercent(inputValue)) {
                            // The input has already passed LevelActions.isValidPercent, and
                            // LevelActions.parseLevel gives the value stored as the speed.
                            short percent = (short) LevelActions.parseLevel(inputValue);
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this.getWindow());
                            if (action == 6) {
                                bean.setData(CommandFrames.withPayload(
                                        bean.getData(), (byte) 1,
                                        ConfigCommandBuilder.buildSpeed(sn, room, subgroup,
                                                type == 0, percent)));
                                bindDialog(bean);
                            } else if (action == 7) {
                                if (type == 0) {
                                    promptTransTime(bean, sn, room, subgroup, 1792, percent);
                                } else {
                                    promptTransTime(bean, sn, room, subgroup, 1793, percent);
                                }
                            }
                        } else {
                            showLongToast(getString(R.string.level_percent_range));
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Only emptiness is checked here. At most four digits are allowed, so Integer.parseInt gives
     * at most 9999, which fits in a short.
     */
    public final void promptSpeed(final ExtConfigBean bean, final String sn, final short room,
                                  final short subgroup, final int action, final short type) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.ISerial_Settings1_speed))
                .setHint(getString(R.string.ISerial_Settings1_speed_kelvin_range))
                .setMaxLength(4)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        final String inputValue = dialog.getText();
                        if (TextUtils.isEmpty(inputValue)) {
                            showLongToast(getString(R.string.ISerial_Settings1_speed_kelvin_range));
                        } else {
                            short percent = (short) Integer.parseInt(inputValue);
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this.getWindow());
                            // Action 10 builds a kelvin speed command at once, with type 0 passed
                            // as true. Action 11 goes on to promptTransTime, as 2816 for type 0
                            // and 2817 for type 1.
                            if (action == 10) {
                                bean.setData(CommandFrames.withPayload(
                                        bean.getData(), (byte) 1,
                                        ConfigCommandBuilder.buildKelvinSpeed(sn, room, subgroup,
                                                type == 0, percent)));
                                bindDialog(bean);
                            } else if (action == 11) {
                                if (type == 0) {
                                    promptTransTime(bean, sn, room, subgroup, 2816, percent);
                                } else {
                                    promptTransTime(bean, sn, room, subgroup, 2817, percent);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Ends every prompt chain that needs a time. The action code picks the builder: 5 for level,
     * 1792 and 1793 for the level-time pair, 9 for kelvin, and 2816 and 2817 for the kelvin-time
     * pair. param is the value gathered by the earlier prompt. Any other code closes the dialog
     * without changing the bean.
     */
    public final void promptTransTime(final ExtConfigBean bean, final String sn, final short room,
                                      final short subgroup, final int action, final short param) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.trans_time))
                .setHint(getString(R.string.ISerial_Settings1_trans_time_hint))
                .setMaxLength(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setDigits("0123456789")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        final String inputValue = dialog.getText();
                        if (LevelActions.isValidTransTime(inputValue)) {
                            // The input is divided by 100 with integer division, so "250" gives 2
                            // and "99" gives 0. Five digits at most means the result is at most
                            // 999, which fits in a short.
                            short transTime = (short) (Integer.parseInt(inputValue) / 100);
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this.getWindow());
                            if (action == 5) {
                                bean.setData(CommandFrames.withPayload(
                                        bean.getData(), (byte) 1,
                                        ConfigCommandBuilder.buildTransTime(sn, room, subgroup, param, transTime)));
                                bindDialog(bean);
                            } else if (action == 1792 ||
                                    action == 1793) {
                                bean.setData(CommandFrames.withPayload(
                                        bean.getData(), (byte) 1,
                                        ConfigCommandBuilder.buildLevelTime(sn, room, subgroup,
                                                action == 1792,
                                                param, transTime)));
                                bindDialog(bean);
                            } else if (action == 9) {
                                bean.setData(CommandFrames.withPayload(
                                        bean.getData(), (byte) 1,
                                        ConfigCommandBuilder.buildKelvinTransTime(sn, room, subgroup,
                                                param, transTime)));
                                bindDialog(bean);
                            } else if (action == 2816 ||
                                    action == 2817) {
                                bean.setData(CommandFrames.withPayload(
                                        bean.getData(), (byte) 1,
                                        ConfigCommandBuilder.buildKelvinTime(sn, room, subgroup,
                                                action == 2816,
                                                param, transTime)));
                                bindDialog(bean);
                            }
                        } else {
                            showLongToast(getString(R.string.ISerial_Settings1_trans_time_range));
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The dialog is pre-filled with the current payload tagged 2 and accepts only hex digits and
     * spaces, up to 256 characters.
     */
    public final void promptSerial(final ExtConfigBean bean) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.ISerial_Settings2_serial))
                .setMaxLength(256)
                .setText(CommandFrames.toText(bean.getData(),
                        (byte) 2, " "))
                .setHint(getString(R.string.hexadecimal))
                .setMinLength(5)
                .setDigits("0123456789ABCDEFabcdef ")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (TextUtils.isEmpty(dialog.getText())) {
                            showLongToast(R.string.ISerial_Settings2_serial_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this);

                            // CommandFrames.fromText converts the text into the payload tagged 2
                            // inside the bean's existing data.
                            bean.setData(CommandFrames.fromText(bean.getData(),
                                    (byte) 2, dialog.getText()));
                            bindDialog(bean);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Direct hex input for the payload tagged 1. Whatever is confirmed here replaces any command
     * the target chooser built, and the reverse is also true.
     */
    public final void promptWireless(final ExtConfigBean bean) {
        final InputDialog dialog = new InputDialog(this);
        dialog
                .setTitle(getString(R.string.ISerial_Settings2_wireless))
                .setMaxLength(256)
                .setText(CommandFrames.toText(bean.getData(),
                        (byte) 1, " "))
                .setHint(getString(R.string.hexadecimal))
                .setMinLength(5)
                .setDigits("0123456789ABCDEFabcdef ")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (TextUtils.isEmpty(dialog.getText())) {
                            showLongToast(R.string.ISerial_Settings2_wireless_null);
                        } else {
                            dialog.dismiss();
                            KeyboardUtil.hideKeyboard(ISerialSettings2Activity.this);

                            bean.setData(CommandFrames.fromText(bean.getData(),
                                    (byte) 1, dialog.getText()));
                            bindDialog(bean);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The class is static, so it keeps no reference to the activity. It only binds each
     * ExtConfigBean to a row of item_iserial_settings2.
     */
    public static class ConfigAdapter extends BaseQuickAdapter<ExtConfigBean, BaseViewHolder> {

        public ConfigAdapter(int layoutResId, List<ExtConfigBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, ExtConfigBean config) {
            // The id is shown for every row, including 0. bindDialog, by contrast, leaves ids of 0
            // or less blank.
            holder.setText(R.id.tv_id, "" + config.getId());
            holder.setText(R.id.tv_text, config.getName());
            // The sync marker is hidden when the entry reports that it is synced, and shown when
            // it is not.
            holder.setGone(R.id.tv_sync, config.isSynced());
            // Hides the bottom divider on the last row. Example: with three items, only the item
            // at position 2, which equals 3 - 1, loses its divider.
            holder.setGone(R.id.view_bottom, getItemPosition(config) == (getItemCount() - 1));
        }
    }
}
