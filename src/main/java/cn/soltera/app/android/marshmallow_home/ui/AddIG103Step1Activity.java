package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sufn.android.marshmallow_home.R;

/**
 * First step of adding an IG1-03: how to ready the gateway; next opens the Bluetooth setup
 * (AddIG103Step2Activity) with the "gateway" extra, set when the place already has a gateway.
 */
public class AddIG103Step1Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig103_step1);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.add_IG1_03_step2_title);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_next) {
            Intent intent = new Intent(this, AddIG103Step2Activity.class);
            // The extra is passed on as given; when it is missing, step 2 gets null too.
            intent.putExtra("gateway", getIntent().getStringExtra("gateway"));
            startActivity(intent);
            // Finished, so this page is not returned to from step 2.
            finish();
        }
    }
}
