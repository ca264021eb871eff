/*
 * Shows a list of files in a RecyclerView, one row per file with its name and size in megabytes,
 * and highlights the row whose absolute path equals the stored selected path. setFiles replaces
 * both the rows and the selected path, while setSelectedPath changes only the highlight; each
 * redraws every row. A tap on a row passes that file to the callback given to the constructor, and
 * getFile maps a position back to its file.
 */
package cab.shashki.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Для прорисовки списка файлов
 */
public final class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileHolder> {
    /**
     * Caches the background, name and size views of one row so binding does not search the layout
     * again.
     */
    public static final class FileHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final View background;
        private final TextView sizeView;

        public FileHolder(View view) {
            super(view);
            this.background = view.findViewById(R.id.bg);
            this.nameView = view.findViewById(R.id.name);
            this.sizeView = view.findViewById(R.id.size);
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final View getBackground() {
            return background;
        }

        public final TextView getSizeView() {
            return sizeView;
        }
    }

    @NonNull
    @Override
    public FileHolder onCreateViewHolder(@NonNull ViewGroup v, int x) {
        // Rows are inflated without attaching to the parent, because RecyclerView attaches them
        // itself.
        return new FileHolder(LayoutInflater.from(v.getContext()).inflate(R.layout.uci_engine_item, v, false));
    }

    /**
     * Обновить список
     *
     * @param elements  новые файлы
     * @param selected  путь к выделенному файлу
     */
    public final void setFiles(List<? extends File> elements, String selected) {
        // Copies the given files into the adapter's own list, so later changes to the caller's
        // list are not shown until this is called again.
        this.files.clear();
        this.files.addAll(elements);
        this.selectedPath = selected;
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(@NonNull FileHolder holder, final int position) {
        final File file = files.get(position);

        Context context = holder.itemView.getContext();
        holder.getNameView().setText(file.getName());
        // Whole kibibytes come first by integer division, then a float division gives megabytes:
        // 3,670,016 bytes gives 3584, then 3.5.
        holder.getSizeView().setText(context.getString(R.string.mb_format, file.length() / 1024 / 1024.0F));
        // The listener is set on every bind because holders are reused for other files.
        holder.itemView.setOnClickListener(v -> clickListener(file));
        // Rows that don't match get color 0, which is fully transparent, so a recycled holder
        // loses an earlier highlight; areEqual also accepts a null selected path, which then
        // matches no file.
        holder.getBackground().setBackgroundColor(Intrinsics.areEqual(file.getAbsolutePath(), selectedPath) ? ContextCompat.getColor(context, R.color.tab_bg) : 0);
    }

    /**
     * Нажатие на файл в списке
     *
     * @param file файл, на котором сработало нажатие
     */
    private void clickListener(File file) {
        clickListener.invoke(file);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Задать путь к выделенному файлу
     */
    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
        notifyDataSetChanged();
    }

    /**
     * Получение файла движка по позиции
     *
     * @param index позиция в списке
     */
    public final File getFile(int index) {
        return files.get(index);
    }
    /**
     * Список всех возможных файлов
     */
    private final List<File> files = new ArrayList<>();

    /**
     * Путь к выделенному файлу
     */
    private String selectedPath;

    /**
     * Сработает, как нажмут одно из значений в списке
     */
    private final Function1<? super File, Unit> clickListener;

    public FileListAdapter(@NonNull Function1<? super File, Unit> clickListener) {
        super();
        // The unchecked cast only narrows the wildcard type; the same callback object is stored.
        this.clickListener = (Function1<File, Unit>)clickListener;
    }
}
