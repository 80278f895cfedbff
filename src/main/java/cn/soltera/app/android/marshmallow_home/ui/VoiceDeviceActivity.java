/*
 * Opens a web page for controlling the current place's devices. The URL built by ApiUrls carries
 * the place id, the session token and the user's name, with null as its second argument.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.sufn.android.marshmallow_home.R;

import app.device.config.ApiUrls;
import app.device.config.PlaceStore;
import app.device.config.UserSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

/**
 * The web control page of the current place's devices, for voice devices, opened with the session.
 */
public class VoiceDeviceActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_device);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.mgmt_voice);
        PlaceInfoBean place = PlaceStore.getCurrentPlace();
        WebView webView = findViewById(R.id.web_view);
        // WebView runs no scripts unless this is enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(ApiUrls.deviceControlUrl(place.getId(), null, UserSession.getToken(),
                UserSession.getUserInfo().getName()));
    }
}
