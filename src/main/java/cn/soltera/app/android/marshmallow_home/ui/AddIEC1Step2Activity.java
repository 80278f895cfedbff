/*
 * Runs a gateway's pairing scan and lists what it finds. onCreate asks the gateway to scan for 40
 * s. A start reply with ret 0 records the time and begins polling the scan results. Each poll's
 * pages are gathered into found, handed to the adapter as a copy, and the next poll is posted 3 s
 * later. A poll made more than 30 s after the last accepted start sends a new 40 s start instead.
 * Done and back both send a 0-second start, which stops the scan.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import adapter.BaseRecyclerAdapter;

import json.JsonParser;
import util.DelayedTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of adding a device: the pairing scan of the gateway in the "gateway" extra, as
 * AddDevicesAutoActivity runs it, listing the devices it finds. Done (or back) stops the scan;
 * done opens the device list.
 */
public class AddIEC1Step2Activity extends BaseActivity implements BaseActivity.BackInterceptor {
    private String gatewayId;
    /**
     * Seq of the latest start or stop request, matched against replies and failure events. It is
     * -1 before any request and after a send that failed.
     */
    private int scanStartSeq = -1;
    /**
     * Seq of the latest page request made by requestScan, whether it is the first page of a poll
     * or a follow-on page.
     */
    private int scanSeq = -1;
    /**
     * Time of the last start the gateway accepted. Polling begins only after such a reply, so the
     * 0 here never reaches the 30 s check in scanDevices.
     */
    private long lastScanTime = 0;

    private final FoundAdapter adapter = new FoundAdapter();
    /**
     * Collects the pages of the current poll. It is cleared when a page with start 0 arrives and
     * handed to the adapter only once the last page is in.
     */
    private final List<DeviceBean> found = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step2);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.add_devices_auto);
        setBackInterceptor(this);
        gatewayId = getIntent().getStringExtra("gateway");

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.btn_done).setOnClickListener(this);

        // The reply to this request starts the polling loop in onMessageReceived.
        startScan(40);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_done) {
            // Stops the gateway's scan before leaving. The reply to this stop is ignored, because
            // the start branch of onMessageReceived checks !isFinishing().
            startScan(0);
            startActivity(new Intent(this, DeviceMgmtActivity.class));
            finish();
        }
    }

    @Override
    public boolean interceptBack() {
        startScan(0);
        // Sends the stop and returns false to BaseActivity's back handling.
        return false;
    }

    /** 40 starts the scan for 40 s, 0 stops it. */
    private void startScan(int seconds) {
        scanStartSeq = DeviceControl.requestScanStart(gatewayId, seconds);
        // A failed send warns only for a start. A failed stop (0 s) is silent.
        if (scanStartSeq == -1 && seconds > 0)
            showLongToast(ErrorMessages.getStringOrError(this, R.string.add_devices_scanning_fail));
    }

    private void scanDevices() {
        // The poll posted 3 s earlier can run after the screen is closing, so it does nothing
        // then.
        if (isFinishing() || isDestroyed())
            return;
        // The scan is restarted 10 s before a 40 s scan would run out. For example, with a start
        // accepted at t, the polls at t+3 s through t+30 s fetch results, and the first poll after
        // t+30 s sends startScan(40) instead.
        if (lastScanTime + 30000 < System.currentTimeMillis())
            startScan(40);
        else
            scanSeq = DeviceControl.requestScan(0);
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        // A false result from the base handler means the message is not handled here either.
        if (!super.onMessageReceived(flag, topic, json))
            return false;

        int seq = json.getInt("seq");
        // A reply without "ret" counts as -1, so it is treated as a failed start.
        int ret = json.has("ret") ? json.getInt("ret") : -1;
        if (seq == scanStartSeq && !isFinishing()) {
            if (ret == 0) {
                lastScanTime = System.currentTimeMillis();
                scanDevices();
            } else {
                showLongToast(ErrorMessages.getStringOrError(this, R.string.add_devices_scanning_fail));
            }
        } else if (seq == scanSeq) {
            JSONObject page = json.getJSONObject("data");
            String data = page.getJSONArray("list").toString();
            List<DeviceBean> list = new JsonParser().fromJson(data, new TypeToken<List<DeviceBean>>() {
            }.getType());
            // The pages are gathered from start 0; each next one is asked for at once.
            if (page.getInt("start") == 0)
                found.clear();
            found.addAll(list);
            // For example, start 0, count 20 and total 45 give next 20, then 40. The page at 40
            // brings next to 60, which is not below 45, so the list is shown.
            int next = page.getInt("start") + page.getInt("count");
            if (next < page.getInt("total")) {
                scanSeq = DeviceControl.requestScan(next);
                return true;
            }
            // A copy is passed, so clearing found on the next poll leaves the shown list alone.
            adapter.setList(new ArrayList<>(found));
            // The gateway is asked again 3 s later, until the screen closes.
            DelayedTasks.postDelayed(this::scanDevices, 3000);
        }
        return true;
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // When a page request fails, the loop carries on with a new poll (or restart) at once
        // instead of stopping.
        if (seq == scanSeq)
            scanDevices();
        else if (seq == scanStartSeq && !isFinishing())
            showLongToast(ErrorMessages.getStringOrError(this, R.string.add_devices_scanning_fail));
    }

    /** The devices found so far: icon, name and model. */
    public static class FoundAdapter extends BaseRecyclerAdapter<DeviceBean, BaseViewHolder> {
        public FoundAdapter() {
            super(R.layout.item_mgmt, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean item) {
            // The row shows the device's icon, its name and its display model.
            helper.setImageResource(R.id.iv_icon, item.getIconRes());
            helper.setText(R.id.tv_name, item.getName());
            helper.setText(R.id.tv_desc, item.getDisplayModel());
        }
    }
}
