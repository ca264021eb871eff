/*
 * Android screen that replays a stored game on a board preview that ignores touch, lists the
 * analysed moves in a grid and shows engine scores for the selected move. A GameHistoryPresenter,
 * built from the intent's "id" extra, drives it through the MoveHistoryView callbacks, and clicks
 * on the board, buttons, menu and list go back to that presenter. The presenter is attached in
 * onResume and detached in onPause. Views come through findCachedViewById, which keeps them in
 * viewCache. The list adapter is created in setPresenter, so showCaptures, showMove and setFlags
 * rely on setPresenter having run first.
 */
package cab.shashki.app.ui.history;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.ThemedActivity;
import cab.shashki.app.BaseActivity;
import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.ui.adapters.HistoryAdapter;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameHistoryActivity extends BaseActivity<GameHistoryPresenter> implements MoveHistoryView {

    /**
     * Maps a layout id to the view found for it, filled lazily by findCachedViewById; ids that
     * resolve to no view are never stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Null until setPresenter builds it with a click callback bound to the presenter.
     */
    private HistoryAdapter adapter;

    /**
     * Id of the single toolbar item added in onCreateOptionsMenu; onPrepareOptionsMenu and
     * onOptionsItemSelected find it by this value.
     */
    private final int menuItemId = 1;

    /**
     * Asks for a search depth with a seek bar whose label shows progress plus the presenter's
     * minimum depth, so progress 3 with minimum 4 reads 7.
     */
    private void showDepthDialog() {
        View view = getLayoutInflater().inflate(R.layout.depth_dialog, null);
        TextView text = view.findViewById(R.id.depthValue);
        SeekBar bar = view.findViewById(R.id.depthBar);
        // Sets the label for the bar's starting progress, since no change event fires before the
        // user drags.
        text.setText(String.valueOf(bar.getProgress() + getPresenter().getMinDepth()));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only changes made by the user refresh the label; programmatic progress changes
                // leave it as it is.
                if (b) {
                    text.setText(String.valueOf(i + getPresenter().getMinDepth()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Passes the raw bar progress, without the minimum depth that the label adds.
        builder.setPositiveButton(android.R.string.ok, (di, i) -> getPresenter().analiseGame(bar.getProgress()));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * A null move only sets the position. Otherwise, in play mode, each step of the move is
     * animated square to square: squares [a, b, c] give count 2 and animate a to b, then b to c.
     * Then the position is set and the move is applied with its captured list, which must be
     * non-null here or checkNotNull throws.
     */
    @Override
    public void showPositionAndMove(PositionAndMove pam) {
        ShashkiBoardView preview = (ShashkiBoardView) findCachedViewById(R.id.preview);
        if (pam.getMove() == null) {
            preview.setPosition(pam.getPosition());
            return;
        }
        if (pam.getPlay()) {
            preview.clearHighlights();
            int count = pam.getMove().getSquares().size() - 1;
            for (int i = 0; i < count; i++) {
                // mask 4: the third argument takes its default value
                ShashkiBoardView.animatePiece$default(preview, pam.getMove().getSquares().get(i),
                        pam.getMove().getSquares().get(i + 1), false, 4, null);
            }
        }
        preview.setPosition(pam.getPosition());
        List<String> captured = pam.getCaptured();
        Intrinsics.checkNotNull(captured);
        preview.applyMove(pam.getMove(), captured);
    }

    /**
     * Makes the presenter the board's listener and copies grid, board mode and the two piece
     * colours into the preview.
     */
    @Override
    public void showBoardParams(BoardParams params) {
        ShashkiBoardView preview = (ShashkiBoardView) findCachedViewById(R.id.preview);
        preview.setListener(getPresenter());
        preview.setMode(params.getGrid());
        preview.setBoardMode(params.getMode());
        preview.setColors(params.getWhiteColor(), params.getBlackColor());
    }

    /**
     * Shows a two-item choice: index 0 asks the presenter to analyse the single move, any other
     * index opens the depth dialog for analysing the whole game.
     */
    @Override
    public void clearMoves() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_analise);
        builder.setItems(
                new String[]{getString(R.string.move), getString(R.string.game)},
                (di, i) -> {
                    if (i == 0) {
                        getPresenter().analiseMove();
                    } else {
                        showDepthDialog();
                    }
                }
        );
        builder.create().show();
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space in the layout when hidden.
     */
    @Override
    public void setTrainingMode(boolean mode) {
        ((TextView) findCachedViewById(R.id.trainingMode)).setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setAnalysisMode(boolean mode) {
        ((TextView) findCachedViewById(R.id.gameMode)).setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the move text in a plain dialog whose message can be selected and copied.
     */
    @Override
    public void showMoves(String moves) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(moves);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        // The message TextView only exists once the dialog is shown, so selection is switched on
        // in the show listener; the null check covers a dialog layout without that id.
        dialog.setOnShowListener(di -> {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null) {
                text.setTextIsSelectable(true);
            }
        });
        dialog.show();
    }

    /**
     * Replaces the adapter's rows with the given move and analysis pairs.
     */
    @Override
    public void showCaptures(List<Pair<String, AnalysisData>> moves) {
        adapter.setMoves(moves);
    }

    public GameHistoryActivity() {
        super();
    }

    /**
     * Inflates the layout, sets up the toolbar and gives the move list a grid whose column count
     * comes from an integer resource.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_history);
        // mask 2: the flag takes its default value
        ThemedActivity.initDefaultToolbar$default(this, R.string.history, false, 2, null);
        ((RecyclerView) findCachedViewById(R.id.analiseList)).setLayoutManager(new GridLayoutManager(
                this, getResources().getInteger(R.integer.spinner_columns)));
        ShashkiBoardView preview = (ShashkiBoardView) findCachedViewById(R.id.preview);
        // With touch control off, the preview only displays moves; a tap flips its rotation
        // instead.
        preview.setTouchControl(false);
        preview.setOnClickListener(view -> preview.setRotate(!preview.getRotateAll()));
        ((TextView) findCachedViewById(R.id.trainingMode)).setOnClickListener(view -> getPresenter().onTrainingModeClick());
        ((AppCompatButton) findCachedViewById(R.id.gameAnalise)).setOnClickListener(view -> getPresenter().onAnaliseClick());
        ((TextView) findCachedViewById(R.id.gameMode)).setOnClickListener(view -> getPresenter().onGameModeClick());
    }

    /**
     * Adds one item in group 1, always shown as a toolbar action; its visibility is decided later
     * in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(1, menuItemId, 0, getString(R.string.tab_game));
        item.setIcon(R.drawable.ic_about_white);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the activity's own item opens the game; any other item goes to the base class.
        if (item.getItemId() == menuItemId) {
            getPresenter().openGame();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here pairs with the attach in onResume.
        getPresenter().detachView(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            // The item is shown only while the presenter reports a game, checked each time the
            // menu is prepared.
            item.setVisible(getPresenter().hasGame());
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().attachView(this);
    }

    /**
     * Index -1 hides the bar, -2 shows it as indeterminate, and any other value is shown as
     * determinate progress, so 5 sets progress to 5.
     */
    @Override
    public void setSelection(int index) {
        ProgressBar progress = (ProgressBar) findCachedViewById(R.id.progress);
        if (index == -1) {
            progress.setVisibility(View.GONE);
        } else if (index == -2) {
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setIndeterminate(false);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(index);
        }
    }

    /**
     * Fills the move panel from a MoveRecord. With no analysis record the evaluation block and
     * every score row are hidden; otherwise each row shows only when its own value is present.
     */
    @Override
    public void showMove(MoveRecord ext) {
        TextView move = (TextView) findCachedViewById(R.id.move);
        TextView description = (TextView) findCachedViewById(R.id.description);
        TextView evaluationLayout = (TextView) findCachedViewById(R.id.evaluationLayout);
        TextView preScore = (TextView) findCachedViewById(R.id.preScore);
        TextView preScoreLabel = (TextView) findCachedViewById(R.id.preScoreLabel);
        TextView posScore = (TextView) findCachedViewById(R.id.posScore);
        TextView posScoreLabel = (TextView) findCachedViewById(R.id.posScoreLabel);
        TextView score = (TextView) findCachedViewById(R.id.score);
        TextView bestView = (TextView) findCachedViewById(R.id.best);
        move.setText(ext.getMove());
        // Marks the record's row in the list as the current one.
        adapter.setHighlightedIndex(ext.getIndex());
        if (ext.getText() == null) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(ext.getText());
        }
        evaluationLayout.setVisibility(ext.getRecord() == null ? View.GONE : View.VISIBLE);
        // The before-move score row is hidden only on null, with no Integer.MIN_VALUE check unlike
        // the after-move score and total below.
        Integer preevaluation = ext.getRecord() == null ? null : ext.getRecord().getPre();
        if (preevaluation != null) {
            preScore.setVisibility(View.VISIBLE);
            preScoreLabel.setVisibility(View.VISIBLE);
            preScoreLabel.setText(getString(
                    R.string.analise_value_fmt, preevaluation, ext.getRecord().getDepth()));
        } else {
            preScore.setVisibility(View.GONE);
            preScoreLabel.setVisibility(View.GONE);
        }
        Integer evaluation = ext.getRecord() == null ? null : ext.getRecord().getAfterScore();
        // Integer.MIN_VALUE is handled like a missing score, so the row is hidden.
        if (evaluation != null && evaluation != Integer.MIN_VALUE) {
            posScore.setVisibility(View.VISIBLE);
            posScoreLabel.setVisibility(View.VISIBLE);
            posScoreLabel.setText(getString(
                    R.string.analise_value_fmt, evaluation, ext.getRecord().getAfterDepth()));
        } else {
            posScore.setVisibility(View.GONE);
            posScoreLabel.setVisibility(View.GONE);
        }
        Integer total = ext.getRecord() == null ? null : ext.getRecord().getTotal();
        if (total != null && total != Integer.MIN_VALUE) {
            score.setVisibility(View.VISIBLE);
            score.setText(getString(R.string.analise_total_fmt, total));
        } else {
            score.setVisibility(View.GONE);
        }
        String best = ext.getRecord() == null ? null : ext.getRecord().getBest();
        // The best-move line needs both a best move and its search depth; either one missing hides
        // it.
        if (best != null && ext.getRecord().getAlterDepth() != null) {
            bestView.setVisibility(View.VISIBLE);
            bestView.setText(getString(R.string.analise_best_fmt,
                    best, ext.getRecord().getTotalBest(), ext.getRecord().getAlterDepth()));
        } else {
            bestView.setVisibility(View.GONE);
        }
    }

    // Looks a view up once and keeps it for later calls.
    public View findCachedViewById(int id) {
        Map<Integer, View> map = viewCache;
        View view = map.get(id);
        if (view == null) {
            view = findViewById(id);
            // A lookup that finds nothing is not cached, so a later call searches again.
            if (view != null) {
                map.put(id, view);
            }
        }
        return view;
    }

    @Override
    protected void setPresenter(GameHistoryPresenter presenter) {
        super.setPresenter(presenter);
        // Each list click passes its row index to the presenter; Unit.INSTANCE is returned because
        // the adapter takes a Kotlin function.
        adapter = new HistoryAdapter(index -> {
            presenter.onMoveClick(index);
            return Unit.INSTANCE;
        });
        ((RecyclerView) findCachedViewById(R.id.analiseList)).setAdapter(adapter);
    }

    @Override
    protected GameHistoryPresenter createPresenter() {
        // The game id comes from the "id" intent extra, -1 when it is absent.
        return new GameHistoryPresenter(getIntent().getIntExtra("id", -1));
    }

    @Override
    public void setFlags(int flags) {
        // The flags value also serves as the adapter's waiting index; -1 labels the button to
        // start analysis, any other value labels it to stop.
        adapter.setWaitingIndex(flags);
        ((AppCompatButton) findCachedViewById(R.id.gameAnalise))
                .setText(flags == -1 ? R.string.menu_analise : R.string.menu_stop_analise);
    }

    /**
     * The analysis button is shown when locked is true and removed from the layout otherwise.
     */
    @Override
    public void setLocked(boolean locked) {
        ((AppCompatButton) findCachedViewById(R.id.gameAnalise)).setVisibility(locked ? View.VISIBLE : View.GONE);
    }

}
