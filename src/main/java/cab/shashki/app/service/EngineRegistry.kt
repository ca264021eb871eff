package cab.shashki.app.service

import app.engine.ChessEngine
import app.engine.Game
import app.engine.bridge.CFourBoard
import cab.shashki.app.R
import cab.shashki.cpp.CppGame

/** The program's game types and the engines behind them. */
object EngineRegistry {
    /** The engines; the id is what a saved game stores and what CppGame.get receives. */
    enum class GameKind(val id: Int) {
        Default(0), KestoG(1), Brazil(2), Pool(3), Checkers(4), Italian(5), Thai(6), Czech(7), Portugal(8),
        Filipino(9), Jamaican(10), Mozambican(11), Tanzanian(12), Canadian(13), Turkish(14), Reversi(15),
        International(16), Frisian(17), Killer(18), Antidraughts(19), Breakthrough(20), Chess(21), Carballo(22), UCI(23)
    }

    /** R.string.type_* name of a saved game's type id (a [GameKind] id); 0 for an id of no game type. */
    fun getTypeNameRes(type: Int): Int = when (type) {
        GameKind.Default.id, GameKind.KestoG.id -> R.string.type_russian_draughts
        GameKind.Brazil.id -> R.string.type_brazil
        GameKind.Pool.id -> R.string.type_pool_checkers
        GameKind.Checkers.id -> R.string.type_checkers
        GameKind.Italian.id -> R.string.type_italian
        GameKind.Thai.id -> R.string.type_thai
        GameKind.Portugal.id -> R.string.type_portugal
        GameKind.Filipino.id -> R.string.type_filipino
        GameKind.Jamaican.id -> R.string.type_jamaican
        GameKind.Mozambican.id -> R.string.type_mozambican
        GameKind.Canadian.id -> R.string.type_canadian
        GameKind.Turkish.id -> R.string.type_turkish
        GameKind.Reversi.id -> R.string.type_reversi
        GameKind.International.id -> R.string.type_international
        GameKind.Frisian.id -> R.string.type_frisian
        GameKind.Killer.id -> R.string.type_killer
        GameKind.Antidraughts.id -> R.string.type_antidraughts
        GameKind.Breakthrough.id -> R.string.type_bt
        GameKind.Chess.id, GameKind.UCI.id -> R.string.type_chess
        else -> 0
    }

    /** A type id that no engine kind has is a game played over a connection. */
    fun isMultiplayerEngine(type: Int?): Boolean = GameKind.values().none { it.id == type }

    /** The game id of a caption (stored under key_type): a kind's name. */
    fun getTypeId(caption: String): Int = GameKind.valueOf(caption).id

    /** The engine that plays a game id. */
    fun createEngine(id: Int, listener: ChessEngine.InfoListener?): Game = when (id) {
        GameKind.Carballo.id -> CFourBoard(8)
        GameKind.Default.id -> CppGame.get(id, 8, listener)
        else -> throw IllegalArgumentException("no engine for game $id")
    }
}
