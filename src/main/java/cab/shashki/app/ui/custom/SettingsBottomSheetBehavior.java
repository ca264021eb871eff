/*
 * Lets a bottom sheet be dragged from anywhere in portrait, but in landscape passes only touches
 * within an edge strip at the parent's right side to the standard sheet behavior.
 */
package cab.shashki.app.ui.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SettingsBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Strip width in dp; the two-argument constructor converts it to pixels, so with the
     * no-argument constructor it stays 48 raw pixels.
     */
    private float edgeWidthPx = 48f;
    private boolean isPortrait;

    public SettingsBottomSheetBehavior() {
    }

    public SettingsBottomSheetBehavior(final Context context,
                                       final AttributeSet attrs) {
        super(context, attrs);
        // Example: at density 2.0 the strip becomes 96 px.
        edgeWidthPx = edgeWidthPx * context.getResources().getDisplayMetrics().density;

        // Read only here, so the no-argument constructor leaves it false and the right-edge rule
        // applies.
        isPortrait = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean onTouchEvent(final CoordinatorLayout parent,
                                      final V child,
                                      final MotionEvent event){
        // in landscape only touches at the right edge reach the sheet
        final boolean isXRightEdge = event.getX() > (parent.getWidth() - edgeWidthPx);

        return !isPortrait && !isXRightEdge ? false : super.onTouchEvent(parent, child, event);
    }
}
