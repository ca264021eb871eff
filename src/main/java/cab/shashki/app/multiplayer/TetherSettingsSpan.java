/*
 * A clickable text span that opens the system hotspot (tethering) settings page when tapped.
 */
package cab.shashki.app.multiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class TetherSettingsSpan extends ClickableSpan {
    final Context context;

    TetherSettingsSpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "textView");
        try {
            // The Settings activity class differs below API 26 and from it on; any failure to
            // start it, such as no matching activity, is ignored, so the tap does nothing.
            this.context.startActivity(new Intent("android.intent.action.VIEW").setClassName(
                    "com.android.settings",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            ? "com.android.settings.TetherSettings"
                            : "com.android.settings.Settings$TetherWifiSettingsActivity"));
        } catch (Exception ignored) {
        }
    }
}
