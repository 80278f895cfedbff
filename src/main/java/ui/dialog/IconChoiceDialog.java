/*
 * Shows a list of icons as a three-column grid in a full-screen dialog and hands the tapped icon
 * to a listener. The caller supplies the list in the constructor and may mark one icon as current
 * with setSelectedIcon; the inner adapter reads that value each time it binds a cell to pick the
 * highlighted background. Taps and the back arrow each fall back to dismissing the dialog when no
 * listener is set.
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.List;

import util.WindowStyle;

/**
 * 图标选择弹窗
 */
public class IconChoiceDialog extends Dialog {
    public IconSelectListener iconSelectListener = null;
    /**
     * Has no setter; assign it directly to replace the default dismiss on back.
     */
    public BackListener backListener = null;

    /**
     * Compared with each item through matches at bind time; nothing here refreshes the grid, so
     * set it before the grid is first drawn for the highlight to show.
     */
    public int selectedIcon;
    public List<IconCatalog.IconItem> icons;

    public IconChoiceDialog(Context context, List<IconCatalog.IconItem> icons) {
        super(context, R.style.CommonDialog);
        this.icons = icons;
    }

    /**
     * Runs from onCreate after setContentView, since it looks up views from the inflated layout.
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
        titleView.setText(R.string.choice_icon);

        final IconAdapter adapter = new IconAdapter(R.layout.item_choice_icon, icons);

        // The adapter is final so the click lambda can read the tapped item from it by position.
        adapter.setOnItemClickListener((baseAdapter, view, position) -> selectIcon(adapter.getItem(position)));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_icon);
        setCanceledOnTouchOutside(false);
        // Back and outside touches are disabled, so leaving goes through goBack or selectIcon
        // unless the caller dismisses the dialog.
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

    public final void selectIcon(IconCatalog.IconItem icon) {
        if (iconSelectListener != null) {
            iconSelectListener.onIconSelected(icon);
        } else {
            dismiss();
        }
    }

    public interface BackListener {
        void onBack();
    }

    public interface IconSelectListener {
        void onIconSelected(IconCatalog.IconItem icon);
    }

    public IconChoiceDialog setIconSelectListener(IconSelectListener listener) {
        this.iconSelectListener = listener;
        return this;
    }

    public IconChoiceDialog setSelectedIcon(int icon) {
        this.selectedIcon = icon;
        return this;
    }

    /**
     * Non-static so convert can read selectedIcon from the enclosing dialog.
     */
    public class IconAdapter extends BaseQuickAdapter<IconCatalog.IconItem, BaseViewHolder> {

        public IconAdapter(int layoutResId, List<IconCatalog.IconItem> items) {
            super(layoutResId, items);
        }

        @Override
        public void convert(BaseViewHolder helper, IconCatalog.IconItem item) {
            helper.setImageResource(R.id.iv_name, item.getIconRes());
            if (item.matches(selectedIcon)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_icon_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_icon_item);
            }
        }
    }
}
