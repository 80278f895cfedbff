/*
 * Lists the place's scenes and runs one on tap, using MQTT messages matched by sequence number.
 * Each resume first requests the place settings; only once they parse does it ask for the scenes,
 * because each row shows a room name taken from placeSettings. onMessageReceived routes replies by
 * comparing their seq field with settingsSeq, scenesSeq and execSeq. Failures and timeouts reach
 * onMqttEventCode with the same numbers. getLayoutRes, getTitleRes and onSceneClick can be
 * overridden to reuse the loading with other views and tap actions.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import json.JsonParser;

/**
 * The place's scenes (the classic screen): each with its room; a tap runs it. The place settings
 * are read first, for the room names.
 */
public class SceneMgmtActivity extends BaseActivity {
    public final List<SceneBean> scenes = new ArrayList<>();
    public PlaceSettingsBean placeSettings;
    public SceneAdapter adapter;
    /**
     * These hold the numbers of outstanding requests; -1 means none. DeviceControl also returns -1
     * when a request cannot be sent.
     */
    public int settingsSeq = -1, scenesSeq = -1, execSeq = -1;

    public class SceneAdapter extends BaseRecyclerAdapter<SceneBean, BaseViewHolder> {
        public SceneAdapter(List<SceneBean> data) {
            super(R.layout.item_mgmt, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean item) {
            helper.setText(R.id.tv_name, item.getName());
            helper.setText(R.id.tv_desc, placeSettings.getRoomName(item.getRoomId()));
        }
    }

    public int getLayoutRes() {
        return R.layout.activity_scene_mgmt;
    }

    public int getTitleRes() {
        return R.string.mgmt_scene;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        initTitleBarViews();
        bindClickListeners();
        setTitle(getTitleRes());
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over the final scenes list, which is why replies refill that list
        // in place.
        adapter = new SceneAdapter(scenes);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> onSceneClick(scenes.get(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading on every resume refreshes the list after returning from another screen.
        showLoading();
        settingsSeq = DeviceControl.requestPlaceSettings();
        if (settingsSeq == -1) {
            // An unsent request is reported as seq -1, which now equals settingsSeq and so takes
            // the load-failure path.
            onMqttEventCode(-1);
        }
    }

    public void onSceneClick(SceneBean scene) {
        // The scene runs at once; its result arrives as a message carrying execSeq.
        execSeq = DeviceControl.sceneExec(scene.getId());
        if (execSeq == -1) {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_ctrl_device));
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topics, JSONObject json) throws JSONException {
        if (!super.onMessageReceived(flag, topics, json))
            return false;
        int seq = json.optInt("seq");
        // ret 0 means success; a missing ret defaults to 1 and counts as failure.
        boolean ok = json.optInt("ret", 1) == 0;
        if (seq == settingsSeq) {
            placeSettings = ok ? new JsonParser().fromJson(String.valueOf(json.opt("data")), PlaceSettingsBean.class) : null;
            if (placeSettings == null) {
                // seq equals settingsSeq here, so onMqttEventCode takes its load-failure branch.
                onMqttEventCode(seq);
                return true;
            }
            scenesSeq = DeviceControl.getScenes();
            if (scenesSeq == -1) {
                // Here -1 matches scenesSeq, while settingsSeq still holds the answered number.
                onMqttEventCode(-1);
            }
        } else if (seq == scenesSeq) {
            hideLoading();
            List<SceneBean> list = ok ? new JsonParser().fromJson(String.valueOf(json.opt("data")),
                    new TypeToken<List<SceneBean>>() {}.getType()) : null;
            if (list == null) {
                showLongToast(R.string.err_scene_mgmt_get);
                return true;
            }
            // Sorted first, then copied into the adapter's own list.
            SceneBean.sortScenes(list);
            scenes.clear();
            scenes.addAll(list);
            adapter.notifyDataSetChanged();
        } else if (seq == execSeq) {
            showShortToast(ok ? R.string.home_scene_exec_success : R.string.err_ctrl_device);
        }
        return true;
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // A failure of either load step clears both numbers, so later replies carrying them no
        // longer match. It also hides the loading shown in onResume.
        if (seq == settingsSeq || seq == scenesSeq) {
            settingsSeq = scenesSeq = -1;
            hideLoading();
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_scene_mgmt_get));
        } else if (seq == execSeq) {
            // A timed-out scene run only shows a timeout, since no loading indicator was shown for
            // it.
            showLongToast(ErrorMessages.getStringOrError(this, R.string.err_timeout));
        }
    }
}
