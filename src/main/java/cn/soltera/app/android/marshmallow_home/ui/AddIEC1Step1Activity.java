/*
 * First IEC1 setup step: the next button follows the blink checkbox, next opens
 * AddIEC1Step2Activity with the gateway serial from the previous screen and closes this one, and
 * the other link shows a factory-reset help dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sufn.android.marshmallow_home.R;

import ui.dialog.MessageDialog;

public class AddIEC1Step1Activity extends BaseActivity {
    /**
     * Replaced in onTitleBarReady by the gateway extra; getStringExtra yields null when the extra
     * is absent, and that value is forwarded unchanged.
     */
    private String gatewayId = "";

    private TextView otherLink;
    private Button nextButton;
    private CheckBox blinkCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_iec1_step1);

        // The extra is read first, then views are found, then listeners bound; binding before
        // initTitleBarViews would hit null fields.
        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onTitleBarReady() {
        super.onTitleBarReady();
        gatewayId = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        otherLink.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle(R.string.add_IEC1_step1_title);

        nextButton = findViewById(R.id.btn_next);

        blinkCheckBox = findViewById(R.id.cb_blink);

        otherLink = findViewById(R.id.tv_other);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.cb_blink:
                // Re-evaluated on each tap of the checkbox, so next is usable only while it is
                // checked; the starting state comes from the layout.
                nextButton.setEnabled(blinkCheckBox.isChecked());
                break;

            case R.id.btn_next:
                openStep2();
                break;

            case R.id.tv_other:
                showResetDialog();
                break;
        }
    }

    private void openStep2() {
        Intent intent = new Intent(this, AddIEC1Step2Activity.class);
        intent.putExtra("gateway", gatewayId);
        startActivity(intent);
        // Finishing removes this step from the back stack, so back from step 2 skips it.
        finish();
    }

    private void showResetDialog() {
        // Information only: no listener is set, so closing it does nothing else.
        new MessageDialog(this)
                .setMessage(getString(R.string.add_IEC1_step1_reset_message))
                .setTitle(getString(R.string.reset_factory))
                .setCancelable(true)
                .show();
    }
}
