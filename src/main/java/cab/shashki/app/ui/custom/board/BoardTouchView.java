/*
 * Turns touches on the board's first child view into piece taps, drags and drops, and does all
 * board work as tasks on the shared executor rather than inside the touch callback. A press
 * hit-tests the active pieces. It then removes a piece, picks one up as the moved piece, adds a
 * new piece in add mode, or reports a plain cell tap. A move only records the newest point and
 * keeps at most one drag update queued. A release asks the subclass whether the target cell is
 * valid, then snaps the piece there or puts it back. The touch fields are shared with the executor
 * tasks and guarded by the view's own monitor.
 */
package cab.shashki.app.ui.custom.board;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cab.shashki.app.pieces.PieceMap;

import java.util.Objects;

public abstract class BoardTouchView extends BoardBaseView {
    private boolean autoFix = true;
    private boolean touchControl = true;
    /**
     * True while a drag update is queued and has not run yet; the listener sets it and
     * updateDragPosition clears it, both under the view's lock.
     */
    private boolean moveScheduled;
    /**
     * Newest drag point, with touchY; each move overwrites it, so a queued update always applies
     * the latest position.
     */
    private int touchX;
    private int touchY;
    /**
     * Time the last drag step was applied; the listener compares against it to stop a stalled
     * update from blocking new ones.
     */
    private long lastMoveTime;

    private final View.OnTouchListener touchListener = (v, event) -> {
        // With touch control off, events are not consumed and only a release triggers
        // performClick.
        if (!touchControl) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();

        Point p = new Point(x, y);
        // When the whole board is rotated, the point is mirrored through the board centre: with
        // size 800, (100, 250) becomes (700, 550).
        if (getRotateAll()) {
            p.set((int) (getSize() - event.getX()), (int) (getSize() - event.getY()));
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press is handled on the executor, using p, which is already mapped to board
                // coordinates.
                getExecutor().submit(() -> onTouchDown(p));
                break;
            case MotionEvent.ACTION_MOVE:
                synchronized (BoardTouchView.this) {
                    touchX = p.x;
                    touchY = p.y;
                    // Moves are coalesced: while an update is pending, later moves only replace
                    // touchX and touchY, so a burst of moves gives one redraw at the last point.
                    if (!moveScheduled) {
                        moveScheduled = true;
                        getExecutor().submit(this::updateDragPosition);
                    } else {
                        // A pending drag update that has not run for 512 ms no longer blocks a new one
                        moveScheduled = System.currentTimeMillis() < lastMoveTime + 512;
                    }
                    // Returning inside the lock ends this case, so there is no fall-through into
                    // ACTION_UP.
                    return true;
                }
            case MotionEvent.ACTION_UP:
                getExecutor().submit(() -> onTouchUp(p));
                break;
            default:
                return false;
        }
        return true;
    };

    public BoardTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void onTouchDown(Point p) {
        handleTap(p.x, p.y);
    }

    private void onTouchUp(Point p) {
        dropPiece(p.x, p.y);
    }

    private void handleTap(int x, int y) {
        // Only the first active piece whose centre is within the piece radius on both axes is
        // handled (a square test, not a circle), because of the break.
        for (PieceRules.BoardPiece p : getPieces()) {
            if (!p.isActive()) continue;
            if (Math.abs(x - p.x) < getPieceRadius() && Math.abs(y - p.y) < getPieceRadius()) {
                // -1: tapping a piece removes it, -2: grabbing a piece is reported
                if (getAddPieceMode() == -1) {
                    p.setActive(false);
                    // A removed piece stays in the list but is inactive; only the count drops, and
                    // the area around its old centre is redrawn later.
                    setAmountOfPieces(getAmountOfPieces() - 1);
                    int px = (int) p.x;
                    int py = (int) p.y;
                    getExecutor().submit(() ->
                            invalidateAroundPoint(px, py)
                    );
                } else {
                    setMovedPiece(p);
                    // The grab point is saved so that an invalid drop can put the piece back.
                    getStartPlace().set(p);
                    if (getAddPieceMode() == -2) {
                        onPieceGrabbed(positionAt(p.x, p.y));
                    }
                }
                break;
            }
        }

        // In add mode a piece is added when no piece was grabbed, or always for the two column
        // variants, even when the tap also grabbed a piece.
        if (getAddPieceMode() >= 0 && (getMovedPiece() == null
                || getMode() == PieceRules.BoardVariant.LASKA
                || getMode() == PieceRules.BoardVariant.TOWERS)) {
            // The tap must lie inside a square of half-width border around the board centre; with
            // size 800 and border 350, x from 51 to 749 is accepted.
            if (Math.abs(x - getSize() / 2) < getBorder() && Math.abs(y - getSize() / 2) < getBorder()) {
                String defPiece = null;
                if (getMode() == PieceRules.BoardVariant.LASKA || getMode() == PieceRules.BoardVariant.TOWERS) {
                    // The add mode indexes the piece letter used by column variants
                    defPiece = String.valueOf("wWbB".charAt(getAddPieceMode()));
                }
                addPiece(x, y, positionAt(x, y), getAddPieceMode(), defPiece);
                getExecutor().submit(() ->
                        invalidateAroundTap(x, y)
                );
            }
        } else if (getMovedPiece() == null) {
            // A press that hit no piece and added nothing is passed to the subclass as a cell tap.
            onCellTapped(positionAt(x, y));
        }
    }

    private void invalidateAroundPoint(int x, int y) {
        redrawArea(x - getCellSizeX(), y - getCellSizeX(), x + getCellSizeX(), y + getCellSizeX());
    }

