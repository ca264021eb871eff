/*
 * Makes history rows swipeable in both directions with no dragging. It forwards each swipe to the
 * adapter by row position and paints a background in the strip the moving row uncovers. A left
 * swipe calls repeatGameAt and a right swipe calls notifyGameSelected. Both drawables are loaded
 * once from the application instance, and only the one for the swipe's side is drawn.
 */
package cab.shashki.app.ui.history;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.ui.adapters.HistoryAdapter2;

public final class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final HistoryAdapter2 adapter;
    private final Drawable deleteBackground;
    private final Drawable showBackground;

    public SwipeCallback(HistoryAdapter2 adapter) {
        // No drag; swipe to the left (4) or to the right (8)
        super(0, 12);
        this.adapter = adapter;
        ShashkiApp.Companion app = ShashkiApp.Companion;
        deleteBackground = ContextCompat.getDrawable(app.getInstance(), R.drawable.delete_bg);
        showBackground = ContextCompat.getDrawable(app.getInstance(), R.drawable.show_bg);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // 4 is a swipe to the left
        if (direction == 4) {
            adapter.repeatGameAt(viewHolder.getAdapterPosition());
        } else {
            // With swipe flags 12 the only other direction is 8, a swipe to the right, which
            // selects the game.
            adapter.notifyGameSelected(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A row counts as swiped once it has moved an eighth of its width, well short of
        // ItemTouchHelper's default of half.
        return 0.125F;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView view, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // super moves the row by dX first; the background is then sized to the uncovered strip.
        super.onChildDraw(c, view, holder, dX, dY, actionState, isCurrentlyActive);
        View item = holder.itemView;
        Drawable background;
        if (dX < 0.0F) {
            if (deleteBackground != null) {
                // Spans from 20 px left of the row's moved right edge to its right edge, clamped
                // at 0; e.g. right 1000 and dX -300 give a left edge of 680.
                deleteBackground.setBounds(Math.max(item.getRight() + (int) dX - 20, 0), item.getTop(), item.getRight(), item.getBottom());
            }
            background = deleteBackground;
            if (background == null) {
                return;
            }
        } else {
            // dX of exactly 0, a row at rest, draws nothing.
            if (!(dX > 0.0F)) {
                return;
            }
            if (showBackground != null) {
                // Mirrors the left case, reaching 20 px past the moved left edge; left 0 and dX
                // 300 give a right edge of 320.
                showBackground.setBounds(item.getLeft(), item.getTop(), Math.max(item.getLeft() + (int) dX + 20, 0), item.getBottom());
            }
            background = showBackground;
            if (background == null) {
                return;
            }
        }
        background.draw(c);
    }

    @Override
    public boolean onMove(RecyclerView v, RecyclerView.ViewHolder h, RecyclerView.ViewHolder t) {
        // Drag flags are 0, so no move is ever accepted.
        return false;
    }
}
