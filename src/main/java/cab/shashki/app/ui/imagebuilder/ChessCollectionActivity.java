package cab.shashki.app.ui.imagebuilder;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;
import cab.shashki.app.service.UpdateEventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Piece collection editor: one picked image per piece, saved under
 * filesDir/collections/variant/name_h1_, where CollectionDialog and PieceImageLoader find it ("_h1_": drawn one cell high).
 */
public class ChessCollectionActivity extends ThemedActivity {
    private final Map<String, Uri> images = new HashMap<>();
    private String pending;
    private final ActivityResultLauncher<String> picker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    protected String getVariant() {
        return "chess";
    }

    protected String[] getPieceFiles() {
        return new String[]{"wp.png", "wn.png", "wb.png", "wr.png", "wq.png", "wk.png", "bp.png", "bn.png", "bb.png", "br.png", "bq.png", "bk.png"};
    }

    public View findCachedViewById(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pending = savedInstanceState.getString("pending");
            Bundle saved = savedInstanceState.getBundle("images");
            if (saved != null) {
                for (String key : saved.keySet()) {
                    images.put(key, (Uri) saved.getParcelable(key));
                }
            }
        }
        setContentView(R.layout.collection_builder);
        initDefaultToolbar(R.string.add, true);
        LinearLayout pieces = (LinearLayout) findCachedViewById(R.id.pieces);
        for (String file : getPieceFiles()) {
            Button button = new Button(this);
            button.setText(file.substring(0, file.length() - 4));
            button.setOnClickListener(v -> {
                pending = file;
                picker.launch("image/*");
            });
            pieces.addView(button);
        }
        findCachedViewById(R.id.save).setOnClickListener(v -> save());
    }

    private void onImagePicked(Uri uri) {
        if (uri != null && pending != null) {
            images.put(pending, uri);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending", pending);
        Bundle saved = new Bundle();
        for (Map.Entry<String, Uri> image : images.entrySet()) {
            saved.putParcelable(image.getKey(), image.getValue());
        }
        outState.putBundle("images", saved);
    }

    private void save() {
        String name = ((EditText) findCachedViewById(R.id.name)).getText().toString().trim();
        if (name.isEmpty() || images.size() < getPieceFiles().length) {
            Toast.makeText(this, R.string.collection_incomplete, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(new File(new File(getFilesDir(), "collections"), getVariant()), name + "_h1_");
        dir.mkdirs();
        try {
            for (Map.Entry<String, Uri> image : images.entrySet()) {
                try (InputStream in = getContentResolver().openInputStream(image.getValue());
                     OutputStream out = new FileOutputStream(new File(dir, image.getKey()))) {
                    kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        String key = getIntent().getStringExtra("preference");
        if (key != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, dir.getName()).apply();
            UpdateEventBus.INSTANCE.emitUpdateSettings();
        }
        finish();
    }
}
