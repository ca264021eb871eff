/*
 * Keeps a saved game filter as a row of the Room table Filter and applies it to lists of
 * GameState. filterGames tests each game against seven conditions: type group, AI mode, lower and
 * upper start-time bounds, opening moves, custom position and multiplayer engine, with the
 * bitmasks in type and ai choosing which groups and modes pass. A game passes when all seven hold,
 * and inverse flips that outcome. The result is a new list in input order, leaving the input list
 * unchanged.
 */
package cab.shashki.app.db.game;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import cab.shashki.app.R;
import cab.shashki.app.service.EngineRegistry;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Entity(tableName = "Filter")
public final class GameFilter {
    /**
     * Bitmask of game-type groups; the exact value 1 means all types.
     */
    private int type;
    @NotNull
    private String name;
    @NotNull
    private String moves;
    @Nullable
    private Long from;
    @Nullable
    private Long to;
    /**
     * Bitmask of AI modes; 15 sets all four bits that filterGames tests.
     */
    private int ai;
    private boolean multiplayer;
    private boolean customPosition;
    private boolean inverse;
    /**
     * With autoGenerate, an id of 0 lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    /**
     * Mask 1023 sets all ten default bits, giving type 1, name "", moves "", no time bounds, ai
     * 15, all flags false and id 0. A new filter therefore matches every game whose bonus is 0 to
     * 3.
     */
    public GameFilter() {
        this(0, null, null, null, null, 0, false, false, false, 0, 1023, null);
    }

    public GameFilter(int type, @NotNull String name, @NotNull String moves,
                      @Nullable Long from, @Nullable Long to, int ai,
                      boolean multiplayer, boolean customPosition,
                      boolean inverse, int id) {
        this.type = type;
        this.name = name;
        this.moves = moves;
        this.from = from;
        this.to = to;
        this.ai = ai;
        this.multiplayer = multiplayer;
        this.customPosition = customPosition;
        this.inverse = inverse;
        this.id = id;
    }

