/*
 * Picks the terms of use or the privacy policy and loads its URL from ApiUrls into the screen's
 * WebView.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.sufn.android.marshmallow_home.R;

import app.device.config.ApiUrls;

/**
 * Shows the terms of use or the privacy policy, by the extra "target" ("agreement" or "privacy").
 */
public class AgreementActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        initTitleBarViews();
        bindClickListeners();
        // Any other value of "target", or no extra at all, shows the terms of use.
        boolean privacy = "privacy".equals(getIntent().getStringExtra("target"));
        setTitle(privacy ? R.string.personal_privacy : R.string.personal_agreement);
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(privacy ? ApiUrls.privacyUrl() : ApiUrls.agreementUrl());
    }
}
