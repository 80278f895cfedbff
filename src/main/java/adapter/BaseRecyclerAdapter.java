/*
 * A BaseQuickAdapter whose item, child and child long click setters take only the app's own
 * listener interfaces and hand each straight to the library's setter, so screens register
 * listeners written against the app's types.
 */
package adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import listener.OnItemChildClickListener;
import listener.OnItemChildLongClickListener;
import listener.OnItemClickListener;

/**
 * The app's list adapter: a BaseQuickAdapter whose click listeners are handed the adapter as a
 * BaseRecyclerAdapter.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {

    public BaseRecyclerAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * Narrowing the parameter to the app's listener type limits what callers may pass; the library
     * stores and invokes it.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        super.setOnItemChildClickListener(listener);
    }

    public void setOnItemChildLongClickListener(OnItemChildLongClickListener listener) {
        super.setOnItemChildLongClickListener(listener);
    }
}
