/*
 * Activity result contract that asks the system document picker to create a new zip document,
 * using the given file's name as the suggested title. It returns the chosen document's Uri.
 */
package cab.shashki.app.ui.chess.fairy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

import java.io.File;

public final class ExportZipContract extends ActivityResultContract<File, Uri> {
    ExportZipContract() {
    }

    @Override
    public Intent createIntent(Context context, File input) {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").setType("application/zip").
                putExtra("android.intent.extra.TITLE", input.getName()).addCategory("android.intent.category.OPENABLE");

        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        Uri data = null;
        // -1 is Activity.RESULT_OK. A cancelled pick or a missing intent returns null, and the
        // activity's export callback ignores null.
        if (resultCode == -1 && intent != null) {
            data = intent.getData();
        }
        return data;
    }
}
