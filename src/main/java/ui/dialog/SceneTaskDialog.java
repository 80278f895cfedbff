/*
 * Builds a bottom sheet for a scene task: a name field and a line counting the names gathered so
 * far. Android runs onCreate on the first show, and onCreate inflates the layout and binds the
 * count label and name input in setupWindow. show then calls refreshView, which fills them from
 * the name and names fields, so set those fields before showing.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sufn.android.marshmallow_home.R;

import java.util.List;

public class SceneTaskDialog extends Dialog {
    public TextView addCountView;
    public EditText nameInput;
    /**
     * Copied into the input only when non-empty.
     */
    public String name;
    /**
     * Only its size is used, and a null list counts as zero.
     */
    public List<String> names;

    public SceneTaskDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public final void setupWindow() {
        Window window = this.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width but only as tall as its content, anchored to the bottom of the screen.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        // Pans the window when the keyboard opens so the name input stays visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        window.setWindowAnimations(R.style.bottom_pop_anim);

        TextView tvType = this.findViewById(R.id.tv_type);
        addCountView = this.findViewById(R.id.tv_add_count);

        nameInput = this.findViewById(R.id.et_name);
        this.findViewById(R.id.btn_add);
        this.findViewById(R.id.btn_ok);

        RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
    }

    public void refreshView() {
        // An empty or null name leaves the input's existing text untouched instead of clearing it.
        if (!TextUtils.isEmpty(name)) {
            nameInput.setText(name);
        }

        int job_count = 0;
        if (names != null) {
            job_count = names.size();
        }

        // The count fills the resource's format: for example, three names pass 3 into it.
        addCountView.setText(String.format(getContext().getString(R.string.scene_task_add_count), job_count));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_scene_task);

        // Unlike the full-screen pickers, this sheet closes on back or on a tap outside it.
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        setupWindow();
        setupButtons();
    }


    @Override
    public void show() {
        // refreshView runs after super.show because the first show triggers onCreate, which binds
        // the views it writes to.
        super.show();
        refreshView();
    }

    public final void setupButtons() {

    }
}
