package listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import adapter.BaseRecyclerAdapter;

/**
 * A tap on one of a row's child views, handed the BaseRecyclerAdapter that holds the row.
 */
public interface OnItemChildClickListener extends com.chad.library.adapter.base.listener.OnItemChildClickListener {
    void onItemChildClick(BaseRecyclerAdapter<?, ?> adapter, View view, int position);

    @Override
    default void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The cast holds only for a BaseRecyclerAdapter; registering this on any other
        // BaseQuickAdapter throws ClassCastException.
        onItemChildClick((BaseRecyclerAdapter<?, ?>) adapter, view, position);
    }
}
