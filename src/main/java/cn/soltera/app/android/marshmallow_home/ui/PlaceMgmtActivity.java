/*
 * Lists the account's places from the server and runs each place action as an HTTP request: list,
 * create, rename, delete, fetch a join code, and join by code. Every request shows the loading
 * state and carries a REQ_ code. onRequestSuccess hides the loading state and shows the server
 * message for any code other than 200. Otherwise it refreshes the list, shows the join code, or
 * reloads the list after a change. Choosing the current place is kept on the device through
 * PlaceStore and needs no request.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.BaseRecyclerAdapter;
import app.device.config.ApiUrls;
import app.device.config.HomeRequestTask;
import app.device.config.PlaceStore;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import json.JsonParser;
import ui.dialog.ChoiceDialog;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;

/**
 * The account's places: a tap makes one current, renames, deletes it or gives a code with which
 * another account joins it; new places are created or joined by such a code.
 */
public class PlaceMgmtActivity extends BaseActivity {
    /**
     * Request codes that tell the replies apart in onRequestSuccess. On success, every code other
     * than REQ_LIST and REQ_APPLY_CODE just reloads the list.
     */
    private static final int REQ_LIST = 1, REQ_CREATE = 2, REQ_EDIT = 3, REQ_DELETE = 4, REQ_APPLY_CODE = 5, REQ_JOIN = 6;

    /**
     * Backing list of the adapter. It is cleared and refilled in place, so the adapter keeps the
     * same list object.
     */
    public final List<PlaceInfoBean> places = new ArrayList<>();
    public PlaceAdapter adapter;

    public class PlaceAdapter extends BaseRecyclerAdapter<PlaceInfoBean, BaseViewHolder> {
        public PlaceAdapter(List<PlaceInfoBean> data) {
            super(R.layout.item_mgmt, data);
        }

        @Override
        public void convert(BaseViewHolder helper, PlaceInfoBean item) {
            helper.setText(R.id.tv_name, item.getName());
            // Marks the row whose place isSamePlace matches with PlaceStore's current place. After
            // the current place changes, the whole list is redrawn so the old mark goes away.
            helper.setText(R.id.tv_desc, item.isSamePlace(PlaceStore.getCurrentPlace()) ? getString(R.string.place_mgmt_current) : "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_mgmt);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.home_place_set);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaceAdapter(places);
        recyclerView.setAdapter(adapter);
        // A tap opens the action menu for the place in that row.
        adapter.setOnItemClickListener((a, view, position) -> showPlaceMenu(places.get(position)));
        findViewById(R.id.btn_add).setOnClickListener(v -> askText(getString(R.string.place_mgmt_name), null,
                text -> post(ApiUrls.createEnvUrl(), REQ_CREATE, "name", text)));
        findViewById(R.id.btn_join).setOnClickListener(v -> askText(getString(R.string.place_mgmt_join), null,
                text -> post(ApiUrls.commitApplyUrl(), REQ_JOIN, "applyCode", text)));
        loadPlaces();
    }

    public final void loadPlaces() {
        showLoading();
        new HomeRequestTask(this).request(ApiUrls.queryEnvListUrl(), REQ_LIST);
    }

    /**
     * Arguments alternate key and value, and their count must be even. For example, ("id", "7",
     * "name", "Home") gives {id=7, name=Home}.
     */
    public final void post(String url, int code, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        showLoading();
        new HomeRequestTask(this).post(url, params, code);
    }

    public final void showPlaceMenu(PlaceInfoBean place) {
        List<ChoiceItem> items = new ArrayList<>();
        // Values 1 to 3 pick their branches in the switch below, and any other value falls through
        // to delete.
        items.add(new ChoiceItem(1, getString(R.string.place_mgmt_choose), false));
        items.add(new ChoiceItem(2, getString(R.string.place_mgmt_rename), false));
        items.add(new ChoiceItem(3, getString(R.string.place_mgmt_invite), false));
        items.add(new ChoiceItem(4, getString(R.string.del), false));
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(place.getName()).setItems(items).setOnChoiceSelected(selected -> {
            dialog.dismiss();
            switch (selected.get(0).getValue()) {
                case 1:
                    PlaceStore.setCurrentPlace(place);
                    // Only the local current place changes, so the list is redrawn to move the
                    // current-place mark.
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    askText(getString(R.string.place_mgmt_rename), place.getName(),
                            text -> post(ApiUrls.editEnvUrl(), REQ_EDIT, "id", place.getId(), "name", text));
                    break;
                case 3:
                    // The server returns the join code in its reply, and onRequestSuccess shows
                    // it.
                    post(ApiUrls.sendApplyCodeUrl(), REQ_APPLY_CODE, "id", place.getId());
                    break;
                default:
                    confirmDelete(place);
                    break;
            }
        }).show();
    }

    public final void confirmDelete(PlaceInfoBean place) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.place_mgmt_del_message, place.getName()))
                .setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        post(ApiUrls.deleteEnvUrl(), REQ_DELETE, "id", place.getId());
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    public interface TextListener {
        void onText(String text);
    }

    /** An InputDialog; a text that is not empty goes to the listener. */
    public final void askText(String title, String text, TextListener listener) {
        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(title).setText(text).setMaxLength(32)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Whitespace-only text leaves the dialog open. The listener gets the
                        // trimmed text, so "  Home " becomes "Home".
                        if (!dialog.getText().trim().isEmpty()) {
                            dialog.dismiss();
                            listener.onText(dialog.getText().trim());
                        }
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object data) {
        if (!super.onRequestSuccess(type, data))
            return false;
        // The loading state is hidden for every accepted reply, before the code is checked.
        hideLoading();
        JSONObject json = (JSONObject) data;
        if (json.optInt("code") != 200) {
            showLongToast(json.optString("msg"));
        } else if (type.getRequestCode() == REQ_LIST) {
            // The parsed list is saved to PlaceStore before the rows are replaced.
            JSONArray array = json.optJSONArray("data");
            List<PlaceInfoBean> list = new JsonParser().fromJson(array.toString(),
                    new TypeToken<List<PlaceInfoBean>>() {}.getType());
            PlaceStore.savePlaces(list);
            places.clear();
            places.addAll(list);
            adapter.notifyDataSetChanged();
        } else if (type.getRequestCode() == REQ_APPLY_CODE) {
            JSONObject code = json.optJSONObject("data");
            // Shows the code in a one-button dialog so the user can pass it on.
            new MessageDialog(this).setTitle(getString(R.string.place_mgmt_invite))
                    .setMessage(getString(R.string.place_mgmt_apply_code, code.optString("applyCode")))
                    .setSingleButton(true).show();
        } else {
            // Create, rename, delete and join all change the server's list, so the list is fetched
            // again instead of patched locally.
            loadPlaces();
        }
        return true;
    }

    @Override
    public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
        hideLoading();
        showLongToast(R.string.err_network);
        return super.onRequestFailure(type, e);
    }
}
