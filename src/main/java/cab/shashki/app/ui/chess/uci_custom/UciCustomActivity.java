/*
 * Lists the imported engine files and keeps the selected entry and the path label in step with the
 * presenter's value; the presenter is attached in onResume and detached in onPause. A tap calls
 * selectEngine, a swipe in either direction calls onEngineFileSelected with that row's file, and
 * the import button opens the document picker, whose chosen URI goes to importFromUri.
 */
package cab.shashki.app.ui.chess.uci_custom;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.R;
import cab.shashki.app.ui.adapters.FileListAdapter;

import com.google.android.material.snackbar.Snackbar;

import kotlin.Unit;

import java.io.File;
import java.util.List;

/** Lists the imported UCI engines: a tap selects one, a swipe deletes it, the button imports a program. */
public final class UciCustomActivity extends BaseActivity<UciCustomPresenter> implements UciCustomView {
    /**
     * A tap passes the row's File to selectEngine.
     */
    private final FileListAdapter adapter = new FileListAdapter(file -> {
        getPresenter().selectEngine(file);
        return Unit.INSTANCE;
    });

    @Override
    protected UciCustomPresenter createPresenter() {
        return new UciCustomPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uci_custom_activity);
        initDefaultToolbar(R.string.uci_engines, true);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Drag flags of 0 turn dragging off; left and right swipes are handled the same.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView r, RecyclerView.ViewHolder h, RecyclerView.ViewHolder t) {
                // Rows never change places.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // The file is looked up at the holder's current adapter position.
                getPresenter().onEngineFileSelected(adapter.getFile(holder.getAdapterPosition()));
            }
        }).attachToRecyclerView(list);
        // Request code 1; onActivityResult does not check it, so any OK result that carries a URI
        // is imported.
        findViewById(R.id.importButton).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().attachView(this);
    }

    @Override
    protected void onPause() {
        getPresenter().detachView(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a URI does nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            getPresenter().importFromUri(data.getData());
        }
    }

    @Override
    public void showEngines(List<? extends File> engines, String value) {
        // The adapter gets the selected value with the files; showEnginePath then sets the label
        // and the selection from the same value.
        adapter.setFiles(engines, value);
        showEnginePath(value);
    }

    @Override
    public void showEnginePath(String value) {
        ((TextView) findViewById(R.id.path)).setText(value);
        adapter.setSelectedPath(value);
    }

    @Override
    public void showProgress(boolean show) {
        // GONE rather than INVISIBLE, so the hidden bar takes no room.
        findViewById(R.id.progress).setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public void showMessage(int messageId) {
        // The message is a string resource id, shown in a short Snackbar over the list.
        Snackbar.make(findViewById(R.id.list), messageId, Snackbar.LENGTH_SHORT).show();
    }
}
