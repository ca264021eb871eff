package cab.shashki.app.service

import app.engine.ChessEngine
import app.engine.Game
import app.engine.HalmaGame
import app.engine.bridge.CFourBoard
import app.engine.bridge.cfour.AmazonVariant
import app.engine.bridge.cfour.AntichessVariant
import app.engine.bridge.cfour.BreakthroughVariant
import app.engine.bridge.cfour.CFourNotation
import app.engine.bridge.cfour.CapablancaVariant
import app.engine.bridge.cfour.FairyEngine
import app.engine.bridge.cfour.ChaturangaVariant
import app.engine.bridge.cfour.HordesVariant
import app.engine.bridge.cfour.JanggiVariant
import app.engine.bridge.cfour.JesonmorVariant
import app.engine.bridge.cfour.MakrukVariant
import app.engine.bridge.cfour.MinichessVariant
import app.engine.bridge.cfour.NightriderVariant
import app.engine.bridge.cfour.ShatarVariant
import app.engine.uci.UciEngine
import app.engine.ucci.UcciEngine
import app.engine.usi.ShogiGame
import app.engine.usi.UsiEngine
import cab.shashki.app.R
import cab.shashki.app.ShashkiApp
import cab.shashki.app.db.entities.HalmaParams
import cab.shashki.cpp.CppGame
import cab.shashki.othello.ZebraEngine
import f.a.engine.Draughts
import f.a.engine.EngineGame
import f.a.engine.GameVariants
import java.io.File

/**
 * The program's game types and the engines behind them. A game's id is its [GameKind] id for the
 * kinds, else the R.string.type_* id of its type; its caption, stored under key_type, is the kind's
 * name, else the type's resource name.
 */
object EngineRegistry {
    /** The engines; the id is what a saved game stores and what CppGame.get receives. */
    enum class GameKind(val id: Int) {
        Default(0), KestoG(1), Brazil(2), Pool(3), Checkers(4), Italian(5), Thai(6), Czech(7), Portugal(8),
        Filipino(9), Jamaican(10), Mozambican(11), Tanzanian(12), Canadian(13), Turkish(14), Reversi(15),
        International(16), Frisian(17), Killer(18), Antidraughts(19), Breakthrough(20), Chess(21), Carballo(22), UCI(23);

        fun caption(): String = name
    }

    private val kindTypes = mapOf(
        GameKind.Default to R.string.type_russian_draughts, GameKind.KestoG to R.string.type_russian_draughts,
        GameKind.Brazil to R.string.type_brazil, GameKind.Pool to R.string.type_pool_checkers,
        GameKind.Checkers to R.string.type_checkers, GameKind.Italian to R.string.type_italian,
        GameKind.Thai to R.string.type_thai, GameKind.Czech to R.string.type_czech,
        GameKind.Portugal to R.string.type_portugal, GameKind.Filipino to R.string.type_filipino,
        GameKind.Jamaican to R.string.type_jamaican, GameKind.Mozambican to R.string.type_mozambican,
        GameKind.Tanzanian to R.string.type_tanzanian, GameKind.Canadian to R.string.type_canadian,
        GameKind.Turkish to R.string.type_turkish, GameKind.Reversi to R.string.type_reversi,
        GameKind.International to R.string.type_international, GameKind.Frisian to R.string.type_frisian,
        GameKind.Killer to R.string.type_killer, GameKind.Antidraughts to R.string.type_antidraughts,
        GameKind.Breakthrough to R.string.type_bt, GameKind.Chess to R.string.type_chess,
        GameKind.Carballo to R.string.type_chess, GameKind.UCI to R.string.type_chess
    )

    /** The types played by an engine of their own rather than a [GameKind]: their id is the type. */
    private val engineTypes = listOf(
        R.string.type_shogi, R.string.type_xiangqi, R.string.type_jesonmor, R.string.type_antichess,
        R.string.type_horde, R.string.type_capablanca, R.string.type_c4, R.string.type_minichess,
        R.string.type_chaturanga, R.string.type_shatar, R.string.type_makruk, R.string.type_janggi,
        R.string.type_bt_chess, R.string.type_nightrider, R.string.type_amazon,
        R.string.type_custom_chess, R.string.type_custom_halma,
        R.string.type_ugolki_3x4, R.string.type_ugolki_3x3, R.string.type_ugolki_4x4, R.string.type_ugolki_10, R.string.type_ugolki_mini
    )

    private val tenByTen = mapOf(
        R.string.type_international to GameVariants.Variant.ScanNormal, R.string.type_frisian to GameVariants.Variant.ScanFrisian,
        R.string.type_killer to GameVariants.Variant.ScanKiller, R.string.type_antidraughts to GameVariants.Variant.ScanAnti,
        R.string.type_bt to GameVariants.Variant.ScanBT
    )

    private fun kindOf(id: Int) = GameKind.values().firstOrNull { it.id == id } ?: GameKind.values().firstOrNull { kindTypes[it] == id }

