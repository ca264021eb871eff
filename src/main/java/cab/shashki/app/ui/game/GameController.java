/*
 * Declares what the game screen asks of a running game: undoing and reading moves, legal and
 * possible moves, setting, resetting or moving by notation, the game type and position, and flags
 * for player, connection, analysis mode and game end.
 */
package cab.shashki.app.ui.game;

import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.pieces.NamedPieceMap;

public interface GameController {
	boolean canUndo();

	DeviceInfoFormatter.Move popMove();

	void setPosition(String notation);

	void reset();

	int getGameType();

	NamedPieceMap getGame();

	boolean isGameOver();

	boolean isAnalysisMode();

	DeviceInfoFormatter.Move getLastMove();

	Iterable<DeviceInfoFormatter.Move> getPossibleMoves();

	boolean isConnected();

    boolean isLegalMove(DeviceInfoFormatter.Move move);

    void makeMove(String notation);

	void clearSelection();

	void onBack();

	boolean getPlayer();

	boolean isFinished();
}
