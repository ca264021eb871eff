/*
 * Holds a stateless singleton that decides whether to use a dark theme, together with a
 * RecyclerView callback for swipe-left-to-delete. isDarkTheme lets the system night mode decide on
 * API 29 and above and otherwise falls back to the stored theme string. SwipeToDeleteCallback
 * attaches itself to the given list, asks allowSwipe per row whether a swipe may start, draws a
 * delete background behind a row moving left, and hands the swiped adapter position to onDelete.
 */
package cab.shashki.app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThemeUtils {
    public static final ThemeUtils instance = new ThemeUtils();

    private ThemeUtils() {
    }

    /**
     * On API 29 and above, a defined system night mode wins. In every other case the result is
     * true only when theme equals "0", so a null context or a null theme yields false unless night
     * mode was set.
     */
    public final boolean isDarkTheme(Context context, String theme) {
        if (Build.VERSION.SDK_INT >= 29) {
            Integer nightMode = null;
            if (context != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    Configuration configuration = resources.getConfiguration();
                    if (configuration != null) {
                        // Masking uiMode with Configuration.UI_MODE_NIGHT_MASK (48) leaves
                        // UI_MODE_NIGHT_YES (32), UI_MODE_NIGHT_NO (16) or the undefined value; an
                        // undefined value falls through to the theme string.
                        nightMode = configuration.uiMode & 48;
                    }
                }
            }

            if (nightMode != null && nightMode == 32) {
                return true;
            }

            if (nightMode != null && nightMode == 16) {
                return false;
            }
        }

        return Intrinsics.areEqual(theme, "0");
    }


    public static final class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
        private final Drawable deleteBackground;
        private final RecyclerView recyclerView;
        private final Function1<Integer, Boolean> allowSwipe;
        private final Function1<Integer, Unit> onDelete;

        /**
         * The constructor attaches a new ItemTouchHelper to recyclerView itself, so creating the
         * callback is enough to enable swiping.
         */
        public SwipeToDeleteCallback(RecyclerView recyclerView, Function1<? super Integer, Boolean> allowSwipe, Function1<? super Integer, Unit> onDelete) {
            // No drag directions and one swipe direction, 4, which ItemTouchHelper defines as
            // LEFT.
            super(0, 4);
            Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
            Intrinsics.checkNotNullParameter(allowSwipe, "allowSwipe");
            Intrinsics.checkNotNullParameter(onDelete, "onDelete");
            this.recyclerView = recyclerView;
            this.allowSwipe = (Function1) allowSwipe;
            this.onDelete = (Function1) onDelete;
            // Loaded through the application instance; the result may be null, so onChildDraw
            // checks it before each use.
            this.deleteBackground = ContextCompat.getDrawable(ShashkiApp.Companion.getInstance(), R.drawable.delete_bg);
            (new ItemTouchHelper(this)).attachToRecyclerView(recyclerView);
        }

        // Falls back to allowing every swipe when bit 2 of the mask is set
        public SwipeToDeleteCallback(RecyclerView view, Function1 allowSwipe, Function1 onDelete, int mask, DefaultConstructorMarker marker) {
            // Only bit 2 is tested, so a mask of 2 or 3 both select AlwaysAllow; the marker is
            // ignored.
            this(view, (mask & 2) != 0 ? AlwaysAllow.instance : allowSwipe, onDelete);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            // The position can be RecyclerView.NO_POSITION if the holder is no longer bound;
            // onDelete is responsible for removing the item from the adapter.
            this.onDelete.invoke(viewHolder.getAdapterPosition());
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            // Returning 0 disables both swipe and drag for that row, so the rows allowSwipe
            // rejects cannot be swiped at all.
            return ((Boolean) this.allowSwipe.invoke(viewHolder.getAdapterPosition())).booleanValue() ? super.getMovementFlags(recyclerView, viewHolder) : 0;
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
            // A row counts as swiped once it has moved an eighth of its width.
            return 0.125F;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView view, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            Intrinsics.checkNotNullParameter(c, "c");
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(holder, "holder");
            super.onChildDraw(c, view, holder, dX, dY, actionState, isCurrentlyActive);
            final View itemView = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
            final float x = dX;
            if (x < 0) {
                final Drawable background = this.deleteBackground;
                if (background != null) {
                    // The background extends from 20 px left of the moved edge to the row's right
                    // edge. With a right edge of 1000 and dX of -300, it covers 680 to 1000; a
                    // large dX is clamped to a left edge of 0.
                    background.setBounds(Math.max(itemView.getRight() + (int) x - 20, 0), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                }
                final Drawable drawable = this.deleteBackground;
                if (drawable != null) {
                    drawable.draw(c);
                }
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder h, RecyclerView.ViewHolder t) {
            Intrinsics.checkNotNullParameter(recyclerView, "v");
            Intrinsics.checkNotNullParameter(h, "h");
            Intrinsics.checkNotNullParameter(t, "t");
            // Drag is already disabled by the zero drag flags; returning false also refuses any
            // reorder.
            return false;
        }
    }
}
