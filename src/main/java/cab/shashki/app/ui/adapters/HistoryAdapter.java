/*
 * Shows a game's move history in a RecyclerView, where each row holds a move text and optional
 * analysis data that selects a quality icon. Rows are paired into numbered moves, and the number
 * shows only on even positions. Two indexes change how rows are drawn: the highlighted row is set
 * in bold italic, and the waiting row shows a wait icon in place of its analysis. A tap on a row
 * passes its position to the listener.
 */
package cab.shashki.app.ui.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.game.AnalysisData;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Keeps the views of one history row so that binding needs no further lookups.
     */
    public static final class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView moveText;
        private final TextView numberText;
        private final ImageView iconView;
        private final View separatorView;

        public HistoryViewHolder(View view) {
            super(view);
            rootView = view;
            moveText = view.findViewById(R.id.move);
            iconView = view.findViewById(R.id.icon);
            separatorView = view.findViewById(R.id.item_separator);
            numberText = view.findViewById(R.id.number);
        }

        public final ImageView getIconView() {
            return iconView;
        }

        public final TextView getNumberView() {
            return numberText;
        }

        public final View getSeparatorView() {
            return separatorView;
        }

        public final TextView getMoveText() {
            return moveText;
        }
    }

    /**
     * Loaded once in the constructor and applied to the number view of each new holder.
     */
    private final Typeface thinDigitsTypeface;
    private final List<Pair<String, AnalysisData>> moves;
    private final Function1<Integer, Unit> listener;
    /**
     * Both indexes use -1 to mean that no row is waiting or highlighted.
     */
    private int waitingIndex = -1;
    private int highlightedIndex = -1;

    public HistoryAdapter(Function1<? super Integer, Unit> listener) {
        this.listener = (Function1<Integer, Unit>) listener;
        thinDigitsTypeface = ResourcesCompat.getFont(ShashkiApp.Companion.getInstance(), R.font.thin_digits);
        moves = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        final Pair<String, AnalysisData> item = moves.get(position);
        holder.getMoveText().setText(item.getFirst());
        holder.getMoveText().setTypeface(null, (position == highlightedIndex) ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
        final AnalysisData analysisData = item.getSecond();
        // With no analysis data the score is null and bestDiff falls to Integer.MIN_VALUE, so the
        // row gets no icon unless it is the waiting row.
        final Integer diff = analysisData == null ? null : analysisData.getTotal();
        final int bestDiff = analysisData == null ? Integer.MIN_VALUE : analysisData.getTotalBest();
        // A score below the best one is taken relative to it
        Integer result;
        if (diff == null) {
            result = null;
        } else if (diff < bestDiff) {
            result = diff - bestDiff;
        } else {
            result = diff;
        }
        // Neutral is kept when the result lies between -10 and 10 inclusive. For example, a total
        // of 20 with a best of 150 gives -130, which is below -90 while the best is above -10, so
        // the row shows the error icon. A total of -120 with a best of -50 gives -70 and the bad
        // icon. A total of 100 with a best of 50 stays at 100 and shows the strong good icon.
        int icon = R.drawable.analise_neutral;
        // The waiting check comes first, so a row awaiting analysis shows the wait icon whatever
        // its score.
        if (waitingIndex == position) {
            icon = R.drawable.analise_wait;
        } else if (result == null) {
            icon = -1;
        } else if (result > 90) {
            icon = R.drawable.analise_strong_good;
        } else if (result > 10) {
            icon = R.drawable.analise_good;
        } else if (result != Integer.MIN_VALUE) {
            if (result < -90 && bestDiff > -10) {
                icon = R.drawable.analise_error;
            } else if (result < -90) {
                icon = R.drawable.analise_strong_bed;
            } else if (result < -10) {
                icon = R.drawable.analise_bed;
            }
        }
        final ImageView iconItem = holder.getIconView();
        if (icon == -1) {
            iconItem.setVisibility(View.GONE);
        } else {
            iconItem.setImageResource(icon);
            holder.getIconView().setVisibility(View.VISIBLE);
        }
        // The separator copies the icon's visibility, so it is hidden exactly when the icon is.
        holder.getSeparatorView().setVisibility(holder.getIconView().getVisibility());

        if ((position & 1) == 0) {
            // Two positions share one move number: position 4 gives (4 >> 1) + 1 = 3, shown as "
            // 3.", and position 5 shows no number.
            holder.getNumberView().setText(String.format("%2d.", (position >> 1) + 1));
            holder.getNumberView().setVisibility(View.VISIBLE);
        } else {
            holder.getNumberView().setVisibility(View.GONE);
        }

        // The position is captured at bind time. setMoves rebinds every row, so the captured
        // position matches the list after each change.
        holder.itemView.setOnClickListener(v -> listener.invoke(position));
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_move_item, parent, false);
        final HistoryViewHolder holder = new HistoryViewHolder(v);
        // The number typeface is the same for every row, so it is set once here rather than on
        // each bind.
        holder.getNumberView().setTypeface(thinDigitsTypeface);
        return holder;
    }

    /**
     * Changing the waiting row rebinds every row.
     */
    public final void setWaitingIndex(int waitingIndex) {
        this.waitingIndex = waitingIndex;
        notifyDataSetChanged();
    }

    public final void setMoves(List<Pair<String, AnalysisData>> elements) {
        moves.clear();
        moves.addAll(elements);
        notifyDataSetChanged();
    }

    /**
     * Only the old and new highlighted rows are rebound. The old one is skipped when it is
     * negative, as it is before the first call.
     */
    public final void setHighlightedIndex(int hIndex) {
        int oldIndex = highlightedIndex;
        highlightedIndex = hIndex;
        if (oldIndex >= 0) {
            notifyItemChanged(oldIndex);
        }
        notifyItemChanged(highlightedIndex);
    }

    @Override
    public int getItemCount() {
        return moves.size();
    }
}
