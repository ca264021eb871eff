package cab.shashki.app.service

import app.engine.Game
import app.engine.usi.ShogiGame
import cab.shashki.app.R

/** The program's game types and the engines behind them. */
object EngineRegistry {
    /** The engines; the id is what a saved game stores and what CppGame.get receives. */
    enum class GameKind(val id: Int) {
        Default(0), KestoG(1), Brazil(2), Pool(3), Checkers(4), Italian(5), Thai(6), Czech(7), Portugal(8),
        Filipino(9), Jamaican(10), Mozambican(11), Tanzanian(12), Canadian(13), Turkish(14), Reversi(15),
        International(16), Frisian(17), Killer(18), Antidraughts(19), Breakthrough(20), Chess(21), Carballo(22), UCI(23)
    }

    /** The rules board of a game type, [typeRes] being its R.string.type_* name. */
    fun createGame(typeRes: Int): Game = when (typeRes) {
        R.string.type_shogi -> ShogiGame()
        else -> throw IllegalArgumentException("no rules for game type $typeRes")
    }
}
