package cab.shashki.app.multiplayer;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cab.shashki.app.R;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WifiHelpDialog extends AlertDialog {
    private final TetherSettingsSpan tetherSettingsSpan;
    private final WifiSettingsSpan wifiSettingsSpan;

    public WifiHelpDialog(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.wifiSettingsSpan = new WifiSettingsSpan(context);
        this.tetherSettingsSpan = new TetherSettingsSpan(context);
    }

    @Override
    public void show() {
        SpannableString xxx = new SpannableString(getContext().getString(R.string.wifi_description));
        // Both lookups search for the same "Wi-Fi" text. The text must contain it, since a -1
        // index makes setSpan throw.
        int wifiIndex = StringsKt.indexOf(xxx, "Wi-Fi", 0, false);
        int hotspotIndex = StringsKt.lastIndexOf(xxx, "Wi-Fi", StringsKt.getLastIndex(xxx), false);
        // The added 5 is the length of "Wi-Fi", so each span covers exactly one occurrence of the
        // word. 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        xxx.setSpan(this.wifiSettingsSpan, wifiIndex, wifiIndex + 5, 33);
        xxx.setSpan(this.tetherSettingsSpan, hotspotIndex, hotspotIndex + 5, 33);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(xxx);
        builder.setPositiveButton(android.R.string.ok, null);
        TextView textView = (TextView) builder.show().findViewById(android.R.id.message);
        if (textView != null) {
            // ClickableSpan receives clicks only with LinkMovementMethod set. Without the message
            // view, the text still shows but its links do nothing.
            LinkMovementMethod movementMethod = LinkMovementMethod.getInstance();
            textView.setMovementMethod(movementMethod);
        }
    }
}
