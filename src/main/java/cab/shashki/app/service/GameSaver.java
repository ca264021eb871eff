/*
 * Moves game data between the default preferences, the game database and the engine.
 * saveGameElement takes a stored game, passes its result to the engine and copies its settings
 * into the preferences. saveGameRecord goes the other way, building a database row from the engine
 * and those same preferences. A per-game-id "last save" entry links the two: while it is set, the
 * next saveGameRecord for that id rewrites that row instead of inserting a new one.
 */
package cab.shashki.app.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Collection;

public final class GameSaver {
    public static final GameSaver INSTANCE = new GameSaver();
    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShashkiApp.Companion.getInstance());

    private GameSaver() {
    }

    private final int getLastSaveId(int id) {
        // The key is the prefix plus the id, e.g. id 3 reads "pref_last_save_id3"; -1 means there
        // is no row to rewrite.
        return prefs.getInt(Intrinsics.stringPlus("pref_last_save_id", Integer.valueOf(id)), -1);
    }

    private final void setLastSaveId(int id, int playerId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Intrinsics.stringPlus("pref_last_save_id", Integer.valueOf(id)), playerId);
        editor.apply();
    }

    public final void clearLastSaveId(int id) {
        setLastSaveId(id, -1);
    }

    public final void saveGameElement(Context ctx, GameState element, GameEngine engine) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(element, "element");
        String note = element.getGame().getNote();
        if (note == null) {
            note = "";
        }
        if (engine != null) {
            engine.notifyResult(element.getGame().getCount(), note, element.getMoves(), element.getGame().getMode(), element.getGame().getStage());
        }
        // Single-device games restore every setting; multiplayer ones only reset the state and may
        // change the type.
        if (!EngineRegistry.INSTANCE.isMultiplayerEngine(element.getGame().getCount())) {
            Collection<?> history = element.getHistory();
            // With no history, the game's own playerId becomes the row to rewrite; otherwise the
            // link is cleared and the next save inserts a new row.
            if (history == null || history.isEmpty()) {
                setLastSaveId(element.getGame().getCount(), element.getGame().getPlayerId());
            } else {
                clearLastSaveId(element.getGame().getCount());
            }
            prefs.edit()
                    .putBoolean(ctx.getString(R.string.key_time_control), element.getGame().isActive())
                    .putString(ctx.getString(R.string.key_state), String.valueOf(element.getGame().getBonus()))
                    .putString(ctx.getString(R.string.key_type), EngineRegistry.INSTANCE.getCaption(element.getGame().getCount()))
                    .putInt(ctx.getString(R.string.key_diff), element.getGame().getLimit())
                    .putInt(ctx.getString(R.string.key_time), element.getGame().getPenalty())
                    .apply();
            // Bonus 0 together with kind 0 leaves the rotate setting untouched.
            if (element.getGame().getBonus() == 0 && element.getGame().getKind() == 0) {
                return;
            }
            boolean rotate;
            // Kind 2 rotates and kind 1 does not (saveGameRecord stores 2 for tutorials). For kind
            // 0, rotation holds when isPlayerSide equals bonus == 2: true with bonus 2 rotates,
            // true with bonus 1 does not.
            if (element.getGame().getKind() != 0) {
                rotate = element.getGame().getKind() == 2;
            } else {
                rotate = EngineRegistry.INSTANCE.isPlayerSide(Integer.valueOf(element.getGame().getCount())) == (element.getGame().getBonus() == 2);
            }
            prefs.edit().putBoolean(ctx.getString(R.string.key_rotate), rotate).apply();
            return;
        }
        prefs.edit().putString(ctx.getString(R.string.key_state), "0").apply();
        int index = EngineRegistry.INSTANCE.getTitle(element.getGame().getCount());
        String string = ctx.getString(R.string.pref_ai_type_default);
        // The stored type is mapped back to an id, falling back to the default type; nothing
        // changes when its title resource already matches this game's.
        int other = EngineRegistry.INSTANCE.getTypeId(prefs.getString(ctx.getString(R.string.key_type), string));
        if (index == EngineRegistry.INSTANCE.getTypeNameRes(Integer.valueOf(other))) {
            return;
        }
        // A connection game stores its type without the connection: "International@bluetooth" gives "International".
        String caption = index == 0 ? string : StringsKt.substringBefore(EngineRegistry.INSTANCE.getCaption(element.getGame().getCount()), "@", string);
        prefs.edit().putString(ctx.getString(R.string.key_type), caption).apply();
    }

    public final boolean saveGameRecord(Context context, GameEngine service, boolean isTutorial) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(service, "service");
        // Nothing to save when no move was made from the default start position
        if (service.getHistory().length == 0
                && Intrinsics.areEqual(service.getStartPosition(), EngineRegistry.INSTANCE.createGame(service.getGameId()).getStartPosition())) {
            return false;
        }
        int count = service.getGameId();
        int[] timeS = service.getMoveTimes();
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        // The start position goes into note and the current position into title, with the two move
        // times in mode and stage.
        SessionInfo sp = new SessionInfo();
        sp.setNote(service.getStartPosition());
        sp.setTitle(service.getPosition());
        sp.setMode(timeS[0]);
        sp.setStage(timeS[1]);
        sp.setCount(count);
        SharedPreferences prefs2 = prefs;
        String string = prefs2.getString(context.getString(R.string.key_state), null);
        Integer parsed;
        int bonus;
        // A missing or non-numeric state such as "x" gives bonus 2.
        if (string != null && (parsed = StringsKt.toIntOrNull(string)) != null) {
            bonus = parsed;
        } else {
            bonus = 2;
        }
        sp.setBonus(bonus);
        // Defaults when unset are limit 8, penalty 1000 and active true.
        sp.setLimit(prefs2.getInt(context.getString(R.string.key_diff), 8));
        sp.setPenalty(prefs2.getInt(context.getString(R.string.key_time), 1000));
        sp.setActive(prefs2.getBoolean(context.getString(R.string.key_time_control), true));
        sp.setKind(isTutorial ? 2 : 1);
        int existingId = getLastSaveId(count);
        String[] moves = service.getHistory();
        // A fresh row takes the first id the insert returns; a linked row is updated in place
        // under its id.
        if (existingId == -1) {
            existingId = (int) dao.insertPositions(sp)[0].longValue();
        } else {
            sp.setPlayerId(existingId);
            dao.updatePositions(sp);
        }
        int length = moves.length;
        // Writes one MoveRecord per move, keyed by save id and position in the history.
        for (int i = 0; i < length; i++) {
            dao.insertLines(new MoveRecord(existingId, i, moves[i]));
        }
        // Links this game id to the row so the next save rewrites it.
        setLastSaveId(count, existingId);
        return true;
    }
}
