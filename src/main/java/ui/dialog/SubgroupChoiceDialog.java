/*
 * Lets the user pick a light subgroup from a three-column grid in a full-screen dialog. The caller
 * passes the subgroups in the constructor and may mark the current one with setSelectedSubgroup;
 * the inner adapter draws each cell with the subgroup's icon from IconCatalog and its name, and
 * picks the selected background by asking isSameAs against that mark. A tapped cell goes to the
 * select listener and the back arrow to the back listener, each dismissing the dialog when its
 * listener is absent.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.config.IconCatalog;

import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.List;

import util.WindowStyle;

/**
 * 子组选择弹窗
 */
public class SubgroupChoiceDialog extends Dialog {
    public SubgroupSelectListener selectListener = null;
    /**
     * Has no setter; assign it directly to take over back handling.
     */
    public SubgroupBackListener backListener = null;

    /**
     * Used by isSameAs in the adapter to highlight the current subgroup. It may be null when nothing
     * is selected.
     */
    public SubgroupBean selectedSubgroup;
    public List<SubgroupBean> subgroups;

    public SubgroupChoiceDialog(Context context, List<SubgroupBean> subgroups) {
        super(context, R.style.CommonDialog);
        this.subgroups = subgroups;
    }

    /**
     * Runs only after setContentView in onCreate, since it binds views from that layout.
     */
    public final void setupViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        WindowStyle.setStatusBarColor(window, Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        TextView backView = findViewById(R.id.tv_title_bar_back);
        backView.setOnClickListener(v -> goBack());

        TextView titleView = findViewById(R.id.tv_title_bar_title);
        titleView.setText(R.string.choice_light_subgroup);

        // Kept final so the click lambda can map a position back to its subgroup.
        final SubgroupAdapter adapter = new SubgroupAdapter(R.layout.item_choice_light, subgroups);

        adapter.setOnItemClickListener((baseAdapter, view, position) -> selectSubgroup(adapter.getItem(position)));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_light);
        setCanceledOnTouchOutside(false);
        // Back and outside touches are off, so the dialog leaves through goBack, selectSubgroup or
        // a caller's dismiss.
        setCancelable(false);

        setupViews();
    }

    public final void goBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    public final void selectSubgroup(SubgroupBean subgroupBean) {
        if (selectListener != null) {
            selectListener.onSubgroupSelected(subgroupBean);
        } else {
            dismiss();
        }
    }

    public interface SubgroupBackListener {
        void onBack();
    }

    public interface SubgroupSelectListener {
        void onSubgroupSelected(SubgroupBean subgroupBean);
    }

    public SubgroupChoiceDialog setSelectListener(SubgroupSelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    /**
     * Read at bind time and nothing here refreshes the grid, so call it before the grid is shown
     * for the highlight to appear.
     */
    public SubgroupChoiceDialog setSelectedSubgroup(SubgroupBean selectedSubgroup) {
        this.selectedSubgroup = selectedSubgroup;
        return this;
    }

    /**
     * Inner class so convert can reach selectedSubgroup on the dialog.
     */
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {

        public SubgroupAdapter(int layoutResId, List<SubgroupBean> items) {
            super(layoutResId, items);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            helper.setImageResource(R.id.iv_name, IconCatalog.getLightIcon(item.getIcon()));
            helper.setText(R.id.tv_name, item.getName());
            // isSameAs is called on the list item with the mark as argument, so a null mark is
            // passed in rather than dereferenced here.
            if (item.isSameAs(selectedSubgroup)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_scene_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_scene_item);
            }
        }
    }
}
