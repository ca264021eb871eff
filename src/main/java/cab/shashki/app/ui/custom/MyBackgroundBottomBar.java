/*
 * Bottom app bar that reads the android:background resource from its XML attributes and applies it
 * itself after the base constructor has run.
 */
package cab.shashki.app.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomappbar.BottomAppBar;

import kotlin.jvm.internal.Intrinsics;

public final class MyBackgroundBottomBar extends BottomAppBar {
    /**
     * The standard Android attribute namespace, so the lookup matches android:background.
     */
    private final String backgroundNamespace;

    public MyBackgroundBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        this.backgroundNamespace = "http://schemas.android.com/apk/res/android";
        this.applyBackgroundAttribute(attrs);
    }

    private final void applyBackgroundAttribute(AttributeSet attrs) {
        if (attrs != null) {
            // Yields the default 0 when the attribute is absent or is not a resource reference,
            // and then the background is left unchanged.
            int bgResId = attrs.getAttributeResourceValue(this.backgroundNamespace, "background", 0);
            if (bgResId != 0)
                this.setBackgroundResource(bgResId);
        }
    }
}
