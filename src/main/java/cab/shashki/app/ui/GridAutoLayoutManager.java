/*
 * Sizes a RecyclerView grid by column width instead of a fixed span count. The constructor
 * converts a minimum width in dp to pixels, and onLayoutChildren divides the space across the
 * scroll direction by that width to pick the span count before the normal grid layout runs. The
 * count is recomputed only after setColumnWidth marks the layout dirty or the view's width or
 * height changes.
 */
package cab.shashki.app.ui;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.ranges.RangesKt;

// Chooses the span count from a minimum column width instead of a fixed number of spans
public final class GridAutoLayoutManager extends GridLayoutManager {

    public GridAutoLayoutManager(Context context, float minColWidthDp) {
        super(context, 1);
        this.context = context;

        // The dp value is converted to pixels and truncated, so 0.3 px becomes 0, which the next
        // line raises to 1.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minColWidthDp, context.getResources().getDisplayMetrics());
        setColumnWidth(resolveColumnWidth(context, RangesKt.coerceAtLeast(width, 1)));
    }

    private final Context context;

    private int columnWidth;

    private int lastWidth;

    private int lastHeight;

    private boolean layoutDirty = true;

    private final int resolveColumnWidth(Context context, int columnWidth) {
        if (columnWidth <= 0) {
            float defaultColumnWidthDp = 48f;
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultColumnWidthDp, context.getResources().getDisplayMetrics());
        }

        return columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();

        if (columnWidth > 0 && width > 0 && height > 0) {
            if (layoutDirty || lastWidth != width || lastHeight != height) {
                int totalSpace;
                if (getOrientation() == RecyclerView.VERTICAL) {
                    totalSpace = width - getPaddingRight() - getPaddingLeft();
                } else {
                    totalSpace = height - getPaddingTop() - getPaddingBottom();
                }

                // Example: a 1000 px wide vertical list with 20 px padding on each side and 120 px
                // columns has 960 px of space, and 960 / 120 gives 8 spans. Space narrower than
                // one column still gets 1 span.
                int spanCount = RangesKt.coerceAtLeast(totalSpace / columnWidth, 1);
                setSpanCount(spanCount);
                layoutDirty = false;
            }
        }
        // The size is recorded on every pass, even when the span check is skipped, so the next
        // pass compares against the current size.
        lastWidth = width;
        lastHeight = height;
        super.onLayoutChildren(recycler, state);
    }

    public final void setColumnWidth(int width) {
        // Non-positive widths are ignored, and setting the same width again does not force a
        // recount.
        if (width > 0 && width != columnWidth) {
            columnWidth = width;
            layoutDirty = true;
        }
    }
}
