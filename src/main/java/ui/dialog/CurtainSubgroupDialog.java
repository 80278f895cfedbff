/*
 * Shows a full-screen picker that lays out curtain subgroups in a three-column grid and reports
 * the tapped one. The list comes from the constructor and the highlighted entry from setSelected.
 * Both are read when onCreate builds the grid through setupWindow, and Android runs onCreate on
 * the first show. Taps on the back label and on grid items go through notifyBack and notifySelect,
 * which pass the event to a listener when one is set and otherwise just dismiss.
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

import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import app.device.config.IconCatalog;
import adapter.BaseRecyclerAdapter;
import listener.OnItemClickListener;
import util.WindowStyle;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.List;

public class CurtainSubgroupDialog extends Dialog {
    /**
     * Left null unless set. While it is null, an item tap dismisses the dialog instead of
     * reporting the item.
     */
    public SelectListener selectListener = null;
    /**
     * Has no setter, so assign the field directly. While it is null, the back label simply
     * dismisses.
     */
    public BackListener backListener = null;
    public List<SubgroupBean> subgroups;
    /**
     * Each item is compared with this in convert to pick its background. Set it before the grid
     * binds so the first render shows the highlight.
     */
    public SubgroupBean selected;

    public CurtainSubgroupDialog(Context context, List<SubgroupBean> subgroups) {
        super(context, R.style.CommonDialog);
        this.subgroups = subgroups;
    }

    /**
     * Must run after setContentView, because every findViewById below returns null without the
     * dialog layout. Stretches the window to fill the screen both ways and makes the status bar
     * transparent so the layout shows through it.
     */
    public final void setupWindow() {
        Window window = this.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        WindowStyle.setStatusBarColor(window, Color.TRANSPARENT);

        window.setWindowAnimations(R.style.right_pop_anim);

        TextView tvTitleBack = this.findViewById(R.id.tv_title_bar_back);
        tvTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
            }
        });

        TextView tvTitleBarTitle = this.findViewById(R.id.tv_title_bar_title);
        tvTitleBarTitle.setText(R.string.choice_curtain_subgroup);

        // The adapter receives the same list object held in subgroups. No copy is made here.
        SubgroupAdapter adapter = new SubgroupAdapter(R.layout.item_choice_curtain_subgroup, subgroups);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerAdapter<?, ?> baseAdapter, View view, int position) {
                // The item is looked up by position in the adapter's data, so the reported
                // subgroup is the one drawn at that cell.
                notifySelect(adapter.getItem(position));
            }
        });

        RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
        // Three columns: for example, seven subgroups fill rows of three, three and one.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    /**
     * When a listener is set, the dialog stays open and the listener must dismiss it itself.
     */
    public final void notifyBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            this.dismiss();
        }
    }

    public final void notifySelect(SubgroupBean item) {
        if (selectListener != null) {
            selectListener.onSelect(item);
        } else {
            this.dismiss();
        }
    }

    public CurtainSubgroupDialog setSelectListener(SelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    /**
     * Returns this so the setters can be chained before show.
     */
    public CurtainSubgroupDialog setSelected(SubgroupBean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_choice_curtain_subgroup);

        // The back key and outside taps are both disabled, so the title-bar back label and item
        // taps are the only ways out.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        setupWindow();
    }

    public interface SelectListener {
        void onSelect(SubgroupBean item);
    }

    public interface BackListener {
        void onBack();
    }

    public class SubgroupAdapter extends BaseRecyclerAdapter<SubgroupBean, BaseViewHolder> {
        public SubgroupAdapter(int layoutResId, List<SubgroupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            helper.setImageResource(R.id.iv_name, IconCatalog.getCurtainIcon(item.getIcon()));
            helper.setText(R.id.tv_name, item.getName());

            // Every item is rebound to one of the two shapes, so a recycled cell never keeps the
            // highlight of the item it showed before.
            if (item.isSameAs(selected)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_curtain_subgroup_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_curtain_subgroup_item);
            }
        }
    }
}
