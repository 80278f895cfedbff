/*
 * Lets the user write feedback and pass it to any app they choose: the submit button puts the text
 * in a plain-text ACTION_SEND intent and opens the system chooser.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.sufn.android.marshmallow_home.R;

/**
 * Feedback has no server address: the text is handed to the system's share sheet.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitleBarViews();
        bindClickListeners();
        setTitle(R.string.personal_feedback);
        EditText contentEdit = findViewById(R.id.et_content);
        findViewById(R.id.btn_submit).setOnClickListener(v -> {
            // Text that is empty or only whitespace sends nothing, while text that passes goes out
            // untrimmed.
            if (contentEdit.getText().toString().trim().isEmpty())
                return;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, contentEdit.getText().toString());
            startActivity(Intent.createChooser(send, getString(R.string.personal_feedback)));
        });
    }
}
