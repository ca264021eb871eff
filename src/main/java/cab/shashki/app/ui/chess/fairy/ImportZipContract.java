/*
 * Activity result contract that opens a content picker for an openable zip document. It returns
 * the picked Uri, or null when the pick is cancelled or no intent comes back.
 */
package cab.shashki.app.ui.chess.fairy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

public final class ImportZipContract extends ActivityResultContract {
    ImportZipContract() {
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // The launcher supplies a boxed Integer, which is unboxed and passed to the int overload.
        return createIntent(context, ((Number) input).intValue());
    }

    public Intent createIntent(Context context, int input) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT").setType("application/zip").
                putExtra("android.intent.extra.sizeLimit", 2048 * 1024).addCategory("android.intent.category.OPENABLE");

        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        Uri data = null;
        if (resultCode == -1 && intent != null) {
            data = intent.getData();
        }

        return data;
    }
}
