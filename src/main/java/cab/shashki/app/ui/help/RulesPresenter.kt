/*
 * Feeds a RulesView the list of game types and the rules and board settings of the selected one,
 * rebuilding both from RulesModel whenever the selection changes; as a board listener it supplies
 * the piece set and ignores all input.
 */
package cab.shashki.app.ui.help

import cab.shashki.app.BasePresenter
import cab.shashki.app.pieces.NamedPieceMap
import cab.shashki.app.ui.custom.board.BoardInputListener
import cab.shashki.app.ui.custom.board.ShashkiBoardView

/** Shows the rules of the selected game type; the demo board takes no input. */
class RulesPresenter(type: Int) : BasePresenter<RulesView>(), BoardInputListener {
    /**
     * A type id not in RulesModel.types gives -1, raised to 0, so the first type is shown.
     */
    private var selected = RulesModel.types.indexOf(type).coerceAtLeast(0)

    override fun attachView(view: RulesView) {
        super.attachView(view)
        view.showTypes(RulesModel.types, selected)
        showRules()
    }

    /**
     * Re-selecting the shown index does nothing; the index must lie within RulesModel.types.
     */
    fun selectType(index: Int) {
        if (index == selected) return
        selected = index
        showRules()
    }

    private fun showRules() {
        val type = RulesModel.types[selected]
        getView()?.showRules(RulesModel.describe(type), RulesModel.params(type))
    }

    override fun getPieceSet(): NamedPieceMap = RulesModel.params(RulesModel.types[selected]).pieces
    override fun onSquareSelected(board: ShashkiBoardView, position: String) {}
    override fun onSquareReleased(board: ShashkiBoardView, position: String) {}
    /**
     * Returning false refuses every dragged move on the demo board.
     */
    override fun tryMove(board: ShashkiBoardView, from: String, to: String) = false
    override fun onBoardReset(board: ShashkiBoardView) {}
}
