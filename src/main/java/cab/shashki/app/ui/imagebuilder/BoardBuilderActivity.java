package cab.shashki.app.ui.imagebuilder;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import cab.shashki.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds a board: the picked PNG or SVG image is copied into filesDir/board, where
 * BoardPickerDialog lists it and ShashkiBoardView draws it.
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
            boolean svg = "image/svg+xml".equals(getContentResolver().getType(uri)) || uri.toString().endsWith(".svg");
            File dir = new File(getFilesDir(), "board");
            dir.mkdirs();
            File file = new File(dir, "board_" + System.currentTimeMillis() + (svg ? ".svg" : ".png"));
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
            } catch (Exception e) {
                file.delete();
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
