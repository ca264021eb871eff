/*
 * Builds the rules screen content for each of three game types: a header followed by sections,
 * each holding demo rules that play moves as lines on a board. describe picks the section list by
 * type id, and params gives the matching board settings, so a caller passes the same id to both.
 * Positions are written with at, move demos with moves, and the closing capture or crowning
 * samples with captured and crowned.
 */
package cab.shashki.app.ui.help

import cab.shashki.app.R
import cab.shashki.app.game.DeviceInfoFormatter
import cab.shashki.app.pieces.PieceSets
import cab.shashki.app.ui.custom.board.BoardTypes
import cab.shashki.app.ui.custom.board.PieceRules

/** The rules of each game type: sections of short texts, each shown by demos on a board. */
object RulesModel {
    class Description(val items: List<Item>)
    sealed class Item
    /**
     * The rule field carries the game type id that describe was given, next to the rules title
     * string.
     */
    class Header(val title: Int, val rule: Int) : Item()
    class Section(val title: Int, val rules: List<Rule>) : Item()

    /** A demo: its position, the time it stays alone, then its samples one after another. */
    class Rule(val position: String, val delay: Int, val samples: List<Sample>)
    /**
     * The optional parts default to null; each sample built here fills just one of lines, texts or
     * highlights.
     */
    class Sample(
        val delay: Int,
        val lines: List<PieceRules.LineHighlight>? = null,
        val texts: List<Text>? = null,
        val highlights: List<Highlight>? = null
    )
    class Text(val square: String, val args: List<String>)

    /** A square coloured by state (a colour), the squares marked with a dot, and a number on it. */
    class Highlight(val state: Int, val square: String, val marks: List<String>, val number: Int?)

    /**
     * The order of these ids sets the index RulesPresenter uses for the selected type, and
     * describe treats any other id like the first.
     */
    val types = listOf(R.string.type_russian_draughts, R.string.type_international, R.string.type_checkers)

    /**
     * Highlight states: GOOD numbers the squares of a capture, BAD marks the square a man may not
     * capture back to in the checkers demo.
     */
    private const val GOOD = 0x6000C000
    private const val BAD = 0x60FF0000

    /** A position as ranks from the top; each piece is its square and letter ("c3w"). */
    private fun at(size: Int, vararg pieces: String) = (size downTo 1).joinToString("/") { rank ->
        (0 until size).map { file -> pieces.firstOrNull { it.dropLast(1) == "${'a' + file}$rank" }?.last() ?: '.' }.joinToString("")
    }

    /** Shows each move as a line, one after another. */
    private fun moves(position: String, vararg moves: String, last: Sample? = null) = Rule(position, 800,
        moves.mapIndexed { i, move -> Sample(700, lines = listOf(PieceRules.LineHighlight(DeviceInfoFormatter.Move(move, 0, true), i))) } + listOfNotNull(last))

    /**
     * Numbers the landing squares from 1 in the order given, each with GOOD state and, as dots,
     * the square of the piece taken on the way there; the sample lasts 1500.
     */
    private fun captured(vararg squares: Pair<String, List<String>>) =
        Sample(1500, highlights = squares.mapIndexed { i, (square, marks) -> Highlight(GOOD, square, marks, i + 1) })

    /**
     * Writes K on the square where the man was crowned, as the last sample of a crowning demo.
     */
    private fun crowned(square: String) = Sample(1500, texts = listOf(Text(square, listOf("K"))))

    /**
     * Only the international type gets the INTERNATIONAL grid and every other id NORMAL;
     * coordinates are always on, the first king set is always used, and firstMove is false just
     * for checkers.
     */
    fun params(type: Int) = BoardTypes.Params(
        if (type == R.string.type_international) PieceRules.BoardVariant.INTERNATIONAL else PieceRules.BoardVariant.NORMAL,
        true, PieceSets.INSTANCE.kingSets[0], type != R.string.type_checkers
    )

