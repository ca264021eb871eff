/*
 * Shows a list of files and folders in a RecyclerView, one row per File, with the size in
 * megabytes for regular files and a bold name for directories. The caller fills the rows through
 * setFiles. Each bind wires two callbacks: a tap on the row passes the File to the click callback,
 * and a tap on the menu icon passes the File together with the row view.
 */
package cab.shashki.app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    /**
     * Keeps the size, name and menu views of one row so that binding needs no further view
     * lookups.
     */
    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView sizeView;
        private final TextView nameView;
        private final ImageView menuView;

        public FileViewHolder(View view) {
            super(view);
            // The background view is looked up but not kept
            view.findViewById(R.id.bg);
            sizeView = view.findViewById(R.id.size);
            nameView = view.findViewById(R.id.name);
            menuView = view.findViewById(R.id.iv_menu);
        }

        public final ImageView getMenuView() {
            return menuView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getSizeView() {
            return sizeView;
        }
    }

    private final Function2<File, View, Unit> menuListener;
    private final Function1<File, Unit> clickListener;
    private final List<File> files;

    /**
     * The casts narrow the wildcard listener types so that invoke can be called directly with a
     * File and a View.
     */
    public FileAdapter(Function2<? super File, ? super View, Unit> menu, Function1<? super File, Unit> click) {
        menuListener = (Function2<File, View, Unit>) menu;
        clickListener = (Function1<File, Unit>) click;
        files = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final File file = files.get(position);
        final Context context = holder.itemView.getContext();
        // Integer division first drops the bytes below a whole kilobyte, and the float division
        // then gives fractional megabytes: 5,000,000 bytes becomes 4882 KB and then about 4.77 MB.
        // Directories get an empty size text.
        holder.getSizeView().setText(file.isFile() ? context.getString(R.string.mb_format, file.length() / 1024 / 1024.0f) : "");
        holder.getNameView().setText(file.getName());
        holder.itemView.setOnClickListener(v -> clickListener.invoke(file));
        holder.getMenuView().setOnClickListener(v -> menuListener.invoke(file, holder.itemView));
        // The typeface is set on every bind, so a recycled row does not keep bold from an earlier
        // directory.
        holder.getNameView().setTypeface(null, file.isDirectory() ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.uci_file_item, parent, false);
        return new FileViewHolder(v);
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not show until setFiles is called again. Every row is then rebound.
     */
    public final void setFiles(List<? extends File> elements) {
        this.files.clear();
        this.files.addAll(elements);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
