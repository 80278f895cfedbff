/*
 * Renders a RecyclerView's full content to one bitmap. It binds a fresh holder for every adapter
 * position, measures and lays out each row at the list's width and sums their heights. It then
 * draws the rows from top to bottom.
 */
package helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewCapture {
    private ViewCapture() {
    }

    /**
     * Draws every row of the list, not only the visible ones, one under another on a bitmap filled
     * with the background colour.
     */
    @SuppressWarnings("unchecked")
    public static Bitmap captureView(RecyclerView view, int backgroundColor) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        // Both sizes are at least 1 pixel because Bitmap.createBitmap rejects a zero size. A list
        // with no adapter gives a 1-pixel-high bitmap filled only with the background colour.
        int width = Math.max(1, view.getWidth());
        int count = adapter == null ? 0 : adapter.getItemCount();
        View[] rows = new View[count];
        int height = 0;
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            // An exact width with an unspecified height lets each row take its natural height.
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            rows[i] = row;
            height += row.getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        for (View row : rows) {
            row.draw(canvas);
            canvas.translate(0, row.getHeight());
        }
        return bitmap;
    }
}
