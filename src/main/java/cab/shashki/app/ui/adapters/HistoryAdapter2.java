/*
 * Lists saved games in a RecyclerView whose rows are built in code, each a board preview beside a
 * three-line text of type name, start date and move count. setItems replaces the whole list.
 * repeatGameAt takes a row out and hands its session to onOpenGame, while notifyGameSelected keeps
 * the row and hands its session to onContinueGame. A tap or a long press on a row reaches the
 * listener with the GameState bound to that row.
 */
package cab.shashki.app.ui.adapters;

import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.custom.BoardPreview;

import java.util.ArrayList;
import java.util.List;

/** The saved games: a preview of the last position, the type, date and number of moves of each. */
public final class HistoryAdapter2 extends RecyclerView.Adapter<HistoryAdapter2.Holder> {
    /** The engine name older games carry, and the one shown for it. */
    public static final String stockfish9Label = "Stockfish 9";
    public static final String stockfish15Label = "Stockfish 15";

    public interface HistoryListener {
        void onItemClick(GameState game);

        void onShare(GameState game);

        void onMessage(SessionInfo game);

        void onContinueGame(SessionInfo game);

        void onOpenGame(SessionInfo game);
    }

    private final HistoryListener listener;
    /**
     * The adapter's own list: setItems copies the given games into it, so later changes to the
     * caller's list are not shown until setItems is called again.
     */
    private final List<GameState> items = new ArrayList<>();

    public HistoryAdapter2(HistoryListener listener) {
        this.listener = listener;
    }

    public void setItems(List<GameState> games) {
        items.clear();
        items.addAll(games);
        notifyDataSetChanged();
    }

    public GameState getItem(int position) {
        return items.get(position);
    }

    /** A swipe to the left: the game is deleted (the listener may still undo it). */
    public void repeatGameAt(int position) {
        // The game is taken out of items before the removal is announced, so every row after it
        // moves up by one, and the listener gets the removed entry's session.
        listener.onOpenGame(items.remove(position).getGame());
        notifyItemRemoved(position);
    }

    /** A swipe to the right: the game's moves are shown. */
    public void notifyGameSelected(int position) {
        // The row is rebound and stays in the list; only its session is passed on.
        notifyItemChanged(position);
        listener.onContinueGame(items.get(position).getGame());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        // 96 dp in pixels, so on a screen of density 2.0 the preview is 192 by 192 px.
        int size = (int) (96 * parent.getResources().getDisplayMetrics().density);
        row.addView(new BoardPreview(parent.getContext(), true), size, size);
        row.addView(new TextView(parent.getContext()));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        GameState game = items.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        ((BoardPreview) row.getChildAt(0)).showPosition(game.getGame().getCount(), game.getPosition());
        // A resource id of 0 gives an empty first line instead of a string lookup.
        int type = EngineRegistry.INSTANCE.getTypeNameRes(game.getGame().getCount());
        String name = type == 0 ? "" : row.getContext().getString(type);
        ((TextView) row.getChildAt(1)).setText(name + "\n" + DateFormat.getDateFormat(row.getContext()).format(game.getGame().getStartDate())
                + "\n" + game.getMoves().size());
        // Both lambdas capture this position's GameState, so each rebind replaces them with the
        // new row's game.
        row.setOnClickListener(v -> listener.onItemClick(game));
        row.setOnLongClickListener(v -> {
            listener.onShare(game);
            return true;
        });
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        Holder(LinearLayout view) {
            super(view);
        }
    }
}
