/*
 * Presents a full-screen room picker as a three-column grid of icon-and-name cells and reports the
 * room the user taps. The constructor supplies the rooms, and setSelected marks one for
 * highlighting. Android runs onCreate on the first show, and onCreate inflates the layout and
 * calls setupWindow to wire the title bar and the grid. Both exits, the back label and an item
 * tap, go to a listener when one is set and otherwise just close the dialog.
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

import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import app.device.config.IconCatalog;
import adapter.BaseRecyclerAdapter;
import listener.OnItemClickListener;
import util.WindowStyle;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.List;

public class RoomChoiceDialog extends Dialog {
    /**
     * Null by default, in which case tapping a room only dismisses the dialog.
     */
    public SelectListener selectListener = null;
    /**
     * No setter exists, so it is assigned directly. While it is null, the back label dismisses.
     */
    public BackListener backListener = null;
    public List<RoomBean> rooms;
    /**
     * Read by the adapter each time a cell binds, so it must be set before the grid first draws
     * for the highlight to appear.
     */
    public RoomBean selected;

    public RoomChoiceDialog(Context context, List<RoomBean> rooms) {
        super(context, R.style.CommonDialog);
        this.rooms = rooms;
    }

    /**
     * Runs only after the content view is set, since every view lookup here depends on the
     * inflated layout. The window is stretched to the full screen and the status bar is made
     * transparent.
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
        tvTitleBarTitle.setText(R.string.choice_room);

        // Shares the rooms list object with the dialog instead of copying it.
        RoomAdapter adapter = new RoomAdapter(R.layout.item_choice_room, rooms);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerAdapter<?, ?> baseAdapter, View view, int position) {
                notifySelect(adapter.getItem(position));
            }
        });

        RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
        // Three cells per row: for example, five rooms give a row of three and a row of two.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    /**
     * With a listener set, the dialog does not close itself here, so the listener owns dismissal.
     */
    public final void notifyBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            this.dismiss();
        }
    }

    /**
     * Same rule as notifyBack: a listener replaces the automatic dismiss.
     */
    public final void notifySelect(RoomBean item) {
        if (selectListener != null) {
            selectListener.onSelect(item);
        } else {
            this.dismiss();
        }
    }

    public RoomChoiceDialog setSelectListener(SelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    /**
     * Returns this so it can be chained with setSelectListener before show.
     */
    public RoomChoiceDialog setSelected(RoomBean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_choice_room);

        // Neither the back key nor an outside tap can close it, which leaves the title-bar back
        // label and item taps as the only exits.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        setupWindow();
    }

    public interface SelectListener {
        void onSelect(RoomBean room);
    }
    public interface BackListener {
        void onBack();
    }


    public class RoomAdapter extends BaseRecyclerAdapter<RoomBean, BaseViewHolder> {
        public RoomAdapter(int layoutResId, List<RoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, RoomBean item) {
            helper.setImageResource(R.id.iv_name, IconCatalog.getRoomIcon(item.getIcon()));
            helper.setText(R.id.tv_name, item.getName());

            // Each bind picks one of the two backgrounds, so recycled cells never carry over
            // another room's highlight.
            if (item.isSameAs(selected)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_room_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_room_item);
            }
        }
    }
}
