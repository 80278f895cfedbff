/*
 * Shows ChoiceItems in a list and reports taps as selections. Each tap runs through onItemClick,
 * which ignores disabled items and then either toggles a tick or ticks only the tapped item. Every
 * hand-over goes through select. Ticks are stored on the ChoiceItem objects themselves, so the
 * adapter redraws the whole list after each change.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

/**
 * Floating list picker. A tap on an enabled item hands [item] to the listener; in multi-select
 * mode taps tick and untick items and confirm hands over the ticked ones. An optional neutral
 * button (e.g. refresh) leaves the dialog open. The listener closes the dialog itself.
 */
public class ChoiceDialog extends Dialog {
    private final TextView titleView;
    private final Button neutralButton;
    private final Button positiveButton;
    private final ChoiceAdapter adapter = new ChoiceAdapter();
    private boolean multiSelect;
    private ChoiceSelectListener selectListener;
    private NeutralListener neutralListener;

    public ChoiceDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
        setContentView(R.layout.dialog_choice);
        titleView = findViewById(R.id.title);
        neutralButton = findViewById(R.id.btn_neutral);
        positiveButton = findViewById(R.id.positive);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The item is taken from this dialog's own adapter by position; the callback's adapter
        // argument is not used.
        adapter.setOnItemClickListener((baseAdapter, view, position) -> onItemClick(adapter.getItem(position)));
        // Cancel always just closes the dialog, and no listener is told.
        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        // Hands over every ticked item in list order, which may be none.
        positiveButton.setOnClickListener(v -> select(checkedItems()));
        neutralButton.setOnClickListener(v -> {
            if (neutralListener != null) {
                neutralListener.onNeutral();
            }
        });
    }

    public interface ChoiceSelectListener {
        void onSelect(List<ChoiceItem> items);
    }

    public interface NeutralListener {
        void onNeutral();
    }

    public ChoiceDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public ChoiceDialog setItems(List<ChoiceItem> items) {
        adapter.setList(items);
        return this;
    }

    /** Items are ticked and unticked, and the confirm button hands over the ticked ones. */
    public ChoiceDialog setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        positiveButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        return this;
    }

    public ChoiceDialog setOnChoiceSelected(ChoiceSelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    public ChoiceDialog setNeutralText(String text) {
        neutralButton.setText(text);
        // A null or empty label hides the neutral button.
        neutralButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ChoiceDialog setOnNeutralListener(NeutralListener listener) {
        this.neutralListener = listener;
        return this;
    }

    private void onItemClick(ChoiceItem item) {
        // Taps on disabled items are ignored in both modes, though those items still show in grey.
        if (!item.isEnabled()) {
            return;
        }
        if (multiSelect) {
            item.setChecked(!item.isChecked());
            adapter.notifyDataSetChanged();
            return;
        }
        for (ChoiceItem other : adapter.getData()) {
            // Items are compared by reference, so after a single-select tap only the tapped object
            // is ticked, even if another item has equal content.
            other.setChecked(other == item);
        }
        adapter.notifyDataSetChanged();
        List<ChoiceItem> selected = new ArrayList<>();
        selected.add(item);
        // The one-item list goes to the listener, which may leave the dialog open. For example, a
        // tap on the third of four items ticks it, unticks the rest and hands over [third].
        select(selected);
    }

    private List<ChoiceItem> checkedItems() {
        List<ChoiceItem> checked = new ArrayList<>();
        for (ChoiceItem item : adapter.getData()) {
            if (item.isChecked()) {
                checked.add(item);
            }
        }
        return checked;
    }

    private void select(List<ChoiceItem> items) {
        if (selectListener != null) {
            selectListener.onSelect(items);
        } else {
            // Without a listener, a selection simply closes the dialog.
            dismiss();
        }
    }

    private static class ChoiceAdapter extends BaseRecyclerAdapter<ChoiceItem, BaseViewHolder> {
        ChoiceAdapter() {
            super(R.layout.item_choice, new ArrayList<>());
        }

        @Override
        public void convert(BaseViewHolder helper, ChoiceItem item) {
            helper.setText(R.id.tv_name, item.getText());
            // Disabled items take the hint colour.
            helper.setTextColorRes(R.id.tv_name, item.isEnabled() ? R.color.dialog_text : R.color.dialog_text_hint);
            helper.setVisible(R.id.iv_check, item.isChecked());
        }
    }
}
