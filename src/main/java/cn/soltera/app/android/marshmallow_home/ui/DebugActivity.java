/*
 * Shows one block of text for support, filled into the debug_info string. It holds the app's
 * version name and code, the URL ApiUrls builds for "/", the session token and MQTT id, and
 * whether the MQTT service is connected. The text is set once in onCreate, so the MQTT state shown
 * is the state when the screen opened.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import app.device.config.ApiUrls;
import app.device.config.UserSession;

/**
 * Read-only facts for support: the version, the host in use, the session and the MQTT state.
 */
public class DebugActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.debug_title);
        ((TextView) findViewById(R.id.tv_info)).setText(getString(R.string.debug_info,
                AppUtils.getAppVersionName(), AppUtils.getAppVersionCode(), ApiUrls.buildUrl(null, "/"),
                UserSession.getToken(), UserSession.getSession().getMqttId(),
                getString(MyMqttService.isConnected() ? R.string.debug_mqtt_connected : R.string.debug_mqtt_disconnected)));
    }
}
