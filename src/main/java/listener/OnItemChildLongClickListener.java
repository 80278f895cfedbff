package listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import adapter.BaseRecyclerAdapter;

/**
 * A long press on one of a row's child views; it always consumes the press.
 */
public interface OnItemChildLongClickListener extends com.chad.library.adapter.base.listener.OnItemChildLongClickListener {
    void onItemChildLongClick(BaseRecyclerAdapter<?, ?> adapter, View view, int position);

    @Override
    default boolean onItemChildLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The cast needs a BaseRecyclerAdapter, as in the click listeners.
        onItemChildLongClick((BaseRecyclerAdapter<?, ?>) adapter, view, position);
        // The press is reported as handled whatever the listener did.
        return true;
    }
}