    /**
     * Any id other than international or checkers, Russian draughts included, takes the else
     * branch, the only one with the crowning-during-capture demo and a second flying-king rule
     * showing a king capture.
     */
    fun describe(type: Int): Description {
        val sections = when (type) {
            // Each moves call yields a Rule that shows its position for 800, then one 700 sample
            // per move whose line carries the move's index, then the optional last sample; two
            // moves and a last give three samples.
            R.string.type_international -> listOf(
                Section(R.string.rule_men_move, listOf(moves(at(10, "e3w"), "e3-d4", "e3-f4"))),
                Section(R.string.rule_men_capture_back, listOf(moves(at(10, "e5w", "f6b", "d4b"), "e5:g7", "e5:c3"))),
                Section(R.string.rule_majority, listOf(moves(at(10, "e3w", "d4b", "f4b", "f6b"), "e3:c5", "e3:g5:e7",
                    last = captured("g5" to listOf("f4"), "e7" to listOf("f6"))))),
                Section(R.string.rule_crown, listOf(moves(at(10, "c9w"), "c9-d10", last = crowned("d10")))),
                Section(R.string.rule_pass_crown, listOf(moves(at(10, "b8w", "c9b", "e9b"), "b8:d10:f8",
                    last = captured("d10" to listOf("c9"), "f8" to listOf("e9"))))),
                Section(R.string.rule_flying_king, listOf(moves(at(10, "e5W"), "e5-j10", "e5-a9", "e5-a1", "e5-h2")))
            )
            // at(8, "c3w") gives eight ranks from 8 down to 1 joined by '/', all dots except rank
            // 3, which reads "..w....." since file c is index 2; a piece on a square off the board
            // is left out, and the first piece naming a square wins.
            R.string.type_checkers -> listOf(
                Section(R.string.rule_men_move, listOf(moves(at(8, "c3w"), "c3-b4", "c3-d4"))),
                Section(R.string.rule_men_capture_forward, listOf(moves(at(8, "d4w", "e5b", "c3b"), "d4:f6",
                    last = Sample(1500, highlights = listOf(Highlight(BAD, "c3", emptyList(), null)))))),
                Section(R.string.rule_capture_compulsory, listOf(moves(at(8, "c3w", "d4b", "f6b"), "c3:e5:g7",
                    last = captured("e5" to listOf("d4"), "g7" to listOf("f6"))))),
                Section(R.string.rule_crown, listOf(moves(at(8, "c7w"), "c7-d8", last = crowned("d8")))),
                Section(R.string.rule_short_king, listOf(moves(at(8, "d4W"), "d4-c5", "d4-e5", "d4-c3", "d4-e3")))
            )
            else -> listOf(
                Section(R.string.rule_men_move, listOf(moves(at(8, "c3w"), "c3-b4", "c3-d4"))),
                Section(R.string.rule_men_capture_back, listOf(moves(at(8, "d4w", "e5b", "c3b"), "d4:f6", "d4:b2"))),
                Section(R.string.rule_capture_compulsory, listOf(moves(at(8, "c3w", "d4b", "f6b"), "c3:e5:g7",
                    last = captured("e5" to listOf("d4"), "g7" to listOf("f6"))))),
                Section(R.string.rule_crown, listOf(moves(at(8, "c7w"), "c7-d8", last = crowned("d8")))),
                Section(R.string.rule_crown_in_capture, listOf(moves(at(8, "b6w", "c7b", "e7b"), "b6:d8", "d8:f6",
                    last = crowned("f6")))),
                Section(R.string.rule_flying_king, listOf(moves(at(8, "d4W"), "d4-h8", "d4-a7", "d4-a1", "d4-g1"),
                    moves(at(8, "b2W", "e5b"), "b2:f6", "b2:g7", "b2:h8")))
            )
        }
        // The Header, holding the type id, goes before the type's sections.
        return Description(listOf<Item>(Header(R.string.rules, type)) + sections)
    }
}
