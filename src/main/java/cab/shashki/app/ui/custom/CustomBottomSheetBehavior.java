/*
 * Bottom sheet behavior whose own touch interception is gated by the touchEnabled flag. While the
 * flag is false, the sheet does not take over gestures, and touches reach the views inside it
 * instead.
 */
package cab.shashki.app.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import kotlin.jvm.internal.Intrinsics;

public final class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts false, and no shown code sets it, so the gate below stays closed.
     */
    private boolean touchEnabled;

    public CustomBottomSheetBehavior() {
    }

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(event, "event");
        // Returning false leaves the touch to the child views instead of letting the behavior
        // begin a drag.
        return !this.touchEnabled ? false : super.onInterceptTouchEvent(parent, child, event);
    }
}
