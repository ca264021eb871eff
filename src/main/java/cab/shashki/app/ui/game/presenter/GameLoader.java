/*
 * Loads the game screen's settings from the app's default shared preferences into the
 * GamePresenter, then keeps them in step while it is registered. start() reads the settings once,
 * turns a stored name into a piece set for each game family, and unpacks the board colours for the
 * current theme. onSharedPreferenceChanged then passes each changed key to the presenter.
 * setVariant() records the game type and re-applies the piece set and board variant, both built
 * from the cached piece-set, board-type and 3D fields. start() must succeed before setSide, stop
 * or getState, which all use the preferences it stores, and stop() removes the listener that
 * start() registered.
 */
package cab.shashki.app.ui.game.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.pieces.ChessRules;
import cab.shashki.app.pieces.ChessStandard;
import cab.shashki.app.pieces.DraughtsRules;
import cab.shashki.app.pieces.DraughtsStandard;
import cab.shashki.app.pieces.FairyChessRules;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.OctoPieceSet;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.pieces.TwoPieceRules;
import cab.shashki.app.pieces.TwoPieceStandard;
import cab.shashki.app.preference.BoardColorsPreference;
import cab.shashki.app.ui.ThemeUtils;
import cab.shashki.app.ui.custom.board.PieceRules;
import cab.shashki.app.db.entities.HalmaParams;
import builder.BuilderPresenter;
import cab.shashki.app.ui.game.GamePresenter;
import cab.shashki.app.ui.game.GameTypesKt;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.Objects;