    /** R.string.type_* name of a game id (or of a type, which is its own name); 0 for an id of no game type. */
    fun getTypeNameRes(type: Int): Int = GameKind.values().firstOrNull { it.id == type }?.let { kindTypes.getValue(it) }
        ?: if (type in engineTypes || type in kindTypes.values) type else 0

    /** A type id that no engine kind or type has is a game played over a connection. */
    fun isMultiplayerEngine(type: Int?): Boolean = type == null || getTypeNameRes(type) == 0

    fun isKnownEngine(id: Int): Boolean = getTypeNameRes(id) != 0

    fun getCaption(id: Int): String = modeOf(id)?.let { getCaption(id - it.offset) + it.suffix }
        ?: GameKind.values().firstOrNull { it.id == id }?.caption() ?: ShashkiApp.getInstance().resources.getResourceEntryName(id)

    fun getTypeId(caption: String): Int = Mode.values().firstOrNull { caption.endsWith(it.suffix) }
        ?.let { getTypeId(caption.removeSuffix(it.suffix)) + it.offset }
        ?: GameKind.values().firstOrNull { it.caption() == caption }?.id
        ?: ShashkiApp.getInstance().resources.getIdentifier(caption, "string", ShashkiApp.getInstance().packageName)

    fun getTitleResByCaption(caption: String): Int = getTitle(getTypeId(caption))

    /** Xiangqi and janggi are played by red and black. */
    fun isRedSide(id: Int?): Boolean = id != null && getTypeNameRes(id) in arrayOf(R.string.type_xiangqi, R.string.type_janggi)

    /** False where the dark side moves first. */
    fun whiteMovesFirst(id: Int?): Boolean = id == null ||
        getTypeNameRes(id) !in arrayOf(R.string.type_checkers, R.string.type_pool_checkers, R.string.type_reversi, R.string.type_shogi)

    /**
     * Whether the side that moves first stands at the top of the unturned board, so that the board is turned for
     * the one who plays it: no type's does, every start position here (the draughts stand-in's, the engines') has it
     * at the bottom (rank 1).
     */
    fun isPlayerSide(id: Int?): Boolean = false

    /** Clocks run for games against the computer or on one device, not for connection games. */
    fun supportsTimeControl(id: Int): Boolean = isKnownEngine(id)

    fun isTimeUnsupported(id: Int): Boolean = !supportsTimeControl(id)

    /** The main screen's title for a game id: its type's name. */
    fun getTitleRes(id: Int): Int = getTitle(id)

    /** The rules of a game type (or game id), without an engine program behind them where the type has such rules. */
    fun createGame(type: Int): Game {
        modeOf(type)?.let { return createGame(type - it.offset) }
        val typeRes = getTypeNameRes(type)
        return when (typeRes) {
            R.string.type_chess -> CFourBoard(1)
            R.string.type_shogi -> ShogiGame()
            in tenByTen -> Draughts(tenByTen.getValue(typeRes))
            in engineTypes -> createEngine(typeRes) { _, _, _, _ -> }
            0 -> throw IllegalArgumentException("no rules for game type $type")
            else -> CppGame.get(kindOf(type)!!.id, 1, null)
        }
    }

    /** The engine that plays a game id; one that is a [ChessEngine] also analyses, reporting its lines to the listener. */
    fun createEngine(id: Int, listener: ChessEngine.InfoListener): Game = when (val typeRes = getTypeNameRes(id)) {
        R.string.type_shogi -> UsiEngine(8, listener)
        R.string.type_xiangqi -> UcciEngine(8, listener)
        R.string.type_jesonmor -> JesonmorVariant(8, listener)
        R.string.type_antichess -> AntichessVariant(8, listener)
        R.string.type_horde -> HordesVariant(8, listener)
        R.string.type_capablanca -> CapablancaVariant(8, listener)
        R.string.type_c4 -> CFourNotation(8, listener)
        R.string.type_minichess -> MinichessVariant(8, listener)
        R.string.type_chaturanga -> ChaturangaVariant(8, listener)
        R.string.type_shatar -> ShatarVariant(8, listener)
        R.string.type_makruk -> MakrukVariant(8, listener)
        R.string.type_janggi -> JanggiVariant(8, listener)
        R.string.type_bt_chess -> BreakthroughVariant(8, listener)
        R.string.type_nightrider -> NightriderVariant(8, listener)
        R.string.type_amazon -> AmazonVariant(8, listener)
        R.string.type_reversi -> ZebraEngine(listener)
        R.string.type_custom_chess -> customChess(listener)
        R.string.type_custom_halma -> customHalma()
        R.string.type_ugolki_3x4, R.string.type_ugolki_3x3, R.string.type_ugolki_4x4, R.string.type_ugolki_10,
        R.string.type_ugolki_mini -> ugolki(typeRes)
        R.string.type_chess -> if (id == GameKind.Carballo.id) CFourBoard(8) else
            UciEngine(8, listener, true, if (id == GameKind.UCI.id) UciEngine.EngineType.CustomUCI else UciEngine.EngineType.Stockfish)
        in tenByTen -> EngineGame(8, tenByTen.getValue(typeRes), listener)
        else -> CppGame.get(kindOf(id)!!.id, 8, listener)
    }

