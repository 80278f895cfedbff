/*
 * Management tab of the home screen: a menu of entries that each open a separate management
 * activity, such as adding devices, rooms, light and curtain groups, voice devices, scenes, device
 * updates and backup. onCreateView inflates the layout and keeps rootView; onStart then lets
 * BaseFragment set the activity, refreshes the title bar and attaches this fragment as the click
 * listener of every menu entry. Each click is first passed to MainActivity through
 * BaseFragment.onClick and then matched by view id to the activity to start.
 */
package app.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.BackupActivity;
import cn.soltera.app.android.marshmallow_home.ui.CurtainSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.LightSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.RoomMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmt2Activity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.UpdateDeviceActivity;
import cn.soltera.app.android.marshmallow_home.ui.VoiceDeviceActivity;

import com.sufn.android.marshmallow_home.R;

public class ManagementFragment extends BaseFragment {
    public View rootView;

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Every id here must exist in fragment_mgmt, because findViewById returns null for a
        // missing view and the setOnClickListener call would then throw.
        int[] ids = {R.id.tv_add_device, R.id.tv_room, R.id.tv_light_subgroup, R.id.tv_curtain_subgroup,
                R.id.tv_voice, R.id.tv_device, R.id.tv_scene, R.id.tv_scene_v2, R.id.tv_update, R.id.tv_backup};
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // The activity sees every click first; the switch below runs afterwards whatever the
        // activity did with it.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_add_device: // 添加设备
                startActivity(new Intent(getContext(), AddDevicesActivity.class));
                break;
            case R.id.tv_curtain_subgroup: // 窗帘分组
                startActivity(new Intent(getContext(), CurtainSubgroupMgmtActivity.class));
                break;
            case R.id.tv_light_subgroup: // 灯分组
                startActivity(new Intent(getContext(), LightSubgroupMgmtActivity.class));
                break;
            case R.id.tv_device: // 设备
                startActivity(new Intent(getContext(), DeviceMgmtActivity.class));
                break;
            case R.id.tv_room: // 房间
                startActivity(new Intent(getContext(), RoomMgmtActivity.class));
                break;
            case R.id.tv_scene: // 场景管理 旧版
                startActivity(new Intent(getContext(), SceneMgmtActivity.class));
                break;
            case R.id.tv_scene_v2: // 场景管理
                startActivity(new Intent(getContext(), SceneMgmt2Activity.class));
                break;
            case R.id.tv_voice: // 语音
                startActivity(new Intent(getContext(), VoiceDeviceActivity.class));
                break;
            case R.id.tv_update: // 设备升级
                startActivity(new Intent(getContext(), UpdateDeviceActivity.class));
                break;
            case R.id.tv_backup: // 备份
                startActivity(new Intent(getContext(), BackupActivity.class));
                break;
            // An id not listed above is ignored here after the activity has already seen it.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mgmt, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        // super.onStart must come first because it sets activity, which refreshViews and
        // bindClickListeners both call into; rootView is already set because onCreateView runs
        // before onStart.
        super.onStart();
        refreshViews();
        bindClickListeners();
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
    }

}