public final class GameLoader implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only by start(). It stays null until then, and for good if start() returned early
     * because there was no context.
     */
    private SharedPreferences mPreferences;
    /**
     * Piece sets for each game family. For chess, checkers, othello and corners, null means no
     * name is stored, and applyPieceSet falls back to that family's first built-in set. start()
     * always gives the xiangqi and shogi fields a set.
     */
    private NamedPieceMap chessPieces;
    private NamedPieceMap checkersPieces;
    private NamedPieceMap cornersPieces;
    private NamedPieceMap othelloPieces;
    private NamedPieceMap xiangqiPieces;
    private NamedPieceMap shogiPieces;

    /**
     * Read from a resource boolean. On small screens move hints stay off whatever the preference
     * says.
     */
    private boolean isSmallScreen;

    /**
     * Resource id of the game type passed to setVariant. It is -1 until then, which applyPieceSet
     * treats like any unlisted type and sends to the checkers branch.
     */
    private int gameType = -1;
    /**
     * Raw value of the board preference. start() replaces this initial value and reads "1" when
     * nothing is stored.
     */
    private String boardType = "0";
    private boolean is3dBoard;

    private final GamePresenter presenter;

    public GameLoader(GamePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Needs a presenter that has a context. Without one it returns before touching any field, and
     * later calls that use mPreferences fail.
     */
    public void start() {
        final Context context = presenter.getContext();
        if (context == null) return;
        isSmallScreen = context.getResources().getBoolean(R.bool.is_small);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Registered before the reads so that changes made from here on reach
        // onSharedPreferenceChanged. stop() must undo this.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        final String stateValue = mPreferences.getString(context.getString(R.string.key_state), null);
        // The state is stored as a string. A missing or non-numeric value gives stage 2 here,
        // while the listener and getState fall back to 0.
        final Integer state = stateValue == null ? null : StringsKt.toIntOrNull(stateValue);
        presenter.setStage(state == null ? 2 : state);
        // The mode is taken from the stage just stored, so setStage has to come first.
        presenter.setGameMode(presenter.getStage());
        presenter.setTimeControl(mPreferences.getBoolean(context.getString(R.string.key_time_control), false));
        presenter.setDifficulty(mPreferences.getInt(context.getString(R.string.key_diff), 4));
        presenter.setMoveTime(mPreferences.getInt(context.getString(R.string.key_time), 1000));
        presenter.setSoundEnabled(mPreferences.getBoolean(context.getString(R.string.key_sound), true));
        presenter.setSmoothness(mPreferences.getInt(context.getString(R.string.key_smooth), 16));
        // Move hints need both the preference and a screen that is not small.
        presenter.setShowMoves(mPreferences.getBoolean(context.getString(R.string.key_show_moves), true) && !isSmallScreen);
        presenter.setFastMove(mPreferences.getBoolean(context.getString(R.string.key_fast_move), true));
        presenter.setShowMaterial(mPreferences.getBoolean(context.getString(R.string.key_material), true));
        presenter.setRotateBoard(mPreferences.getBoolean(context.getString(R.string.key_rotate), false));
        presenter.setApproveNew(mPreferences.getBoolean(context.getString(R.string.key_approve_new), false));
        final String piecesValueC = mPreferences.getString(context.getString(R.string.key_chess_pieces), null);
        final String piecesValueK = mPreferences.getString(context.getString(R.string.key_checkers_pieces), null);
        final String piecesValueR = mPreferences.getString(context.getString(R.string.key_corners_pieces), null);
        final String piecesValueO = mPreferences.getString(context.getString(R.string.key_othello_pieces), null);
        final String piecesValueX = mPreferences.getString(context.getString(R.string.key_xiangqi_pieces), null);
        final String piecesValueS = mPreferences.getString(context.getString(R.string.key_shogi_pieces), null);

        // Each family looks up the stored name among its built-in sets. For chess, checkers,
        // othello and corners, a non-null name with no match becomes a standard set built from
        // that string, and a null name leaves the field null. Example: a stored chess name that
        // matches no entry of getChessSets gives new ChessStandard(name).
        ChessRules cr = null;
        for (ChessRules rules : PieceSets.INSTANCE.getChessSets()) {
            if (Objects.equals(rules.getName(), piecesValueC)) {
                cr = rules;
                break;
            }
        }
        chessPieces = cr == null ? piecesValueC == null ? null : new ChessStandard(piecesValueC) : cr;
        FairyChessRules fcr = null;
        for (FairyChessRules rules : PieceSets.INSTANCE.getXiangqiSets()) {
            if (Objects.equals(rules.getName(), piecesValueX)) {
                fcr = rules;
                break;
            }
        }
        // Xiangqi has no standard fallback. A missing or unmatched name selects the first built-in
        // xiangqi set, and first() throws if that list is empty.
        xiangqiPieces = fcr == null ? CollectionsKt.first(PieceSets.INSTANCE.getXiangqiSets()) : fcr;
        OctoPieceSet ocr = null;
        for (OctoPieceSet rules : PieceSets.INSTANCE.getOctoSets()) {
            if (Objects.equals(rules.getName(), piecesValueS)) {
                ocr = rules;
                break;
            }
        }
        // Shogi works the same way and falls back to the first octo set.
        shogiPieces = ocr == null ? CollectionsKt.first(PieceSets.INSTANCE.getOctoSets()) : ocr;
        DraughtsRules kr = null;
        for (DraughtsRules rules : PieceSets.INSTANCE.getKingSets()) {
            if (Objects.equals(rules.getName(), piecesValueK)) {
                kr = rules;
                break;
            }
        }
        checkersPieces = kr == null ? piecesValueK == null ? null : new DraughtsStandard(piecesValueK) : kr;
        TwoPieceRules pr;
        pr = null;
        for (TwoPieceRules rules : PieceSets.INSTANCE.getPairSets()) {
            if (Objects.equals(rules.getName(), piecesValueO)) {
                pr = rules;
                break;
            }
        }
        othelloPieces = pr == null ? piecesValueO == null ? null : new TwoPieceStandard(piecesValueO) : pr;
        // Othello and corners both search the pair sets. pr is cleared before the second search so
        // the othello match does not carry over to corners.
        pr = null;
        for (TwoPieceRules rules : PieceSets.INSTANCE.getPairSets()) {
            if (Objects.equals(rules.getName(), piecesValueR)) {
                pr = rules;
                break;
            }
        }
        cornersPieces = pr == null ? piecesValueR == null ? null : new TwoPieceStandard(piecesValueR) : pr;

        // The theme stored under this key decides between the dark and light colour keys, each
        // with its own default. packer.high and packer.low then split the long into the two values
        // passed to setBoardColors.
        final String keyTheme = context.getString(R.string.key_theme);
        // Both board colours are packed into a single long
        final long cl = ThemeUtils.instance.isDarkTheme(context, mPreferences.getString(keyTheme, null)) ?
                mPreferences.getLong(context.getString(R.string.key_dark_board_colors), -72057589755198139L) :
                mPreferences.getLong(context.getString(R.string.key_board_colors), -24625431216272996L);
        // The board type and 3D flag are only cached here. They reach the presenter when
        // setVariant calls applyBoardType.
        boardType = mPreferences.getString(context.getString(R.string.key_board), "1");
        is3dBoard = mPreferences.getBoolean(context.getString(R.string.key_3d_board), true);
        presenter.setBoardColors(BoardColorsPreference.packer.high(cl), BoardColorsPreference.packer.low(cl));
    }

    /**
     * The type is stored first because applyPieceSet switches on gameType. applyBoardType instead
     * reads the presenter's own game type.
     */
    public void setVariant(int type) {
        gameType = type;
        applyPieceSet();
        applyBoardType();
    }

    /**
     * Saves the side as a string under the state key with apply(), then sets the stage directly.
     * When the stored value changes, the registered listener also receives the state key and calls
     * presenter.applyMode with it. The key string comes from the application instance, so no
     * presenter context is needed, but mPreferences must already be set by start().
     */
    public void setSide(int state) {
        mPreferences.edit()
                .putString(ShashkiApp.Companion.getInstance().getString(R.string.key_state), String.valueOf(state))
                .apply();
        presenter.setStage(state);
    }

    /**
     * Throws if start() never set mPreferences.
     */
    public void stop() {
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that arrive while the presenter has no context are dropped, not queued.
        final Context c = presenter.getContext();
        if (c == null) return;
        // Each key is compared with its resource string in turn. The defaults match those in
        // start(), so a removed key resets the presenter the same way.
        if (key.equals(c.getString(R.string.key_time_control)))
            presenter.setTimeControl(sharedPreferences.getBoolean(key, false));
        else if (key.equals(c.getString(R.string.key_diff)))
            presenter.setDifficulty(sharedPreferences.getInt(key, 4));
        else if (key.equals(c.getString(R.string.key_time)))
            presenter.setMoveTime(sharedPreferences.getInt(key, 1000));
        else if (key.equals(c.getString(R.string.key_rotate)))
            presenter.setRotateBoard(sharedPreferences.getBoolean(key, false));
        else if (key.equals(c.getString(R.string.key_smooth)))
            presenter.setSmoothness(sharedPreferences.getInt(key, 16));
        else if (key.equals(c.getString(R.string.key_sound)))
            presenter.setSoundEnabled(sharedPreferences.getBoolean(key, true));
        else if (key.equals(c.getString(R.string.key_show_moves)))
            presenter.setShowMoves(sharedPreferences.getBoolean(key, true) && !isSmallScreen);
        else if (key.equals(c.getString(R.string.key_fast_move)))
            presenter.setFastMove(sharedPreferences.getBoolean(key, true));
        else if (key.equals(c.getString(R.string.key_material)))
            presenter.setShowMaterial(sharedPreferences.getBoolean(key, true));
        else if (key.equals(c.getString(R.string.key_approve_new)))
            presenter.setApproveNew(sharedPreferences.getBoolean(key, false));
        else if (key.equals(c.getString(R.string.key_state))) {
            // A state change here goes through applyMode rather than setStage as in start(). A
            // missing or non-numeric value gives 0.
            final String value = sharedPreferences.getString(key, null);
            final Integer state = value == null ? null : StringsKt.toIntOrNull(value);
            presenter.applyMode(state == null ? 0 : state);
        } else if (key.equals(c.getString(R.string.key_checkers_pieces))) {
            final String pieces = sharedPreferences.getString(key, null);
            DraughtsRules kr = null;
            for (DraughtsRules rules : PieceSets.INSTANCE.getKingSets()) {
                if (Objects.equals(rules.getName(), pieces)) {
                    kr = rules;
                    break;
                }
            }
            // If the key was removed and nothing matched, the current set stays and nothing is
            // reapplied. Otherwise an unknown name becomes a standard set, as in start(). Chess,
            // othello and corners follow the same rule below.
            if (kr == null && pieces == null) return;
            checkersPieces = kr == null ? new DraughtsStandard(pieces) : kr;
            applyPieceSet();
        } else if (key.equals(c.getString(R.string.key_chess_pieces))) {
            final String pieces = sharedPreferences.getString(key, null);
            ChessRules cr = null;
            for (ChessRules rules : PieceSets.INSTANCE.getChessSets()) {
                if (Objects.equals(rules.getName(), pieces)) {
                    cr = rules;
                    break;
                }
            }
            if (cr == null && pieces == null) return;
            chessPieces = cr == null ? new ChessStandard(pieces) : cr;
            applyPieceSet();
        } else if (key.equals(c.getString(R.string.key_xiangqi_pieces))) {
            final String pieces = sharedPreferences.getString(key, null);
            FairyChessRules fcr = null;
            for (FairyChessRules rules : PieceSets.INSTANCE.getXiangqiSets()) {
                if (Objects.equals(rules.getName(), pieces)) {
                    fcr = rules;
                    break;
                }
            }
            // Unlike checkers and chess, a removed or unknown xiangqi name still resets to the
            // first built-in set and is applied. Shogi does the same with the octo sets.
            xiangqiPieces = fcr == null ? CollectionsKt.first(PieceSets.INSTANCE.getXiangqiSets()) : fcr;
            applyPieceSet();
        } else if (key.equals(c.getString(R.string.key_shogi_pieces))) {
            final String pieces = sharedPreferences.getString(key, null);
            OctoPieceSet ocr = null;
            for (OctoPieceSet rules : PieceSets.INSTANCE.getOctoSets()) {
                if (Objects.equals(rules.getName(), pieces)) {
                    ocr = rules;
                    break;
                }
            }
            shogiPieces = ocr == null ? CollectionsKt.first(PieceSets.INSTANCE.getOctoSets()) : ocr;
            applyPieceSet();
        } else if (key.equals(c.getString(R.string.key_othello_pieces))) {
            final String pieces = sharedPreferences.getString(key, null);
            TwoPieceRules pr = null;
            for (TwoPieceRules rules : PieceSets.INSTANCE.getPairSets()) {
                if (Objects.equals(rules.getName(), pieces)) {
                    pr = rules;
                    break;
                }
            }
            if (pr == null && pieces == null) return;
            othelloPieces = pr == null ? new TwoPieceStandard(pieces) : pr;
            applyPieceSet();
        } else if (key.equals(c.getString(R.string.key_corners_pieces))) {
            final String pieces = sharedPreferences.getString(key, null);
            TwoPieceRules pr = null;
            for (TwoPieceRules rules : PieceSets.INSTANCE.getPairSets()) {
                if (Objects.equals(rules.getName(), pieces)) {
                    pr = rules;
                    break;
                }
            }
            if (pr == null && pieces == null) return;
            cornersPieces = pr == null ? new TwoPieceStandard(pieces) : pr;
            applyPieceSet();
        } else if (key.equals(c.getString(R.string.key_board))) {
            // Changes to the board type or 3D flag rebuild the board variant at once from the
            // current game type.
            boardType = sharedPreferences.getString(key, "1");
            applyBoardType();
        } else if (key.equals(c.getString(R.string.key_3d_board))) {
            is3dBoard = sharedPreferences.getBoolean(key, true);
            applyBoardType();
        } else if (key.equals(c.getString(R.string.key_board_colors))) {
            // The light colours apply only while the stored theme is not dark. A change to them
            // under the dark theme is ignored here.
            if (ThemeUtils.instance.isDarkTheme(c, sharedPreferences.getString(c.getString(R.string.key_theme), null))) return;
            final long cl = sharedPreferences.getLong(key, -24625431216272996L);
            presenter.setBoardColors(BoardColorsPreference.packer.high(cl), BoardColorsPreference.packer.low(cl));
        } else if (key.equals(c.getString(R.string.key_dark_board_colors))) {
            // The mirror case: dark colours are pushed only while the stored theme is dark.
            if (!ThemeUtils.instance.isDarkTheme(c, sharedPreferences.getString(c.getString(R.string.key_theme), null))) return;
            final long cl = sharedPreferences.getLong(key, -72057589755198139L);
            presenter.setBoardColors(BoardColorsPreference.packer.high(cl), BoardColorsPreference.packer.low(cl));
        } else if (key.equals(c.getString(R.string.key_type))) {
            // A change of game type reloads the board, unless the presenter reports that it is
            // changing the type itself.
            if (!presenter.isChangingType()) presenter.setBoardVariant(PieceRules.BoardVariant.LOAD);
        }
    }

    // Picks the piece set that belongs to the current game type
    private void applyPieceSet() {
        // The cases are string resource ids used as type codes. Where the user can choose a set, a
        // null field falls back to the family's first built-in set. Laska, towers and columns
        // always use the registry, and capablanca, custom chess and makruk always take the first
        // set of their own lists. Any type not listed, including the initial -1, takes the
        // checkers branch.
        final NamedPieceMap rules;
        switch (gameType) {
            case R.string.type_ugolki_mini:
            case R.string.type_ugolki_3x4:
            case R.string.type_ugolki_4x4:
            case R.string.type_ugolki_3x3:
            case R.string.type_ugolki_10:
            case R.string.type_custom_halma:
                rules = cornersPieces == null ? CollectionsKt.first(PieceSets.INSTANCE.getPairSets()) : cornersPieces;
                break;
            case R.string.type_chess:
            case R.string.type_bt_chess:
            case R.string.type_minichess:
            case R.string.type_jesonmor:
            case R.string.type_antichess:
            case R.string.type_shatar:
            case R.string.type_amazon:
            case R.string.type_horde:
            case R.string.type_chaturanga:
            case R.string.type_nightrider:
                rules = chessPieces == null ? CollectionsKt.first(PieceSets.INSTANCE.getChessSets()) : chessPieces;
                break;
            case R.string.type_janggi:
            case R.string.type_xiangqi:
                rules = xiangqiPieces == null ? CollectionsKt.first(PieceSets.INSTANCE.getXiangqiSets()) : xiangqiPieces;
                break;
            case R.string.type_reversi:
            case R.string.type_c4:
                rules = othelloPieces == null ? CollectionsKt.first(PieceSets.INSTANCE.getPairSets()) : othelloPieces;
                break;
            case R.string.type_shogi:
                rules = shogiPieces == null ? CollectionsKt.first(PieceSets.INSTANCE.getOctoSets()) : shogiPieces;
                break;
            case R.string.type_laska:
            case R.string.type_towers:
            case R.string.type_columns:
                rules = PieceSets.INSTANCE.getRegistry();
                break;
            case R.string.type_capablanca:
            case R.string.type_custom_chess: // the fairy builder's archbishop and chancellor are drawn
                rules = CollectionsKt.first(PieceSets.INSTANCE.getFairyChessSets());
                break;
            case R.string.type_makruk:
                rules = CollectionsKt.first(PieceSets.INSTANCE.getMakrukSets());
                break;
            default:
                rules = checkersPieces == null ? CollectionsKt.first(PieceSets.INSTANCE.getKingSets()) : checkersPieces;
        }
        presenter.setPieceSet(rules);
    }

    private void applyBoardType() {
        // Order matters here. Types with a fixed board are tested first, then a custom halma size,
        // then the family checks, and only a type that passes none of them uses the board
        // preference. Example: boardType "1" with is3dBoard gives SIMPLE, "1" without it gives
        // NORMAL, and any other value such as "0" gives CLASSIC whatever the 3D flag is.
        final PieceRules.BoardVariant halma = halmaBoard();
        presenter.setBoardVariant(presenter.getGameType() == R.string.type_ugolki_mini ? PieceRules.BoardVariant.MINI :
                presenter.getGameType() == R.string.type_laska ? PieceRules.BoardVariant.LASKA :
                        presenter.getGameType() == R.string.type_minichess ? PieceRules.BoardVariant.MINI_CHESS :
                                presenter.getGameType() == R.string.type_jesonmor ? PieceRules.BoardVariant.NINE :
                                        presenter.getGameType() == R.string.type_capablanca ? PieceRules.BoardVariant.CAPABLANCA :
                                                presenter.getGameType() == R.string.type_c4 ? PieceRules.BoardVariant.C4 :
                                                halma != null ? halma :
                                                        GameTypesKt.isShogi(presenter) ? PieceRules.BoardVariant.SHOGI :
                                                                GameTypesKt.isTowersLike(presenter) ? PieceRules.BoardVariant.TOWERS :
                                                                        GameTypesKt.isXiangqiLike(presenter) ?  PieceRules.BoardVariant.XIANGQI :
                                                                            GameTypesKt.isCanadianLike(presenter) ? PieceRules.BoardVariant.CANADIAN :
                                                                                        GameTypesKt.isInternationalLike(presenter) ?  PieceRules.BoardVariant.INTERNATIONAL :
                                                                                                boardType.equals("1") && is3dBoard ? PieceRules.BoardVariant.SIMPLE :
                                                                                                        boardType.equals("1") ? PieceRules.BoardVariant.NORMAL :
                                                                                                                PieceRules.BoardVariant.CLASSIC);
        // The raw board preference string is passed on as well, even when a fixed variant was
        // chosen above.
        presenter.setBoardType(boardType);
    }

    /** The custom halma type is drawn on the board of its selected set's size, as its builder draws it; null for an 8x8 set and other types. */
    private PieceRules.BoardVariant halmaBoard() {
        // Example: a selected set of size 10 returns gridMode(10). A selected size of 8, or no set
        // whose id equals the selected one, returns null, so applyBoardType moves on to its later
        // checks.
        if (presenter.getGameType() != R.string.type_custom_halma) return null;
        for (HalmaParams set : HalmaParams.store.list())
            if (set.getId() == HalmaParams.store.getSelected() && set.getSize() != 8) return BuilderPresenter.gridMode(set.getSize());
        return null;
    }

    public int getState() {
        // Reads the stored state fresh each time rather than caching it. requireNonNull throws if
        // the presenter has no context, and a missing or non-numeric value gives 0.
        final String value = mPreferences.getString(Objects.requireNonNull(presenter.getContext()).getString(R.string.key_state), null);
        final Integer state = value == null ? null : StringsKt.toIntOrNull(value);
        return state == null ? 0 : state;
    }
}
