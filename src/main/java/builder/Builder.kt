package builder

import cab.shashki.app.BasePresenter
import cab.shashki.app.ContextProvider
import cab.shashki.app.db.entities.HalmaParams
import cab.shashki.app.pieces.NamedPieceMap
import cab.shashki.app.pieces.PieceSets
import cab.shashki.app.ui.custom.board.BoardInputListener
import cab.shashki.app.ui.custom.board.PieceRules
import cab.shashki.app.ui.custom.board.ShashkiBoardView

interface BuilderView : ContextProvider {
    fun updateSelection()
    fun updateGridMode()
    fun showTooManyPieces()
    fun showNoPieces()
    fun setNextButton(hasNext: Boolean)
    fun updatePosition()
    fun showPage(i: Int)
    fun finish()
}

/** The halma builder's three pages: name and size, start position, final options; the last page saves the set. */
class BuilderPresenter : BasePresenter<BuilderView>(), BoardInputListener {
    var name = ""
    var boardSize = 8
        set(value) {
            field = value
            squares.keys.retainAll { it[0] - 'a' < value && it.substring(1).toInt() <= value }
            getView()?.updateGridMode()
            getView()?.updatePosition()
        }
    var isFirstSelected = true
        set(value) {
            field = value
            getView()?.updateSelection()
        }
    var isPositionOptionEnabled = false
    var outMoves = 50
    var isFinalOptionEnabled = false
    private var page = 0
    private val squares = mutableMapOf<String, Char>()

    val gridMode: PieceRules.BoardVariant
        get() = gridMode(boardSize)

    /** Rows from the top as in FEN: 'w' the first side, 'b' the second. */
    val position: String
        get() = (boardSize downTo 1).joinToString("/") { rank ->
            var empty = 0
            buildString {
                for (file in 0 until boardSize) {
                    val piece = squares["${'a' + file}$rank"]
                    if (piece == null) empty++ else {
                        if (empty > 0) append(empty)
                        empty = 0
                        append(piece)
                    }
                }
                if (empty > 0) append(empty)
            }
        }

    override fun attachView(view: BuilderView) {
        super.attachView(view)
        view.setNextButton(page < 2)
    }

    fun onPageSelected(position: Int) {
        page = position
        getView()?.setNextButton(page < 2)
    }

    private fun hasPieces() = squares.values.contains('w') && squares.values.contains('b')

    fun onNextClicked() {
        val view = getView() ?: return
        if (page > 0 && !hasPieces()) return view.showNoPieces()
        if (page < 2) return view.showPage(page + 1)
        HalmaParams.store.add(HalmaParams(0, name, boardSize, position, isPositionOptionEnabled, outMoves, isFinalOptionEnabled))
        view.finish()
    }

    /** Copies the first side's camp to the opposite corner for the second side. */
    fun onFirstLongClick() {
        squares.values.removeAll { it == 'b' }
        squares.filterValues { it == 'w' }.keys.forEach {
            squares["${'a' + boardSize - 1 - (it[0] - 'a')}${boardSize + 1 - it.substring(1).toInt()}"] = 'b'
        }
        getView()?.updatePosition()
    }

    override fun getPieceSet(): NamedPieceMap = PieceSets.INSTANCE.pairSets[0]

    /** A tap puts a piece of the selected side on the square or takes it away; a side may fill a quarter of the board. */
    override fun onSquareSelected(board: ShashkiBoardView, position: String) {
        val piece = if (isFirstSelected) 'w' else 'b'
        if (squares[position] == piece) squares.remove(position)
        else if (squares.values.count { it == piece } >= boardSize * boardSize / 4) return getView()?.showTooManyPieces() ?: Unit
        else squares[position] = piece
        getView()?.updatePosition()
    }

    /** A tap on an empty square: the board reports it here, a tap on a piece as selected. */
    override fun onSquareReleased(board: ShashkiBoardView, position: String) = onSquareSelected(board, position)

    override fun tryMove(board: ShashkiBoardView, from: String, to: String): Boolean = false

    override fun onBoardReset(board: ShashkiBoardView) {
        squares.clear()
        getView()?.updatePosition()
    }

    companion object {
        /** The square board of a halma set's size (Capablanca's and xiangqi's boards are not square). */
        @JvmStatic
        fun gridMode(size: Int): PieceRules.BoardVariant = PieceRules.BoardVariant.values().firstOrNull {
            it.size == size && it != PieceRules.BoardVariant.CAPABLANCA && it != PieceRules.BoardVariant.XIANGQI
        } ?: PieceRules.BoardVariant.NORMAL
    }
}
