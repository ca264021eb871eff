/*
 * Declares what a move-history screen must support: showing a position with its move, the board
 * layout and colours, a serialized move list, captures with analysis data, selection, flags, and
 * training, analysis and locked modes. Three immutable value classes carry that data: MoveRecord
 * for a single move, BoardParams for the board variant, move direction and two colours, and
 * PositionAndMove for a position string with its play flag, move and captured list. BoardParams
 * and PositionAndMove compare all their fields, so two equal instances describe the same state.
 */
package cab.shashki.app.ui.history;

import cab.shashki.app.ContextProvider;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.ui.custom.board.PieceRules;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;
import java.util.Objects;

public interface MoveHistoryView extends ContextProvider {

    void showPositionAndMove(PositionAndMove pam);

    void showBoardParams(BoardParams params);

    void clearMoves();

    void setToolbarTitle(String text);

    void setTrainingMode(boolean enabled);

    void setAnalysisMode(boolean enabled);

    void showMoves(String serializedMoves);

    void showCaptures(List<Pair<String, AnalysisData>> data);

    void setSelection(int id);

    void showMove(MoveRecord move);

    void setFlags(int flags);

    void setLocked(boolean locked);

    /**
     * Immutable holder of a move's string, index, text and AnalysisData; it defines no equals, so
     * two records are equal only when they are the same object.
     */
    final class MoveRecord {
        private final String move;
        private final int index;
        private final String text;
        private final AnalysisData record;

        public MoveRecord(String move, int index, String text, AnalysisData record) {
            this.move = move;
            this.index = index;
            this.text = text;
            this.record = record;
        }

        public final AnalysisData getRecord() {
            return record;
        }

        public final String getText() {
            return text;
        }

        public final String getMove() {
            return move;
        }

        public final int getIndex() {
            return index;
        }
    }

    /**
     * Describes how the board is drawn; instances with equal field values are equal.
     */
    final class BoardParams {
        private final PieceRules.BoardVariant grid;
        private final PieceRules.MoveDirection mode;
        private final int blackColor;
        private final int whiteColor;

        public BoardParams(PieceRules.BoardVariant grid, PieceRules.MoveDirection mode, int blackColor, int whiteColor) {
            this.grid = grid;
            this.mode = mode;
            this.blackColor = blackColor;
            this.whiteColor = whiteColor;
        }

        public final int getBlackColor() {
            return blackColor;
        }

        public final PieceRules.BoardVariant getGrid() {
            return grid;
        }

        public final PieceRules.MoveDirection getMode() {
            return mode;
        }

        public final int getWhiteColor() {
            return whiteColor;
        }

        /**
         * grid and mode are compared by reference, the two colour ints by value.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BoardParams)) {
                return false;
            }
            BoardParams other = (BoardParams) o;
            if (grid != other.grid) {
                return false;
            }
            if (mode != other.mode) {
                return false;
            }
            if (blackColor != other.blackColor) {
                return false;
            }
            return whiteColor == other.whiteColor;
        }

        /**
         * Combines the four fields with the usual multiplier 31; grid and mode must not be null
         * here because their hashCode is called directly.
         */
        @Override
        public int hashCode() {
            return ((grid.hashCode() * 31 + mode.hashCode()) * 31 + blackColor) * 31 + whiteColor;
        }

        @Override
        public String toString() {
            return "BoardParams(grid=" + grid + ", mode=" + mode + ", blackColor=" + blackColor + ", whiteColor=" + whiteColor + ")";
        }
    }

    /**
     * Describes one shown position; move and captured may be null, as the defaulting constructor
     * shows.
     */
    final class PositionAndMove {
        private final String position;
        private final boolean play;
        private final DeviceInfoFormatter.Move move;
        private final List<String> captured;

        public PositionAndMove(String position, boolean play, DeviceInfoFormatter.Move move, List<String> captured) {
            this.position = position;
            this.play = play;
            this.move = move;
            this.captured = captured;
        }

        // Bits of mask select the default for play (2), move (4) and captured (8)
        public PositionAndMove(String position, boolean play, DeviceInfoFormatter.Move move, List list, int mask, DefaultConstructorMarker marker) {
            this(position, (mask & 2) != 0 ? false : play, (mask & 4) != 0 ? null : move, (mask & 8) != 0 ? null : list);
        }

        public final List<String> getCaptured() {
            return captured;
        }

        public final DeviceInfoFormatter.Move getMove() {
            return move;
        }

        public final boolean getPlay() {
            return play;
        }

        public final String getPosition() {
            return position;
        }

        /**
         * position, move and captured go through Objects.equals, so two nulls match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PositionAndMove)) {
                return false;
            }
            PositionAndMove other = (PositionAndMove) o;
            if (!Objects.equals(position, other.position)) {
                return false;
            }
            if (play != other.play) {
                return false;
            }
            if (!Objects.equals(move, other.move)) {
                return false;
            }
            if (!Objects.equals(captured, other.captured)) {
                return false;
            }
            return true;
        }

        /**
         * position.hashCode() has no null check, so position must not be null for hashing even
         * though equals accepts null; a null move or captured list adds 0.
         */
        @Override
        public int hashCode() {
            int result = position.hashCode() * 31;
            result = (result + (play ? 1 : 0)) * 31;
            result = (result + (move == null ? 0 : move.hashCode())) * 31;
            return result + (captured != null ? captured.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "PositionAndMove(position=" + position + ", play=" + play + ", move=" + move + ", captured=" + captured + ")";
        }
    }
}
