/*
 * Static board rules and the small value types the board view draws with. pieceDirectionFor maps a
 * game variant's string resource id to a movement direction. Board pieces, cell paints and line
 * highlights are plain holders that the board view updates as pieces move.
 */
package cab.shashki.app.ui.custom.board;

import android.graphics.Paint;
import android.graphics.PointF;

import cab.shashki.app.R;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.service.SettingsStore;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Contains rules for {@link ShashkiBoardView}
 */
public final class PieceRules {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final PieceRules instance = new PieceRules();

    private PieceRules() {
    }

    /**
     * The Brazil variant depends on a user setting: with getBrasilAlpha true it falls through to
     * NONE, and otherwise it gets DIRECT. Any id not listed here also gives NONE.
     */
    public final MoveDirection pieceDirectionFor(int type) {
        if (type == R.string.type_portugal || type == R.string.type_sri)
            return MoveDirection.WHITE;
        else if (type == R.string.type_italian)
            return MoveDirection.WHITE_REVERSE;
        else if (type == R.string.type_checkers || type == R.string.type_pool_checkers)
            return MoveDirection.REVERSE;
        else if (type == R.string.type_thai ||
                (type == R.string.type_brazil && !SettingsStore.instance.getBrasilAlpha())
        )
            return MoveDirection.DIRECT;
        else return MoveDirection.NONE;
    }

    /**
     * Each variant carries its board side as given at construction, and several share a value; for
     * example, NORMAL, SIMPLE and TOWERS are all 8.
     */
    public enum BoardVariant {
        LOAD(1), CLASSIC(0), MINI(6), MINI_CHESS(5),
        LASKA(7), NORMAL(8), SIMPLE(8), TOWERS(8),
        NINE(9), C4(7), CAPABLANCA(10), INTERNATIONAL(10),
        XIANGQI(11), SHOGI(30), CANADIAN(12),
        // the halma builder's other square sizes
        HALMA4(4), HALMA11(11), HALMA13(13), HALMA14(14), HALMA15(15), HALMA16(16);

        private final int size;

        BoardVariant(int boardSide) {
            this.size = boardSide;
        }

        public final int getSize() {
            return size;
        }
    }

    /**
     * Enum representing direction of the piece
     */
    public enum MoveDirection {
        NONE, WHITE, DIRECT, REVERSE, WHITE_REVERSE
    }

    /**
     * Interface representing a piece
     */
    public interface Piece {
        String getPosition();

        int getKind();

        String getExtra();
    }

    /**
     * Class representing a piece on board
     */
    public static final class BoardPiece extends PointF implements Piece {
        /**
         * Starts as an empty string, so a piece built with the no-argument constructor never has a
         * null position.
         */
        private String position = "";
        private int kind;
        /**
         * Not null-checked in its setter, so it may be null.
         */
        private String extra;
        /**
         * Pieces are kept and reused rather than removed: the board view deactivates all of them
         * on reset, and only active pieces are moved by animation.
         */
        private boolean active;

        public BoardPiece() {
        }

        public BoardPiece(String position, int kind) {
            Intrinsics.checkNotNullParameter(position, "position");
            setPosition(position);
            setKind(kind);
        }

        /**
         * A piece given by an extra string always has kind 0.
         */
        public BoardPiece(String position, String extra) {
            Intrinsics.checkNotNullParameter(position, "position");
            Intrinsics.checkNotNullParameter(extra, "extra");
            setPosition(position);
            setExtra(extra);
            setKind(0);
        }

        @Override
        public String getPosition() {
            return this.position;
        }

        public void setPosition(String position) {
            Intrinsics.checkNotNullParameter(position, "<set-?>");
            this.position = position;
        }

        @Override
        public int getKind() {
            return this.kind;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }

        @Override
        public String getExtra() {
            return this.extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public final boolean isActive() {
            return this.active;
        }

        public final void setActive(boolean active) {
            this.active = active;
        }
    }

    /**
     * Class representing a paint that used to color cells
     */
    public static final class PositionPaint {
        private final String position;
        private final Paint paint;

        public PositionPaint(String position, Paint paint) {
            Intrinsics.checkNotNullParameter(position, "pos");
            Intrinsics.checkNotNullParameter(paint, "paint");
            this.position = position;
            this.paint = paint;
        }

        /**
         * Default-argument bridge: bit 2 of mask replaces the given paint with a new Paint, so
         * mask 2 yields a fresh Paint whatever paint is passed in.
         */
        public PositionPaint(String position, Paint paint, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            this(position, (mask & 2) != 0 ? new Paint() : paint);
        }

        public final String getPosition() {
            return this.position;
        }


        public final Paint getPaint() {
            return this.paint;
        }

    }

    /**
     * Class representing highlighted line
     */
    public static final class LineHighlight {
        /**
         * A null target means the line shows nothing; the board view clears targets this way on
         * reset.
         */
        private DeviceInfoFormatter.Move target;
        private int index;

        public LineHighlight() {
            // Passes mask 3, so the target is null and the index is -1, not 0.
            this(null, 0, 3, null);
        }

        public LineHighlight(DeviceInfoFormatter.Move move, int index) {
            this.target = move;
            this.index = index;
        }

        public LineHighlight(DeviceInfoFormatter.Move move, int index, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            this((mask & 1) != 0 ? null : move, (mask & 2) != 0 ? -1 : index);
        }


        public final DeviceInfoFormatter.Move getTarget() {
            return this.target;
        }

        public final void setTarget(DeviceInfoFormatter.Move move) {
            this.target = move;
        }

        public final int getIndex() {
            return this.index;
        }

        public final void setIndex(int index) {
            this.index = index;
        }
    }
}