    /** A game of the id's type set to its start position and the moves played from it. */
    fun restoreGame(id: Int?, start: String?, moves: List<String>): Game =
        createGame(id ?: GameKind.Default.id).also { setPositionMoves(it, start, moves) }

    /**
     * Sets the game to the start position (its own when null) and plays the first [ply] moves;
     * without [fromStart] the moves are played on the game as it stands.
     */
    fun setPositionMoves(game: Game, start: String?, moves: List<String>, ply: Int = moves.size, fromStart: Boolean = true) {
        if (fromStart) {
            if (start == null) game.resetGame() else game.setPosition(start)
        }
        moves.take(ply).forEach { game.makeMove(it) }
    }

    /** R.string.type_* name of a type caption (the key_type value); 0 for none. */
    fun getTypeNameRes(caption: String?): Int = if (caption == null) 0 else getTitleResByCaption(caption)

    /** The settings turn the board by this when the mode is set: true where the side that starts stands at the top. */
    fun isRotatable(caption: String?): Boolean = isPlayerSide(caption?.let { getTypeId(it) })

    /** Types drawn on the plain square board, the one that may show a board image or the simple board. */
    fun supportsCustomBoard(caption: String?): Boolean = getTypeNameRes(caption) !in arrayOf(
        R.string.type_ugolki_mini, R.string.type_laska, R.string.type_minichess, R.string.type_jesonmor,
        R.string.type_capablanca, R.string.type_c4, R.string.type_shogi, R.string.type_towers, R.string.type_xiangqi,
        R.string.type_janggi, R.string.type_canadian, R.string.type_malaysian, R.string.type_sri, R.string.type_international,
        R.string.type_frisian, R.string.type_killer, R.string.type_antidraughts, R.string.type_bt
    )

    /** A game played over a connection: its id is its type's id plus the mode's offset, its caption the type's with the mode's suffix. */
    private enum class Mode(val offset: Int, val suffix: String) { Bluetooth(100000, "@bluetooth"), Wifi(200000, "@wifi"), Fire(300000, "@online") }

    private fun modeOf(id: Int?): Mode? = Mode.values().firstOrNull { id != null && isKnownEngine(id - it.offset) }

    fun bluetoothMode(id: Int): Int = id + Mode.Bluetooth.offset

    fun wifiMode(id: Int): Int = id + Mode.Wifi.offset

    fun fireMode(id: Int): Int = id + Mode.Fire.offset

    fun isNetworkGame(id: Int): Boolean = modeOf(id) != null

    /** A game id a connection game may take: a known engine's, also with a connection mode. */
    fun isEngineSupported(id: Int): Boolean = isKnownEngine(id) || isNetworkGame(id)

    fun isWifiGame(id: Int): Boolean = modeOf(id) == Mode.Wifi

    fun isFireGame(id: Int): Boolean = modeOf(id) == Mode.Fire

    /** An online game may be hidden from the menu. */
    fun isHidden(id: Int): Boolean = isFireGame(id)

    /** The title of a game, also of one played over a connection. */
    fun getTitle(id: Int): Int = getTypeNameRes(modeOf(id)?.let { id - it.offset } ?: id)

    /** Games whose engine analyses (the built-in chess engine does not) and shows its lines as hints. */
    fun isAnalysable(id: Int): Boolean = isKnownEngine(id) && id != GameKind.Carballo.id

    fun showHintsFor(id: Int): Boolean = isAnalysable(id)

    /** Fairy-Stockfish playing the fairy-chess variant selected in the custom list, from its variants.ini section. */
    fun customChess(listener: ChessEngine.InfoListener): Game = FairyRepository.get(FairyRepository.currentId ?: "")!!.let { engine ->
        val ini = File(ShashkiApp.getInstance().filesDir, "fairy/variants.ini").apply { writeText(FairyRepository.ini(engine)) }
        FairyEngine(FairyEngine.Variant.Chaturanga, 8, listener, engine.config.variant!! to ini.path)
    }

    /** The set a custom type plays, as selected in its list; null for the other types. */
    fun selectedSet(id: Int): Any? = when (getTypeNameRes(id)) {
        R.string.type_custom_chess -> FairyRepository.currentId
        R.string.type_custom_halma -> HalmaParams.store.selected
        else -> null
    }

    /** Ugolki from its start position (one character a square, then the side to move), played by the halma rules. */
    private fun ugolki(type: Int): Game = DateFormats.instance.positionForKey(type).let { start ->
        val side = Math.sqrt(start.length - 1.0).toInt()
        HalmaGame(side, 0, start.dropLast(1).chunked(side).joinToString("/") + " " + start.last())
    }

    /** The halma set selected in its list, played by its rules. */
    fun customHalma(): Game = HalmaParams.store.list().first { it.id == HalmaParams.store.selected }.let { HalmaGame(it.size, it.outMoves, it.position + " w") }
}
