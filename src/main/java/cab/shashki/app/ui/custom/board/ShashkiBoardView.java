/*
 * Board view built on BoardTouchView that loads the board picture from app storage and forwards
 * touches to a BoardInputListener, which can reject moves. Changes to pieces, lines, highlights
 * and the loaded board run as tasks on the view's executor, so they happen in the order submitted.
 * setPosition rebuilds the pieces from a position string, animatePiece slides one piece step by
 * step and asks the listener whether the move stands, and setCollection and setBoard reload the
 * artwork.
 */
package cab.shashki.app.ui.custom.board;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import cab.shashki.app.AttributeIds;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceMap;

import com.caverock.androidsvg.SVG;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;

@SuppressLint("DefaultLocale")
public final class ShashkiBoardView extends BoardTouchView {
    /**
     * May be null; while it is, every move counts as invalid and taps and grabs are ignored.
     */
    private BoardInputListener listener;
    /**
     * Number of interpolation frames for a piece slide; it comes from styled attribute index 1 and
     * defaults to 16.
     */
    private int smoothSteps;

    public ShashkiBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        // Indices 0, 1 and 2 below refer to positions in this attribute array: margin, smooth
        // steps and rotate. The array is recycled once they are read.
        TypedArray ta = context.obtainStyledAttributes(attrs, AttributeIds.themeAttributeIds);
        Intrinsics.checkNotNullExpressionValue(ta, "context.obtainStyledAttr\u2026yleable.ShashkiBoardView)");
        this.smoothSteps = ta.getInt(1, 16);
        this.setMargin(ta.getDimensionPixelSize(0, 0));
        this.setRotate(ta.getBoolean(2, false));
        ta.recycle();
        this.setAddPieceMode(-2);
        this.setTAG("BoardView");
    }


    @Override
    protected boolean loadBoard() {
        try {
            if (!this.isReady())
                return false;
            // The same file is already loaded, so only the drawable's bounds are refreshed to the
            // current size.
            if (Intrinsics.areEqual(this.getLoadedFile(), this.getBoardFile())) {
                Drawable bd = this.getBoardDrawable();
                if (bd != null)
                    bd.setBounds(0, 0, this.getSize(), this.getSize());
                return true;
            }
            Context context = this.getCtx();
            File filesDir;
            if (context == null) {
                filesDir = null;
            } else
                filesDir = context.getFilesDir();
            if (filesDir == null)
                return false;

            Drawable boardDrawable;
            // The board image is read from the board subfolder of the app's files directory.
            File boardDir = new File(filesDir, "board");
            File imageFile = new File(boardDir, this.getBoardFile());
            if (!imageFile.exists())
                return false;
            // The suffix check is case-sensitive, so a name ending in ".SVG" takes the bitmap
            // path.
            if (kotlin.text.StringsKt.endsWith(this.getBoardFile(), ".svg", false)) {
                // Only one of the two board forms is kept: an SVG clears the drawable, and a
                // bitmap clears the SVG picture.
                setBoardDrawable(null);
                try (FileInputStream svgStream = new FileInputStream(imageFile)) {
                    setSvgBoard(SVG.getFromInputStream(svgStream).renderToPicture());
                }
            } else {
                setSvgBoard(null);
                if (Build.VERSION.SDK_INT >= 28) {
                    ImageDecoder.Source source = ImageDecoder.createSource(imageFile);
                    Intrinsics.checkNotNullExpressionValue(source, "createSource(imageFile)");
                    boardDrawable = ImageDecoder.decodeDrawable(source, new ImageDecoder.OnHeaderDecodedListener() {
                        public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
                            // Allocator 1 is ImageDecoder.ALLOCATOR_SOFTWARE, so the result is a
                            // software bitmap rather than a hardware one.
                            imageDecoder.setAllocator(1);
                        }
                    });
                } else {
                    boardDrawable = new BitmapDrawable(this.getRes(), BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                }
                setBoardDrawable(boardDrawable);
                Drawable bd = this.getBoardDrawable();
                if (bd != null)
                    bd.setBounds(0, 0, this.getSize(), this.getSize());
            }
            // The loaded name is recorded only after success, so a failed or skipped load is tried
            // again on the next call.
            setLoadedFile(this.getBoardFile());
            return true;
        } catch (Throwable error) {
            // Passes any failure, including checked IO exceptions, up unchanged instead of
            // wrapping it.
            throw rethrow(error);
        }
    }


    /**
     * Queued on the executor, so it runs after earlier board tasks. Pieces are deactivated rather
     * than removed, and the count of pieces is set to 0.
     */
    public void resetBoard() {
        getExecutor().submit(() -> {
            setAmountOfPieces(0);
            for (PieceRules.BoardPiece piece : getPieces()) {
                piece.setActive(false);
            }

            for (PieceRules.LineHighlight line : getLines()) {
                line.setTarget(null);
            }

            clearHighlights();
            getRemoved().clear();
            redraw();
        });
    }


    /**
     * The position string is parsed inside the queued task with the collection current at that
     * time, and the collection must be non-null then.
     */
    public void setPosition(final String position) {
        Intrinsics.checkNotNullParameter(position, "position");
        getExecutor().submit(() -> {
            DeviceInfoFormatter formatter = DeviceInfoFormatter.INSTANCE;
            PieceMap collection = getCollection();
            Intrinsics.checkNotNull(collection);
            Iterable<PieceRules.Piece> piecesToAdd = formatter.piecesAt(position, collection);
            setAmountOfPieces(0);
            for (PieceRules.BoardPiece piece : getPieces()) {
                piece.setActive(false);
            }

            for (PieceRules.LineHighlight line : getLines()) {
                line.setTarget(null);
            }

            clearHighlights();
            getRemoved().clear();
            // Unlike resetBoard, this also clears the marks.
            clearMarks();
            for (PieceRules.Piece piece : piecesToAdd) {
                // Each piece is placed at the pixel point of its cell before it is added.
                Pair<Float, Float> point = positionToPixels(piece.getPosition());
                addPiece(((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue(), piece.getPosition(), piece.getKind(), piece.getExtra());
            }

            setAddPieceMode(-2);
            updateSizes();
            redraw();
        });
    }

    /**
     * Default-argument bridge: bit 4 of mask stands for the omitted third argument and forces
     * animate to true.
     */
    public static void animatePiece$default(ShashkiBoardView view, String from, String to, boolean animate, int mask, Object marker) {
        if ((mask & 4) != 0) {
            animate = true;
        }
        view.animatePiece(from, to, animate);
    }
    /**
     * Both cell names must pass the validator; otherwise nothing is queued and the call does
     * nothing.
     */
    public final void animatePiece(final String from, final String to, final boolean animate) {
        Intrinsics.checkNotNullParameter(from, "from");
        Intrinsics.checkNotNullParameter(to, "to");
        CellRules.Validator validator = CellRules.instance;
        if (validator.isValidCell(from) && validator.isValidCell(to)) {
            getExecutor().submit(() -> {
                Pair<Float, Float> target = positionToPixels(to);
                float toPixelX = ((Number) target.getFirst()).floatValue();
                float toPixelY = ((Number) target.getSecond()).floatValue();
                // The redraw strip reaches one cell height above the piece, or two when the
                // collection isSupported.
                int supportOffset = getCellSizeY();
                PieceMap p = getCollection();
                if (p != null && p.isSupported()) supportOffset += getCellSizeY();
                for (PieceRules.BoardPiece board_piece : getPieces()) {
                    if (board_piece.isActive()) {
                        if (Intrinsics.areEqual(board_piece.getPosition(), from)) {
                            final float sx = board_piece.x, sy = board_piece.y;
                            // Move the piece towards the target cell in small steps
                            int steps = smoothSteps - 1;
                            for (int i = 0; i < steps; i++) {
                                board_piece.x = (toPixelX * i + (smoothSteps - i) * sx) / (float) smoothSteps;
                                board_piece.y = (toPixelY * i + (smoothSteps - i) * sy) / (float) smoothSteps;
                                // Marks dirty only a strip around the piece: one cell width to
                                // each side, supportOffset plus a cell height above, and
                                // supportOffset below.
                                invalidateRect((int) board_piece.x - getCellSizeX(), (int) board_piece.y - supportOffset - getCellSizeY(), (int) board_piece.x + getCellSizeX(), (int) board_piece.y + supportOffset);
                            }
                            board_piece.set(toPixelX, toPixelY);
                            // With animate set, the listener decides and a rejected move snaps
                            // back to the start. With animate false, the move is applied without
                            // asking.
                            if (animate && isMoveInvalid(from, to)) {
                                board_piece.set(sx, sy);
                            } else {
                                // A move onto the same cell is not marked as moved.
                                if (!Intrinsics.areEqual(from, to))
                                    markMoved(to);
                                board_piece.setPosition(to);
                                updateSizes();
                            }
                            redraw();
                            setMovedPiece(null);
                            // Only the first active piece on the start cell is moved.
                            break;
                        }
                    }
                }
            });
        }
    }


    @Override
    protected boolean isMoveInvalid(String start, String finish) {
        Intrinsics.checkNotNullParameter(start, "start");
        Intrinsics.checkNotNullParameter(finish, "finish");
        BoardInputListener boardInputListener = this.listener;
        // A missing listener, or one that refuses, makes the move invalid.
        return !(boardInputListener != null && boardInputListener.tryMove(this, start, finish));
    }


    @Override
    protected void onCellTapped(String position) {
        Intrinsics.checkNotNullParameter(position, "position");
        BoardInputListener listener = this.listener;
        if (listener != null) {
            listener.onSquareReleased(this, position);
        }
    }

    @Override
    protected void onPieceGrabbed(String position) {
        Intrinsics.checkNotNullParameter(position, "position");
        BoardInputListener listener = this.listener;
        if (listener != null) {
            listener.onSquareSelected(this, position);
        }
    }

    @Override
    protected void onBoardChanged() {
        super.onBoardChanged();
        BoardInputListener listener = this.listener;
        if (listener != null) {
            listener.onBoardReset(this);
        }
    }

    /**
     * An equal collection is ignored. The snow flag is set at once on the calling thread, while
     * piece rotation and resizing wait for the queued task.
     */
    private void setCollection(final NamedPieceMap literal) {
        if (Intrinsics.areEqual(this.getCollection(), literal)) {
            return;
        }
        super.setCollection(literal);
        this.setSnow(Intrinsics.areEqual(literal.getName(), "snow"));
        getExecutor().submit(() -> {
            // Pieces rotate with the board unless the piece set is flagged.
            setRotatePiece(!literal.isFlagged());
            updateSizes();
            reloadBoard();
            redraw();
        });
    }

    /**
     * Setting the same board name again does nothing; otherwise the board is reloaded and redrawn
     * on the executor.
     */
    public final void setBoard(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        if (Intrinsics.areEqual(this.getBoardFile(), type)) {
            return;
        }
        this.setBoardFile(type);
        getExecutor().submit(() -> {
            reloadBoard();
            redraw();
        });
    }

    /**
     * Used by the next animation. A value of 1 or less skips the interpolation loop, so the piece
     * jumps straight to its target.
     */
    public final void setSmooth(int smooth) {
        this.smoothSteps = smooth;
    }

    public final void invalidateAsync() {
        getExecutor().submit(() -> {
            redraw();
        });
    }

    public final void setListener(BoardInputListener listener) {
        this.listener = listener;
        if (listener != null) {
            // A null listener leaves the current collection in place.
            setCollection(listener.getPieceSet());
        }
    }

    /** The piece set to draw with; the board turns when the dark side moves first. */
    public final void setPieces(NamedPieceMap pieces, boolean firstMove) {
        setCollection(pieces);
        // The rotation is set at once, and only the redraw is queued.
        setRotate(!firstMove);
        invalidateAsync();
    }

    /**
     * Does nothing when there is no listener or it has no piece set.
     */
    public final void syncCollection() {
        NamedPieceMap pieceMap;
        BoardInputListener boardInputListener = this.listener;
        if (boardInputListener == null) {
            pieceMap = null;
        } else {
            pieceMap = boardInputListener.getPieceSet();
        }
        if (pieceMap == null) {
            return;
        }
        setCollection(pieceMap);
    }

    public ShashkiBoardView(Context context, AttributeSet attrs) {
        // Passes mask 4, so defStyleAttr becomes 0.
        this(context, attrs, 0, 4, null);
    }

    public ShashkiBoardView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker defaults) {
        this(context, attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
