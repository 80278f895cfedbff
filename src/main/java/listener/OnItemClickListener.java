/*
 * Lets a row-tap handler take a BaseRecyclerAdapter. The library's callback casts its adapter and
 * forwards to the narrower method, so only that method needs implementing.
 */
package listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import adapter.BaseRecyclerAdapter;

/**
 * A row tap, handed the BaseRecyclerAdapter that holds the row.
 */
public interface OnItemClickListener extends com.chad.library.adapter.base.listener.OnItemClickListener {
    void onItemClick(BaseRecyclerAdapter<?, ?> adapter, View view, int position);

    @Override
    default void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        onItemClick((BaseRecyclerAdapter<?, ?>) adapter, view, position);
    }
}
