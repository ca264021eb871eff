/*
 * Runs a board game screen: a board view, a move list, status and subtitle text and snackbars,
 * with a GamePresenter choosing what to show. The presenter and move list adapter are built in
 * onAttach. The presenter gets this fragment as its view in onResume, drops it in onPause and is
 * destroyed in onDetach. Most public methods just pass a call to the board view or a text view,
 * found through a per-view cache that is emptied in onDestroyView. Bluetooth and invite callbacks
 * from the base fragment, and menu events, are handed to the presenter.
 */
package cab.shashki.app.ui.game;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.ContextProvider;
import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.game.InviteManager;
import cab.shashki.app.bluetooth.BluetoothFragment;
import cab.shashki.app.ui.adapters.MoveListAdapter;
import cab.shashki.app.ui.custom.board.BoardBaseView;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.app.ui.messages.MessagesFragment;

import com.google.android.material.snackbar.Snackbar;

import kotlin.Unit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that the presenter drives through the public methods below, each of which touches views
 * and so needs the fragment's view to exist.
 */
public final class ShashkiFragment extends BluetoothFragment implements ContextProvider {

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires; the grant result is ignored.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // the result is not used
            });
    /**
     * Built in onAttach together with the presenter, which it needs, so both are null before the
     * first attach.
     */
    private MoveListAdapter adapter;
    private GamePresenter presenter;
    // views already looked up by id, cleared when the view is destroyed
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, null);
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setListener(presenter.getMoveHistory());
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setTouchControl(true);
        // Landscape shows moves in a grid with spinner_columns columns; portrait shows them as one
        // horizontal row, and tapping the subtitle clears the selection there.
        if (getResources().getBoolean(R.bool.land)) {
            ((RecyclerView) findViewCached(R.id.moveList)).setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.spinner_columns)));
        } else {
            ((RecyclerView) findViewCached(R.id.moveList)).setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            ((TextView) findViewCached(R.id.subtitle)).setOnClickListener(view -> presenter.clearSelection());

        }
        ((RecyclerView) findViewCached(R.id.moveList)).setAdapter(adapter);
        ((TextView) findViewCached(R.id.subtitle)).setTypeface(ResourcesCompat.getFont(requireContext(), R.font.sans));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shashki_fragment, container, false);
    }

    @Override
    public void onAttach(@NonNull Context activity) {
        super.onAttach(activity);
        // The adapter takes the presenter, so the presenter must be created first.
        presenter = new GamePresenter(activity);
        adapter = new MoveListAdapter(activity, presenter);
    }

    /**
     * Empties the board, sets add-piece mode 0, places every given piece, then redraws once after
     * the loop rather than once per piece.
     */
    public void setPieces(final Iterable<? extends PieceRules.Piece> pieces) {
        showMainLayout();
        ((ShashkiBoardView) findViewCached(R.id.boardView)).resetBoard();
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setAddPieceMode(0);
        for (PieceRules.Piece piece : pieces) {
            // mask 4: the boolean argument takes its default value
            BoardBaseView.placePiece(((ShashkiBoardView) findViewCached(R.id.boardView)), piece.getPosition(), piece.getKind(), false, piece.getExtra(), 4, null);
        }
        ((ShashkiBoardView) findViewCached(R.id.boardView)).invalidateAsync();
    }

    /**
     * Reads the live piece collection straight from the board view.
     */
    public Iterable<? extends PieceRules.Piece> getPieces() {
        return ((ShashkiBoardView) findViewCached(R.id.boardView)).getPieces();
    }

    @NonNull
    public GamePresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
        // This tag is also the log tag used by onMyPlayerSelected and onNewGameClick.
        setFragmentTag("ShashkiFragment");
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, and the prompt is shown
     * only when notifications are currently disabled.
     */
    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.shashki_menu, menu);
    }

    public void setPositionAnimated(String position) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setPosition(position);
    }

    public void setBoardPosition(String position) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setPosition(position);
    }

    public void showMessages() {
        MessagesFragment f = MessagesFragment.Companion.getInstance();
        // Shown as a dialog under the tag "messages" through the parent fragment manager.
        f.show(getParentFragmentManager(), "messages");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy; clearing makes the next lookup search
        // the new view instead of returning a stale one.
        clearViewCache();
    }

    public void replayMove(DeviceInfoFormatter.Move move, List<String> pos) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).applyMove(move, pos);
    }

    public void setBoardType(String boardName) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setBoard(boardName);
    }

    public void updatePieces() {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).syncCollection();
    }

    public void setBoardRotated(boolean flag) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setRotate(flag);
    }

    public void markSquare(int sqr, int color) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).markSquare(sqr, color);
    }

    /**
     * Clears the subtitle, switches the list into delete mode, sets add-piece mode -1, drops
     * highlights and redraws. It then refreshes the menu so prepareMenu runs again for the new
     * state.
     */
    public void resetBoard() {
        setSubtitleText("", null);
        adapter.showDeleteItems();
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setAddPieceMode(-1);
        ((ShashkiBoardView) findViewCached(R.id.boardView)).clearHighlights();
        ((ShashkiBoardView) findViewCached(R.id.boardView)).redraw();
        invalidateOptionsMenu();
    }

    public void clearPieces() {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).resetBoard();
    }

    public void setPieceMode(int mode) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setAddPieceMode(mode);
    }


    public void setBoardMode(PieceRules.MoveDirection mode) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setBoardMode(mode);
    }

    public void setSmoothness(int smooth) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setSmooth(smooth);
    }


    /**
     * Returns the move list adapter's selected position.
     */
    public int getHistorySize() {
        return adapter.getSelectedPosition();
    }


    public void selectSquare(String pos, int boardMode) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).highlightSquare(pos, boardMode);
    }

    public void setBoardVariant(PieceRules.BoardVariant mode) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setMode(mode);
    }

    public void setHints(List<PieceRules.LineHighlight> lines) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setLines(lines);
    }

    public void highlightDots(List<String> targets, int mode) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).highlightDots(targets, mode);
    }

    /**
     * Refreshes the move list first, then redraws the board.
     */
    public void clearHistory() {
        adapter.refreshMoves();
        ((ShashkiBoardView) findViewCached(R.id.boardView)).redraw();
    }

    public void showCaptured(String position, List<String> captured) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).showCaptured(position, captured);
    }


    public void setTouchEnabled(boolean touchEnabled) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setTouchControl(touchEnabled);
    }

    /** The clocks belong to the main screen. */
    public void showCounter() {
        // Does nothing when the host is not MainActivity or the fragment is detached.
        Activity a = getActivity();
        if (a instanceof MainActivity) {
            ((MainActivity) a).setTimeVisible(true);
        }
    }

    public void removePiece(String square) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).removePiece(square);
    }

    public void setBoardColors(int light, int dark) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).setColors(light, dark);
    }

    public int getStatusTextColor() {
        return ((TextView) findViewCached(R.id.subtitle)).getCurrentTextColor();
    }

    /**
     * Reports the board view's rotateAll flag.
     */
    public boolean isAnimating() {
        return ((ShashkiBoardView) findViewCached(R.id.boardView)).getRotateAll();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The presenter handles the item first; the base class sees it only when the presenter
        // returns false.
        return presenter.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The presenter sets the menu state each time it is prepared, which invalidateOptionsMenu
        // triggers.
        presenter.prepareMenu(menu);
    }

    public void animateMove(String sqr1, String sqr2) {
        // mask 4: the boolean argument takes its default value
        ShashkiBoardView.animatePiece$default((ShashkiBoardView) findViewCached(R.id.boardView), sqr1, sqr2, false, 4, null);
    }


    public void showMessage(int text) {
        // Anchored on the coordinator layout; text is a string resource id.
        Snackbar.make((CoordinatorLayout) findViewCached(R.id.coordinator), text, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onMyPlayerSelected(boolean opponentReady) {
        Log.d(getFragmentTag(), "opponentReady: " + opponentReady);
        // Whether the opponent is ready decides the play mode the presenter switches to.
        presenter.setPlayMode(opponentReady);
    }

    /**
     * Returns null while the fragment is not attached.
     */
    public Context getViewContext() {
        return getContext();
    }

    @Override
    protected void sendCommand(String s, int code, int color) {
        presenter.sendCommand(s, code, color);
    }

    @Override
    protected void onDeviceSelected(BluetoothDevice device) {
        presenter.connectDevice(device);
    }

    @Override
    protected void onFireCreated(String link) {
        // Opens the invite link and resets the game when the callback fires; the lambda returns
        // Unit.INSTANCE because it implements a Kotlin function returning Unit.
        InviteManager.INSTANCE.openInviteLink(requireContext(), link, true, () -> {
            presenter.resetGame();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here until onPause the presenter has this fragment as its view.
        presenter.attachView(this);
    }

    /**
     * Clears highlights, lays out the board string for myColor, then adds a piece of that color on
     * each selected square; a null selection adds nothing.
     */
    public void applyMoveList(int myColor, String board, List<String> selection) {
        ((ShashkiBoardView) findViewCached(R.id.boardView)).clearHighlights();
        // mask 8: the last argument takes its default value
        BoardBaseView.placePiece(((ShashkiBoardView) findViewCached(R.id.boardView)), board, myColor, true, null, 8, null);
        if (selection != null) {
            for (String selected : selection) {
                ((ShashkiBoardView) findViewCached(R.id.boardView)).addPiece(selected, myColor);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.detachView(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors the creation in onAttach, so a later attach builds a fresh presenter and
        // adapter.
        presenter.destroy();
    }


    public void invalidateOptionsMenu() {
        Activity a = getActivity();
        // Activity is null once the fragment is detached, so the refresh is skipped then.
        if (a != null) {
            a.invalidateOptionsMenu();
        }
    }

    public void setStatusText(int text) {
        ((TextView) findViewCached(R.id.statusText)).setText(text);
    }

    /**
     * Puts the optional text on a line above sub, e.g. sub "Black to move" with text "Draw
     * offered" shows "Draw offered\nBlack to move"; a null text shows sub alone.
     */
    public void setSubtitleText(final String sub, String text) {
        String subText = sub;
        if (text != null) {
            subText = text + "\n" + sub;
        }
        ((TextView) findViewCached(R.id.subtitle)).setText(subText);
    }

    public void setContentVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hidden views take no layout space; the menu is refreshed
        // since its items may depend on this.
        int visibility = visible ? View.VISIBLE : View.GONE;
        ((TextView) findViewCached(R.id.statusText)).setVisibility(visibility);
        ((RecyclerView) findViewCached(R.id.moveList)).setVisibility(visibility);
        invalidateOptionsMenu();
    }

    public void showSavesSnackbar() {
        Snackbar.make((CoordinatorLayout) findViewCached(R.id.coordinator), R.string.game_saves, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The same resource is shown as status text and in a long snackbar whose action starts a new
     * game.
     */
    public void showNewGameSnackbar(int recId) {
        setStatusText(recId);
        Snackbar.make((CoordinatorLayout) findViewCached(R.id.coordinator), recId, Snackbar.LENGTH_LONG).setAction(R.string.menu_new_game, this::onNewGameClick).show();
    }

    private void onNewGameClick(View view) {

        // Any failure in startGame from the snackbar button is logged instead of propagating out
        // of the click handler.
        try {
            presenter.startGame();
        } catch (Exception e) {
            Log.e(getFragmentTag(), "Failed to start a new game", e);
        }
    }

    /**
     * Looks in the cache first; on a miss searches the current root view and caches only a found
     * view. A missing id is searched again on every call, and with no root view it returns null,
     * so callers that cast and call it then throw NullPointerException.
     */
    @Override
    public View findViewCached(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        // Called from onDestroyView so no view from an old hierarchy outlives it.
        viewCache.clear();
    }
}
