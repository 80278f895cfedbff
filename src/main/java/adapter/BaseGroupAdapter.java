package adapter;

import android.view.ViewGroup;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import entity.ListItem;

/**
 * Two kinds of rows in one list: rows whose item isHeader() use the constructor's layout, are
 * bound by convertChild and take a grid's full width; the other rows use the layout of
 * setHeaderLayoutId and are bound by convert.
 */
public abstract class BaseGroupAdapter<T extends ListItem, VH extends BaseViewHolder> extends BaseRecyclerAdapter<T, VH> {
    /**
     * The two view types; TYPE_HEADER rows are the ones whose item isHeader().
     */
    private static final int TYPE_ROW = 0, TYPE_HEADER = 1;
    private final int layoutResId;
    private int headerLayoutId;

    public BaseGroupAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
        this.layoutResId = layoutResId;
        // Until setHeaderLayoutId is called, both kinds of row inflate the constructor's layout.
        this.headerLayoutId = layoutResId;
    }

    public void setHeaderLayoutId(int headerLayoutId) {
        this.headerLayoutId = headerLayoutId;
    }

    public abstract void convertChild(VH helper, T item);

    @Override
    protected int getDefItemViewType(int position) {
        // The position here counts data items only.
        return getItem(position).isHeader() ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    protected boolean isFixedViewType(int type) {
        // Fixed view types span the full width of a grid layout.
        return type == TYPE_HEADER || super.isFixedViewType(type);
    }

    @Override
    protected VH onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // Header-type rows get the constructor's layout and the other rows get headerLayoutId, as
        // the class comment describes.
        return createBaseViewHolder(parent, viewType == TYPE_HEADER ? layoutResId : headerLayoutId);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (holder.getItemViewType() == TYPE_HEADER) {
            // The adapter position also counts the adapter's header views, so subtract them to get
            // the data index.
            convertChild(holder, getItem(position - getHeaderLayoutCount()));
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
}
