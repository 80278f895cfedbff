/*
 * Shows a music box's track names in a bottom sheet and reports which one is tapped. show() first
 * refills the list from the stored Music's getAvNames(). Each row's check icon is visible only
 * when its position equals currentId. Setters only store state and return the dialog for chaining,
 * so set the Music and current id before show(). dismiss() closes the window, then calls the
 * optional dismiss listener.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;

import adapter.BaseRecyclerAdapter;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Music;

/**
 * Bottom sheet with a music box's play list; the track playing is marked, and a tap on a track
 * is handed to the listener with its index as the track id.
 */
public class MusicPlayListDialog extends Dialog {
    /**
     * Created with the dialog and never replaced; as an inner class it reads this dialog's
     * currentId when binding rows.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    private Music music;
    /**
     * Zero-based row position of the playing track; -1 matches no row, so no check mark shows
     * until setCurrentId is called.
     */
    private int currentId = -1;
    private OnItemSelectedListener selectedListener;
    private OnDismissListener dismissListener;

    public MusicPlayListDialog(Context context) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.dialog_music_play_list);
        setCanceledOnTouchOutside(true);
        // Full width, content height, bottom gravity and the bottom_pop_anim window animation make
        // the dialog open as a sheet from the bottom edge.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.bottom_pop_anim);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The click position becomes the track id: tapping the third row calls
        // onItemSelected(music, 2, that row's name). The Music passed is whatever setMusic last
        // stored, which may be null.
        adapter.setOnItemClickListener((baseAdapter, view, position) -> {
            if (selectedListener != null) {
                selectedListener.onItemSelected(music, position, adapter.getItem(position));
            }
        });
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Music music, int id, String name);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public MusicPlayListDialog setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectedListener = listener;
        return this;
    }

    /**
     * Overloads Dialog's own setOnDismissListener, which takes a
     * DialogInterface.OnDismissListener; this listener is the one called from the overridden
     * dismiss().
     */
    public MusicPlayListDialog setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public MusicPlayListDialog setMusic(Music music) {
        this.music = music;
        return this;
    }

    /**
     * Only stored; call refresh() (show() does so) to move the check mark on a list already open.
     */
    public MusicPlayListDialog setCurrentId(int currentId) {
        this.currentId = currentId;
        return this;
    }

    public Music getMusic() {
        return music;
    }

    /**
     * A null Music or a null name list gives an empty list. setList replaces the adapter's data,
     * so every row is bound again against the current currentId.
     */
    public void refresh() {
        adapter.setList(music == null || music.getAvNames() == null ? new ArrayList<>() : music.getAvNames());
    }

    @Override
    public void show() {
        // Refreshing first means the list reflects the latest setMusic and setCurrentId when the
        // window appears.
        refresh();
        super.show();
    }

    @Override
    public void dismiss() {
        // The window closes before the listener runs, so the listener sees the dialog already
        // dismissed.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    private class TrackAdapter extends BaseRecyclerAdapter<String, BaseViewHolder> {
        TrackAdapter() {
            super(R.layout.item_music_play_list, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, String item) {
            helper.setText(R.id.tv_name, item);
            // For example, currentId 1 marks the second track and no other.
            helper.setVisible(R.id.iv_check, helper.getLayoutPosition() == currentId);
        }
    }
}
