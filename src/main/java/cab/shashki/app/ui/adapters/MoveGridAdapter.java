/*
 * Shows the moves as plain TextViews, one per ply, and puts a move number before each even index
 * so that the two plies of a move read as a pair. setItems replaces the list and redraws every
 * row. A tap passes the ply's position to the Kotlin listener.
 */
package cab.shashki.app.ui.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

/** The current game's moves in a grid, numbered per move pair; a tap reports the ply's index. */
public final class MoveGridAdapter extends RecyclerView.Adapter<MoveGridAdapter.Holder> {
    private final Context context;
    private final Function1<Integer, Unit> listener;
    private final List<String> items = new ArrayList<>();

    public MoveGridAdapter(Context context, Function1<Integer, Unit> listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<String> moves) {
        items.clear();
        items.addAll(moves);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TextView text = (TextView) holder.itemView;
        // An even position starts a pair: position 4 gives "3. " before its move, since 4 >> 1 is
        // 2; an odd position shows the move alone.
        text.setText((position & 1) == 0 ? ((position >> 1) + 1) + ". " + items.get(position) : items.get(position));
        // The position is captured at bind time; setItems rebinds every row, so it stays in step
        // after a full replace.
        text.setOnClickListener(v -> listener.invoke(position));
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
