/*
 * A clickable text span that opens the system Wi-Fi settings screen and ignores any failure to
 * start it.
 */
package cab.shashki.app.multiplayer;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class WifiSettingsSpan extends ClickableSpan {
    final Context context;

    WifiSettingsSpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "textView");
        try {
            this.context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (Exception ignored) {
        }
    }
}