    private void invalidateAroundTap(int x, int y) {
        redrawArea(x - getCellSizeX(), y - getCellSizeX(), x + getCellSizeX(), y + getCellSizeX());
    }

    /**
     * Runs on the executor: applies the newest drag point to the moved piece and redraws only the
     * area the piece swept.
     */
    private void updateDragPosition() {
        PieceRules.BoardPiece p = getMovedPiece();
        if (p == null) {
            return;
        }
        int x0, y0;
        synchronized (BoardTouchView.this) {
            x0 = touchX;
            y0 = touchY;
            // Clearing the flag under the lock lets the next move queue a fresh update that will
            // read later coordinates.
            moveScheduled = false;
        }
        // In add mode, dragging a piece out of the central square discards it: the piece is
        // hidden, taken off the count and the whole board is redrawn.
        if (getAddPieceMode() >= 0 && (Math.abs(x0 - getSize() / 2) > getBorder() || Math.abs(y0 - getSize() / 2) > getBorder())) {
            p.setActive(false);
            setMovedPiece(null);
            setAmountOfPieces(getAmountOfPieces() - 1);
            getExecutor().submit(this::redrawAfterCancel);
            return;
        }
        // The clamp keeps the piece fully on the board: with size 800 and radius 40, an x0 of 790
        // becomes 760 and an x0 of -5 becomes 40.
        if (x0 > getSize() - getPieceRadius()) x0 = getSize() - getPieceRadius();
        else if (x0 < getPieceRadius()) x0 = getPieceRadius();
        if (y0 > getSize() - getPieceRadius()) y0 = getSize() - getPieceRadius();
        else if (y0 < getPieceRadius()) y0 = getPieceRadius();

        PieceMap collection = getCollection();
        boolean largePiece = collection != null && collection.isSupported();
        // When the piece set supports large pieces, the vertical margin grows from half a cell to
        // a whole cell.
        int offsetY = largePiece ? getCellSizeY() : getHalfCellY();


        // The dirty rectangle covers both the old and the new position, with half a cell added on
        // each side, offsetY below, and offsetY plus one more cell above.
        int xMin = (int) Math.min(x0, p.x) - getHalfCellX();
        int yMin = (int) Math.min(y0, p.y) - offsetY - getCellSizeY();
        int xMax = (int) Math.max(x0, p.x) + getHalfCellX();
        int yMax = (int) Math.max(y0, p.y) + offsetY;

        p.set(x0, y0);
        // Set after the piece moves, so the listener can tell a stalled update from an active
        // drag.
        lastMoveTime = System.currentTimeMillis();
        getExecutor().submit(() -> invalidateRect(xMin, yMin, xMax, yMax));
    }

    protected final void invalidateRect(int xMin, int yMin, int xMax, int yMax) {
        redrawArea(xMin, yMin, xMax, yMax);
    }

    private void redrawAfterCancel() {
        redrawBoard();
    }

    /**
     * Ends a drag: the release point gets the same clamp as dragging, then the subclass judges the
     * move from startPos to endPos.
     */
    private void dropPiece(int x, int y) {
        PieceRules.BoardPiece p = getMovedPiece();
        if (p == null) {
            return;
        }
        if (x > getSize() - getPieceRadius()) x = getSize() - getPieceRadius();
        else if (x < getPieceRadius()) x = getPieceRadius();
        if (y > getSize() - getPieceRadius()) y = getSize() - getPieceRadius();
        else if (y < getPieceRadius()) y = getPieceRadius();


        String startPos = p.getPosition();
        String endPos = positionAt(x, y);
        if (isMoveInvalid(startPos, endPos)) {
            // For an invalid move the coordinates go back to the grab point and the position
            // string is left unchanged.
            p.set(getStartPlace());
        } else {
            // Dropping back on the starting cell still updates and snaps the piece but reports no
            // move.
            if (!Objects.equals(startPos, endPos)) {
                onPieceMoved(endPos);
            }
            p.setPosition(endPos);
            // With autoFix off, the piece stays exactly where it was released instead of being
            // centred on its cell.
            if (autoFix) {
                p.set(cellCenter(endPos));
            }
            afterPieceMoved();
        }

        // The redraw is queued before the moved piece is cleared; once it is null, any later drag
        // update or release for this piece does nothing.
        getExecutor().submit(this::redrawAfterMove);
        setMovedPiece(null);
    }

    private void redrawAfterMove() {
        redrawBoard();
    }

    /**
     * Returning true rejects a drop from src to dst, and the piece returns to its start place.
     */
    protected abstract boolean isMoveInvalid(String src, String dst);

    /**
     * Receives the cell under a press that hit no piece and added nothing.
     */
    protected abstract void onCellTapped(String position);

    /**
     * Called only in add mode -2, with the cell of the grabbed piece.
     */
    protected abstract void onPieceGrabbed(String position);

    protected final boolean getAutoFix() {
        return autoFix;
    }

    protected final void setAutoFix(boolean autoFix) {
        this.autoFix = autoFix;
    }

    @Override
    protected void attachTouchListener() {
        // Touch coordinates are read in the first child's own coordinate space.
        getChildAt(0).setOnTouchListener(touchListener);
    }

    @Override
    protected void detachTouchListener() {
        getChildAt(0).setOnTouchListener(null);
    }

    public final boolean getTouchControl() {
        return touchControl;
    }

    /**
     * While false, the listener passes events on instead of handling them.
     */
    public final void setTouchControl(boolean touchControl) {
        this.touchControl = touchControl;
    }
}
