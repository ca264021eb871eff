/*
 * Shows the engine options from ChessSettingsPresenter in a list and sends taps, Reset and the
 * option editor's buttons back to it. The presenter is attached in onResume and detached in
 * onPause, so the options are read again each time the screen comes back, for example from the
 * custom UCI engine list.
 */
package cab.shashki.app.ui.chess;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.BaseActivity;
import cab.shashki.app.R;
import cab.shashki.app.ui.adapters.OptionListAdapter;
import cab.shashki.app.ui.chess.uci_custom.UciCustomActivity;

import kotlin.Unit;

import java.util.Collections;
import java.util.List;

/**
 * Settings screen of the chess and xiangqi engines (opened by the gear of TypeSelectionSheet): the engine's options, a
 * tap edits one, Reset gives all back to the engine; the custom UCI engines are chosen from here.
 */
public final class ChessSettingsActivity extends BaseActivity<ChessSettingsPresenter> implements ChessView {
    /**
     * The adapter exists as soon as the activity does; its callback reaches the presenter through
     * getPresenter only when an option is tapped.
     */
    private final OptionListAdapter adapter = new OptionListAdapter(option -> {
        getPresenter().onOptionClicked(option);
        return Unit.INSTANCE;
    });

    @Override
    protected ChessSettingsPresenter createPresenter() {
        return new ChessSettingsPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chess_settings);
        initDefaultToolbar(R.string.engine_settings, true);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.reset).setOnClickListener(v -> getPresenter().reset());
        findViewById(R.id.uciEngines).setOnClickListener(v -> startActivity(new Intent(this, UciCustomActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching starts a new read of the engine's options, so an engine chosen on
        // UciCustomActivity shows its options on return.
        getPresenter().attachView(this);
    }

    @Override
    protected void onPause() {
        // Detaching before super.onPause stops the presenter from pushing options or refreshes to
        // a paused screen.
        getPresenter().detachView(this);
        super.onPause();
    }

    @Override
    public void reset() {
        // Empties the list while the options are read again.
        adapter.setOptions(Collections.emptyList());
    }

    /** The option's editor: its name, what the engine says of it, its value. */
    @Override
    public void showInfo(String title, String comment, String moves) {
        // The field is filled with the option's current value, stored or default.
        EditText value = new EditText(this);
        value.setText(moves);
        // OK stores the typed text unchanged, the neutral button drops the stored value so the
        // engine's own shows, and Cancel changes nothing; the option's name is the key in both
        // cases.
        new AlertDialog.Builder(this).setTitle(title).setMessage(comment).setView(value)
                .setPositiveButton(android.R.string.ok, (d, w) -> getPresenter().setOption(title, value.getText().toString()))
                .setNeutralButton(R.string.option_default, (d, w) -> getPresenter().removeOption(title))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void setOptions(List<? extends EngineOption> options) {
        adapter.setOptions(options);
    }

    @Override
    public void refresh() {
        // The presenter changes the Option rows in place, so a full redraw is enough.
        adapter.notifyDataSetChanged();
    }
}
