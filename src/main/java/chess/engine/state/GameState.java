package chess.engine.state;

import chess.engine.Position;

/** What the search asks before it thinks: a move known for the position, or 0. */
public interface GameState {
    int getBookMove(Position pos);
}
