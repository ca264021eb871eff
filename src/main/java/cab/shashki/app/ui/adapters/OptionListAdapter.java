/*
 * Shows engine options in a RecyclerView, each row with the option's name and value, and sets the
 * name in bold when the option reports isDefault. setOptions replaces the whole list and redraws
 * it, and getOption maps a position back to its option. A tap on a row passes that option to the
 * callback given to the constructor.
 */
package cab.shashki.app.ui.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ui.chess.ChessView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

/**
 * Используем для отображения списка опций двигла
 */
public final class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionHolder> {
    public static final class OptionHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView valueView;

        public OptionHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.name);
            this.valueView = view.findViewById(R.id.value);
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getValueView() {
            return valueView;
        }
    }

    @NonNull
    @Override
    public OptionHolder onCreateViewHolder(@NonNull ViewGroup v, int x) {
        // Rows are inflated without attaching to the parent, because RecyclerView attaches them
        // itself.
        return new OptionHolder(LayoutInflater.from(v.getContext()).inflate(R.layout.uci_option, v, false));
    }

    /**
     * Обновить список опций
     *
     * @param elements  опции, которые поместим
     */
    public final void setOptions(List<? extends ChessView.EngineOption> elements) {
        // Copies into the adapter's own list, so later changes to the caller's list show only
        // after another call.
        options.clear();
        options.addAll(elements);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull OptionHolder holder, final int position) {
        final ChessView.EngineOption opt = options.get(position);

        holder.getNameView().setText(opt.getName());
        holder.getValueView().setText(opt.getValue());
        // Both bold and normal are set explicitly on each bind, so a recycled row does not keep
        // bold from an earlier option.
        holder.getNameView().setTypeface(null, opt.isDefault() ? Typeface.BOLD : Typeface.NORMAL);
        // Set again on every bind because holders are reused for other options.
        holder.itemView.setOnClickListener(v -> clickListener(opt));
    }

    /**
     * Нажатие на опцию в списке
     *
     * @param opt опция, на которой сработало нажатие
     */
    private void clickListener(ChessView.EngineOption opt) {
        listener.invoke(opt);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    /**
     * Получение опции по позиции
     *
     * @param index позиция в списке
     */
    public final ChessView.EngineOption getOption(int index) {
        return options.get(index);
    }
    /**
     * Список опций движка
     */
    private final List<ChessView.EngineOption> options = new ArrayList<>();

    /**
     * Сработает, как нажмут одну из опций в списке
     */
    private final Function1<? super ChessView.EngineOption, Unit> listener;

    public OptionListAdapter(@NonNull Function1<? super ChessView.EngineOption, Unit> listener) {
        super();
        // The unchecked cast only narrows the wildcard type of the same callback object.
        this.listener = (Function1<ChessView.EngineOption, Unit>)listener;
    }
}
