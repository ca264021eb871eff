package cab.shashki.app.ui.help

import cab.shashki.app.ContextProvider
import cab.shashki.app.ui.custom.board.BoardTypes

interface RulesView : ContextProvider {
    /** Names (string ids) of the game types, and the index shown. */
    fun showTypes(types: List<Int>, selected: Int)

    fun showRules(description: RulesModel.Description, params: BoardTypes.Params)
}
