/*
 * Lists files being scanned. Each row shows a file's name and its size and, while a scan runs, a
 * circular progress indicator with a percentage. Each item supplies its File and a progress value,
 * where a negative value means no scan is running for it. Files that no longer exist are drawn
 * faded with a dash for their size. A tap on a row passes its position to the click callback, and
 * getItem lets the caller map that position back to its item.
 */
package cab.shashki.app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ScanFileAdapter extends RecyclerView.Adapter<ScanFileAdapter.ScanViewHolder> {

    public static final class ScanViewHolder extends RecyclerView.ViewHolder {
        private final TextView sizeView;
        private final TextView nameView;
        private final CircularProgressIndicator progressView;

        public ScanViewHolder(View view) {
            super(view);
            // The background view is looked up but not kept
            view.findViewById(R.id.bg);
            sizeView = view.findViewById(R.id.size);
            nameView = view.findViewById(R.id.name);
            progressView = view.findViewById(R.id.progress);
        }

        public final CircularProgressIndicator getProgressView() {
            return progressView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getSizeView() {
            return sizeView;
        }
    }

    /**
     * getProgress returns a negative value when no progress should show. Otherwise the value is
     * set on the indicator and printed as a percentage.
     */
    public interface ScanItem {
        File getFile();

        int getProgress();
    }

    private final Function1<Integer, Unit> clickListener;
    private final List<ScanItem> items;

    public ScanFileAdapter(Function1<? super Integer, Unit> click) {
        // The cast narrows the wildcard type so that invoke can be called with the row position.
        clickListener = (Function1<Integer, Unit>) click;
        items = new ArrayList<>();
    }

    public final ScanItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public void onBindViewHolder(ScanViewHolder holder, int position) {
        final ScanItem item = items.get(position);
        final File file = item.getFile();
        final int progress = item.getProgress();
        final Context context = holder.itemView.getContext();
        // Alpha is set in both branches, so a recycled row does not keep the faded state of an
        // earlier item.
        if (file.exists()) {
            holder.getNameView().setAlpha(1);
            // Same size math: 5,000,000 bytes gives 4882 KB after integer division, then about
            // 4.77 MB.
            holder.getSizeView().setText(file.isFile() ? context.getString(R.string.mb_format, file.length() / 1024 / 1024.0f) : "");
        } else {
            holder.getSizeView().setText("-");
            holder.getNameView().setAlpha(.5f);
        }
        // A running scan shows its progress in place of the size
        if (progress < 0) {
            holder.getProgressView().setVisibility(View.GONE);
        } else {
            // This branch has to come after the size branch, because its percentage overwrites the
            // size text; a progress of 40 shows "40%".
            holder.getProgressView().setVisibility(View.VISIBLE);
            holder.getProgressView().setProgress(progress);
            holder.getSizeView().setText(progress + "%");
        }
        holder.getNameView().setText(file.getName());
        // The position is captured at bind time. setItems rebinds every row, so the captured
        // position matches the list after each change.
        holder.itemView.setOnClickListener(v -> clickListener.invoke(position));
        holder.getNameView().setTypeface(null, file.isDirectory() ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_file_item, parent, false);
        return new ScanViewHolder(v);
    }

    /**
     * The elements are copied into the adapter's own list, and every row is then rebound.
     */
    public final void setItems(List<? extends ScanItem> elements) {
        items.clear();
        items.addAll(elements);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
