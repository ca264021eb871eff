package cab.shashki.app.ui.custom.board

import cab.shashki.app.pieces.NamedPieceMap

/** Board settings of a game type. */
class BoardTypes {
    /** Size and shape, coordinates shown, piece set, and whether the light side moves first. */
    class Params(val gridMode: PieceRules.BoardVariant, val showCoords: Boolean, val pieces: NamedPieceMap, val firstMove: Boolean)
}
