package cab.shashki.app.ui.imagebuilder;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds a board: a picked PNG or SVG image is copied into filesDir/board, where BoardPickerDialog
 * lists it.
 */
public final class BoardBuilderActivity extends AppCompatActivity {
    private final ActivityResultLauncher<String> picker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            picker.launch("image/*");
        }
    }

    private void onImagePicked(Uri uri) {
        if (uri != null) {
            String type = getContentResolver().getType(uri);
            File dir = new File(getFilesDir(), "board");
            dir.mkdirs();
            String name = "board_" + System.currentTimeMillis() + ("image/svg+xml".equals(type) ? ".svg" : ".png");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