    /**
     * Mask bit 2^k replaces parameter k+1 with its default, from 1 for type up to 512 for id. The
     * defaults are 1 for type, "" for name and moves, null for from and to, 15 for ai, false for
     * the three flags and 0 for id.
     */
    public GameFilter(int type, String name, String moves, Long from, Long to,
                      int ai, boolean multiplayer, boolean customPosition,
                      boolean inverse, int id, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 1 : type,
                (mask & 2) != 0 ?
                        "" : name,
                (mask & 4) != 0 ?
                        "" : moves, (mask & 8) != 0 ?
                        null : from, (mask & 16) != 0 ? null : to,
                (mask & 32) != 0 ?
                        15 : ai,
                (mask & 64) != 0 ?
                        false : multiplayer,
                (mask & 128) != 0 ?
                        false : customPosition,
                (mask & 256) != 0 ?
                        false : inverse,
                (mask & 512) != 0 ? 0 : id);
    }

    @NotNull
    public final List<String> getMoveList() {
        // Splits on single spaces. An empty moves string yields one empty element, so filterGames
        // checks the length first; otherwise that element would have to equal the game's first
        // move.
        return StringsKt.split(moves, new char[]{' '}, false, 0);
    }

    public final int getAi() {
        return ai;
    }

    public final boolean isCustomPosition() {
        return customPosition;
    }

    @Nullable
    public final Long getFrom() {
        return from;
    }

    public final int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GameFilter)) {
            return false;
        }
        GameFilter that = (GameFilter) o;
        // id takes part, so two filters with the same settings but different ids are unequal.
        return type == that.type &&
                Intrinsics.areEqual(name, that.name) && Intrinsics.areEqual(moves, that.moves) &&
                Intrinsics.areEqual(from, that.from) && Intrinsics.areEqual(to, that.to) && ai == that.ai
                && multiplayer == that.multiplayer &&
                customPosition == that.customPosition &&
                inverse == that.inverse && id == that.id;
    }

    public final boolean isInverse() {
        return inverse;
    }

    @NotNull
    public final String getMoves() {
        return moves;
    }

    public final boolean isMultiplayer() {
        return multiplayer;
    }

    @Override
    public int hashCode() {
        // name and moves are hashed without null checks and must be non-null.
        int result = type;
        result = 31 * result + name.hashCode();
        result = 31 * result + moves.hashCode();
        result = 31 * result + (from == null ? 0 : from.hashCode());
        result = 31 * result + (to == null ? 0 : to.hashCode());
        result = 31 * result + ai;
        result = 31 * result + (multiplayer ? 1 : 0);
        result = 31 * result + (customPosition ? 1 : 0);
        result = 31 * result + (inverse ? 1 : 0);
        result = 31 * result + id;
        return result;
    }

    @NotNull
    public final String getName() {
        return name;
    }

    @Nullable
    public final Long getTo() {
        return to;
    }

    public final int getType() {
        return type;
    }

    public final List<GameState> filterGames(List<GameState> games) {
        ArrayList list = new ArrayList();
        for (GameState gameState : games) {
            // typeRes is the string resource id that EngineRegistry gives for the game's count,
            // compared below with the type ids of each group. For type 12 (4 | 8) only Russian and
            // Brazilian draughts pass, type 0 passes nothing, and for type 3 bit 1 has no effect,
            // so only the chess-like group passes.
            int typeRes = EngineRegistry.INSTANCE.getTypeNameRes(gameState.getGame().getCount());
            // a type mask of 1 admits every game; otherwise each set bit admits one group of game types
            boolean typeMatches = !(getType() != 1 && ((getType() & 2) == 0 ||
                    typeRes != R.string.type_chess &&
                    typeRes != R.string.type_xiangqi &&
                    typeRes != R.string.type_shogi &&
                    typeRes != R.string.type_janggi &&
                    typeRes != R.string.type_makruk &&
                    typeRes != R.string.type_antichess &&
                    typeRes != R.string.type_horde &&
                    typeRes != R.string.type_nightrider &&
                    typeRes != R.string.type_minichess &&
                    typeRes != R.string.type_amazon &&
                    typeRes != R.string.type_chaturanga &&
                    typeRes != R.string.type_jesonmor &&
                    typeRes != R.string.type_shatar &&
                    typeRes != R.string.type_capablanca &&
                    typeRes != R.string.type_bt_chess) &&
                    ((getType() & 4) == 0 ||
                            typeRes != R.string.type_russian_draughts) &&
                    ((getType() & 8) == 0 ||
                            typeRes != R.string.type_brazil) &&
                    ((getType() & 16) == 0 || typeRes != R.string.type_checkers) &&
                    ((getType() & 32) == 0 || typeRes != R.string.type_pool_checkers) &&
                    ((getType() & 64) == 0 || typeRes != R.string.type_poddavki) &&
                    ((getType() & 1024) == 0 ||
                            typeRes != R.string.type_turkish &&
                            typeRes != R.string.type_armenian &&
                            typeRes != R.string.type_greek &&
                            typeRes != R.string.type_gothic) &&
                    ((getType() & 2048) == 0 ||
                            typeRes != R.string.type_thai) &&
                    ((getType() & 128) == 0 ||
                            typeRes != R.string.type_antidraughts &&
                            typeRes != R.string.type_international &&
                            typeRes != R.string.type_bt &&
                            typeRes != R.string.type_frisian &&
                            typeRes != R.string.type_killer) &&
                    ((getType() & 8192) == 0 ||
                            typeRes != R.string.type_canadian &&
                            typeRes != R.string.type_malaysian &&
                            typeRes != R.string.type_sri)
                    && ((getType() & 256) == 0 ||
                    typeRes != R.string.type_ugolki_10 &&
                    typeRes != R.string.type_ugolki_4x4 &&
                    typeRes != R.string.type_ugolki_3x3 &&
                    typeRes != R.string.type_ugolki_3x4 &&
                    typeRes != R.string.type_ugolki_mini) &&
                    ((getType() & 4096) == 0 ||
                            typeRes != R.string.type_spanish &&
                            typeRes != R.string.type_italian &&
                            typeRes != R.string.type_jamaican &&
                            typeRes != R.string.type_filipino &&
                            typeRes != R.string.type_portugal &&
                            typeRes != R.string.type_mozambican &&
                            typeRes != R.string.type_argentinian) &&
                    ((getType() & 512) == 0 ||
                            typeRes != R.string.type_reversi &&
                            typeRes != R.string.type_laska &&
                            typeRes != R.string.type_towers &&
                            typeRes != R.string.type_columns &&
                            typeRes != R.string.type_c4 &&
                            typeRes != R.string.type_stavropol));
            // bonus picks the ai bit: 2 needs bit 1, 1 needs bit 2, 0 needs bit 4 and 3 needs bit
            // 8, while any other bonus fails. For example, ai 5 (1 | 4) admits bonus 2 and 0.
            int aiMode = gameState.getGame().getBonus();
            boolean ok1 = aiMode == 2 && (getAi() & 1) != 0
                    || aiMode == 1 && (getAi() & 2) != 0
                    || aiMode == 3 && (getAi() & 8) != 0
                    || aiMode == 0 && (getAi() & 4) != 0;
            // from is an inclusive lower bound on the game's start time; null means no bound.
            boolean ok2 = getFrom() == null ||
                    getFrom() <= gameState.getGame().getStartTime();
            // to allows 999 more: with to 10000, a start time of 10998 passes and 10999 fails;
            // null means no bound.
            boolean ok3 = getTo() == null ||
                    getTo() + 999 > gameState.getGame().getStartTime();

            // An empty moves string turns the move check off.
            boolean ok4 = getMoves().length() == 0;
            if (!ok4) {
                List<String> moveList = getMoveList();
                // Holds one Boolean per filter move, true when the game's move at the same index
                // equals it. getOrNull gives null past the game's end, so a filter longer than the
                // game fails: filter "a b" passes for game moves [a, b, c] and fails for [a].
                Collection<Boolean> matches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(moveList, 10));
                int index = 0;
                for (String ms : moveList) {
                    // throwIndexOverflow throws if the counter wraps negative past
                    // Integer.MAX_VALUE.
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }

                    int moveIndex = index++;

                    matches.add(Intrinsics.areEqual(CollectionsKt.getOrNull(gameState.getMoves(), moveIndex), ms));
                }
                // every filter move must equal the game's move at the same position
                ok4 = true;
                for (Boolean match : matches) {
                    if (!match) {
                        ok4 = false;
                        break;
                    }
                }
            }

            // When set, the game must report isFlagged(); when unset, every game passes.
            boolean ok5 = !isCustomPosition() ||
                    (isCustomPosition() && gameState.isFlagged());

            // When set, EngineRegistry must report the game's engine as multiplayer; when unset,
            // every game passes.
            boolean ok6 = !isMultiplayer() ||
                    (isMultiplayer() && EngineRegistry.INSTANCE.isMultiplayerEngine(gameState.getGame().getCount()));

            boolean ok = typeMatches && ok4 && ok2 && ok3 && ok5 && ok6 && ok1;

            // XOR with inverse: false keeps games where ok holds and true keeps those where it
            // fails. With inverse set, a default filter keeps only games whose bonus is outside 0
            // to 3.
            if (isInverse() ^ ok) {
                list.add(gameState);
            }
        }

        return (List) list;
    }

    public final void setAi(int ai) {
        this.ai = ai;
    }

    public final void setCustomPosition(boolean customPosition) {
        this.customPosition = customPosition;
    }

    public final void setFrom(@Nullable Long from) {
        this.from = from;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public final void setMoves(@NotNull String moves) {
        this.moves = moves;
    }

    public final void setMultiplayer(boolean multiplayer) {
        this.multiplayer = multiplayer;
    }

    public final void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String toString() {
        return "Filter(type=" + type + ", name=" + name +
                ", moves=" + moves + ", from=" + from + ", to=" + to
                + ", ai=" + ai + ", multiplayer=" + multiplayer +
                ", customPosition=" + customPosition + ", inverse=" +
                inverse + ", id=" + id + ')';
    }

    public final void setTo(@Nullable Long to) {
        this.to = to;
    }

    public final void setType(int type) {
        this.type = type;
    }
}
