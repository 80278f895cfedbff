/*
 * Shows a full-screen scene picker as a single-column list. Each row gives the scene name and the
 * name of its room, looked up through the place settings. The constructor normalises and sorts the
 * scene list once. setupWindow, run from onCreate on the first show, builds the list and switches
 * between the list and a no-data panel depending on whether any scenes exist. Item and back taps
 * go through notifySelect and notifyBack, which defer to a listener when one is set and otherwise
 * dismiss.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import adapter.BaseRecyclerAdapter;
import util.WindowStyle;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class SceneChoiceDialog extends Dialog {
    public SelectListener selectListener = null;
    public BackListener backListener = null;
    /**
     * Never null after construction: a null argument is replaced by an empty list.
     */
    public final List<SceneBean> scenes;
    /**
     * Used by convert for every row to turn a scene's room id into a name, so it must be non-null
     * whenever the list has scenes.
     */
    public final PlaceSettingsBean placeSettings;

    public SceneChoiceDialog(Context context, List<SceneBean> scenes, PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);
        if (scenes == null) {
            scenes = new ArrayList<>();
        }
        this.scenes = scenes;
        // Sorted once here, before the adapter exists, so the list shows whatever order
        // SceneBean.sortScenes leaves.
        SceneBean.sortScenes(scenes);
        this.placeSettings = placeSettings;
    }

    public final void setupWindow() {
        Window window = this.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        WindowStyle.setStatusBarColor(window, Color.TRANSPARENT);

        window.setWindowAnimations(R.style.right_pop_anim);

        TextView tvTitleBack = this.findViewById(R.id.tv_title_bar_back);
        // The method reference forwards to notifyBack, which applies the listener-or-dismiss rule.
        tvTitleBack.setOnClickListener(this::onBackClick);

        TextView tvTitleBarTitle = this.findViewById(R.id.tv_title_bar_title);
        tvTitleBarTitle.setText(R.string.choice_scene);

        SceneAdapter adapter = new SceneAdapter(R.layout.item_choice_scene, scenes);
        // The lambda captures the local adapter so the click handler can fetch the item by
        // position.
        adapter.setOnItemClickListener((baseAdapter, itemView, position) -> {
            this.onSceneItemClick(adapter, baseAdapter, itemView, position);
        });

        RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
        // One column, so the grid manager lays the scenes out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        recyclerView.setAdapter(adapter);

        // An empty list hides the recycler view and shows the no-data panel. Any scenes reverse
        // that, so exactly one of the two is visible.
        if (scenes != null && scenes.size() != 0) {
            this.findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void onBackClick(View view) {
        notifyBack();
    }

    private void onSceneItemClick(SceneAdapter adapter, BaseRecyclerAdapter baseAdapter, View view, int position) {
        notifySelect(adapter.getItem(position));
    }

    public final void notifyBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            this.dismiss();
        }
    }

    /**
     * With a listener set, the dialog stays open and the listener must close it.
     */
    public final void notifySelect(SceneBean item) {
        if (selectListener != null) {
            selectListener.onSelect(item);
        } else {
            this.dismiss();
        }
    }

    public SceneChoiceDialog setSelectListener(SelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_choice_scene);

        this.setCanceledOnTouchOutside(false);
        // Only the title-bar back label and a scene tap can close the dialog.
        this.setCancelable(false);

        setupWindow();
    }

    public interface SelectListener {
        void onSelect(SceneBean item);
    }

    public interface BackListener {
        void onBack();
    }

    public class SceneAdapter extends BaseRecyclerAdapter<SceneBean, BaseViewHolder> {
        public SceneAdapter(int layoutResId, List<SceneBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean item) {
            helper.setText(R.id.tv_name, item.getName());
            // The room column comes from the place settings rather than from the scene itself.
            helper.setText(R.id.tv_room, placeSettings.getRoomName(item.getRoomId()));
            // Hides the bottom divider only on the last row: with four scenes, the item at
            // position 3 equals size minus one, so its divider is gone.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == (getData().size() - 1));
        }
    }
}
