package chess.engine.core.book;

import chess.engine.state.GameState;

/** An opening book: {@link #getBookMove} answers a book move or 0. */
public interface Book extends GameState {
}
