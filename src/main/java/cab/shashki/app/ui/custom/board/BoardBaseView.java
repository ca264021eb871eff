package cab.shashki.app.ui.custom.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.pieces.PieceImageLoader;
import cab.shashki.app.pieces.PieceMap;
import cab.shashki.app.pieces.TowerDrawable;
import kotlin.Pair;

/**
 * The board's state and drawing: squares from "a1" at the bottom left, pieces placed on them,
 * highlighted squares and lines. Changes run on one worker thread (getExecutor) and end with a
 * redraw of the child view that also takes the touches.
 */
public abstract class BoardBaseView extends FrameLayout {
    private final Context ctx;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "board");
        thread.setDaemon(true);
        return thread;
    });
    private final List<PieceRules.BoardPiece> pieces = new CopyOnWriteArrayList<>();
    private final List<PieceRules.LineHighlight> lines = new ArrayList<>();
    private final List<PieceRules.PositionPaint> lights = new CopyOnWriteArrayList<>();
    private final List<String> removed = new CopyOnWriteArrayList<>();
    private final List<String> dots = new CopyOnWriteArrayList<>();
    private final PointF startPlace = new PointF();
    private final Paint lightPaint = new Paint();
    private final Paint darkPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final View surface;
    private List<Drawable> drawables = Collections.emptyList();
    private PieceRules.BoardVariant mode = PieceRules.BoardVariant.NORMAL;
    private PieceRules.MoveDirection direction = PieceRules.MoveDirection.NONE;
    private PieceMap collection;
    private PieceRules.BoardPiece movedPiece;
    private String movedSquare;
    private String boardFile;
    private String loadedFile;
    private Drawable boardDrawable;
    private Picture svgBoard;
    private String tag = "BoardBaseView";
    private int size, margin, cellSizeX, cellSizeY, halfCellX, halfCellY, pieceRadius, border;
    private int addPieceMode, amountOfPieces;
    private boolean rotate, rotatePiece, snow;

    public BoardBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        for (int i = 0; i < 6; i++) lines.add(new PieceRules.LineHighlight());
        lightPaint.setColor(0xFFEED8B0);
        darkPaint.setColor(0xFF8B5A2B);
        linePaint.setStrokeWidth(6);
        surface = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawBoard(canvas);
            }
        };
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract boolean loadBoard();

    protected abstract void attachTouchListener();

    protected abstract void detachTouchListener();

    /** Called after a piece is dropped while the board is edited. */
    protected void onBoardChanged() {
    }

    protected void onPieceMoved(String position) {
        markMoved(position);
    }

    protected void afterPieceMoved() {
        if (addPieceMode != -2) onBoardChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTouchListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        detachTouchListener();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || h == 0 ? w : Math.min(w, h);
        int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        size = Math.min(w, h);
        executor.submit(() -> {
            updateSizes();
            reloadBoard();
            redraw();
        });
    }

    private int columns() {
        if (mode.getSize() < 4) return 8;
        return mode == PieceRules.BoardVariant.XIANGQI || mode == PieceRules.BoardVariant.SHOGI ? 9 : mode.getSize();
    }

    private int rows() {
        if (mode == PieceRules.BoardVariant.C4) return 6;
        if (mode == PieceRules.BoardVariant.CAPABLANCA) return 8;
        return mode == PieceRules.BoardVariant.XIANGQI ? 10 : columns();
    }

    /** Sizes follow the view size, margin and mode; active pieces move to their squares' centres. */
    public void updateSizes() {
        cellSizeX = Math.max(1, (size - 2 * margin) / columns());
        cellSizeY = Math.max(1, (size - 2 * margin) / rows());
        halfCellX = cellSizeX / 2;
        halfCellY = cellSizeY / 2;
        pieceRadius = Math.min(halfCellX, halfCellY);
        border = size / 2 - margin;
        for (PieceRules.BoardPiece p : pieces)
            if (p.isActive() && p != movedPiece) p.set(cellCenter(p.getPosition()));
    }

    public void reloadBoard() {
        // a board with no file of its own ("0", "1") is drawn in the board colours again
        if (!loadBoard() && isReady()) {
            boardDrawable = null;
            svgBoard = null;
            loadedFile = null;
        }
        drawables = collection == null ? Collections.emptyList() : PieceImageLoader.INSTANCE.getDrawables(ctx, collection);
    }

    public void redraw() {
        surface.postInvalidate();
    }

    public void redrawBoard() {
        redraw();
    }

    public void redrawArea(int left, int top, int right, int bottom) {
        if (rotate) surface.postInvalidate(size - right, size - bottom, size - left, size - top);
        else surface.postInvalidate(left, top, right, bottom);
    }

    public String positionAt(float x, float y) {
        int file = Math.max(0, Math.min(columns() - 1, (int) ((x - margin) / cellSizeX)));
        int row = Math.max(0, Math.min(rows() - 1, (int) ((y - margin) / cellSizeY)));
        return (char) ('a' + file) + String.valueOf(rows() - row);
    }

    public PointF cellCenter(String position) {
        int file = position.charAt(0) - 'a';
        int rank = Integer.parseInt(position.substring(1));
        return new PointF(margin + file * cellSizeX + halfCellX, margin + (rows() - rank) * cellSizeY + halfCellY);
    }

    public Pair<Float, Float> positionToPixels(String position) {
        PointF p = cellCenter(position);
        return new Pair<>(p.x, p.y);
    }

    /** Activates a free piece object (or a new one) at the pixels and square given. */
    public void addPiece(float x, float y, String position, int kind, String extra) {
        PieceRules.BoardPiece piece = null;
        for (PieceRules.BoardPiece p : pieces)
            if (!p.isActive()) {
                piece = p;
                break;
            }
        if (piece == null) {
            piece = new PieceRules.BoardPiece();
            pieces.add(piece);
        }
        piece.setPosition(position);
        piece.setKind(kind);
        piece.setExtra(extra);
        piece.set(x, y);
        piece.setActive(true);
        amountOfPieces++;
    }

    /** The active piece on the square, or null. */
    public PieceRules.BoardPiece getPiece(String position) {
        for (PieceRules.BoardPiece p : pieces)
            if (p.isActive() && p.getPosition().equals(position)) return p;
        return null;
    }

    public void setPiece(String position, int kind) {
        PieceRules.BoardPiece p = getPiece(position);
        if (p != null) p.setKind(kind);
        redraw();
    }

    public void highlightSquare(String position, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        lights.add(new PieceRules.PositionPaint(position, paint));
        redraw();
    }

    public void clearHighlights() {
        lights.clear();
        movedSquare = null;
        redraw();
    }

    /** Puts the piece on the move's first square onto its last square and takes the captured ones off. */
    public void applyMove(DeviceInfoFormatter.Move move, List<String> captured) {
        executor.submit(() -> {
            List<String> squares = move.getSquares();
            PieceRules.BoardPiece piece = getPiece(squares.get(0));
            String last = squares.get(squares.size() - 1);
            for (String square : captured) {
                PieceRules.BoardPiece taken = getPiece(square);
                if (taken != null && taken != piece) {
                    taken.setActive(false);
                    amountOfPieces--;
                }
            }
            if (piece != null) {
                markMoved(last);
                piece.setPosition(last);
                piece.set(cellCenter(last));
            }
            redraw();
        });
    }

    /** Shows the given lines (the first six), clearing the others. */
    public void setLines(List<PieceRules.LineHighlight> shown) {
        for (int i = 0; i < lines.size(); i++) {
            PieceRules.LineHighlight line = i < shown.size() ? shown.get(i) : null;
            lines.get(i).setTarget(line == null ? null : line.getTarget());
            lines.get(i).setIndex(line == null ? -1 : line.getIndex());
        }
        redraw();
    }

    /** Marks each square with a dot of the colour, replacing the earlier dots. */
    public void highlightDots(List<String> squares, int color) {
        dots.clear();
        dots.addAll(squares);
        dotPaint.setColor(color);
        redraw();
    }

    /** The square a move ends on, before the piece takes it: a piece standing there is taken (a capture by replacement, as in chess). */
    public void markMoved(String position) {
        take(getPiece(position));
        movedSquare = position;
    }

    public void setColors(int light, int dark) {
        lightPaint.setColor(light);
        darkPaint.setColor(dark);
        redraw();
    }

    /** The pieces' move direction of the game on the board. */
    public void setBoardMode(PieceRules.MoveDirection direction) {
        this.direction = direction;
    }

    public final PieceRules.MoveDirection getBoardMode() { return direction; }

    /** Places a piece on the square in the worker's turn, after any reset queued before it. */
    public static void placePiece(BoardBaseView view, String position, int kind, boolean redraw, String extra, int mask, Object marker) {
        view.executor.submit(() -> {
            PointF c = view.cellCenter(position);
            view.addPiece(c.x, c.y, position, kind, extra);
            if (redraw) view.redraw();
        });
    }

    /** Sets the piece on the square to the kind, or adds one there. */
    public void addPiece(String position, int kind) {
        executor.submit(() -> {
            PieceRules.BoardPiece p = getPiece(position);
            if (p != null) p.setKind(kind);
            else placePiece(this, position, kind, true, null, 0, null);
            redraw();
        });
    }

    public void removePiece(String position) {
        executor.submit(() -> {
            take(getPiece(position));
            redraw();
        });
    }

    private void take(PieceRules.BoardPiece p) {
        if (p == null) return;
        p.setActive(false);
        amountOfPieces--;
    }

    /** Marks the square of the given number (0 = first dark square of an 8x8 board). */
    public void markSquare(int square, int color) {
        highlightSquare(DeviceInfoFormatter.squares().get(square), color);
    }

    /** The squares strictly between two squares of one line. */
    private List<String> between(String from, String to) {
        List<String> squares = new ArrayList<>();
        int file = from.charAt(0), rank = Integer.parseInt(from.substring(1)), lastRank = Integer.parseInt(to.substring(1));
        int df = Integer.signum(to.charAt(0) - file), dr = Integer.signum(lastRank - rank);
        for (int i = 0; i < 12; i++) {
            file += df;
            rank += dr;
            if (file == to.charAt(0) && rank == lastRank) break;
            squares.add((char) file + String.valueOf(rank));
        }
        return squares;
    }

    public void removePiecesBetween(String from, String to) {
        for (String square : between(from, to)) take(getPiece(square));
        redraw();
    }

    /** Column games: the top of each jumped tower goes under the capturing tower. */
    public void showCaptured(String position, List<String> captured) {
        PieceRules.BoardPiece tower = getPiece(position);
        for (String square : captured) {
            PieceRules.BoardPiece p = getPiece(square);
            if (p == null || p.getExtra() == null || p == tower) continue;
            if (tower != null && tower.getExtra() != null) tower.setExtra(tower.getExtra() + p.getExtra().charAt(0));
            if (p.getExtra().length() > 1) p.setExtra(p.getExtra().substring(1));
            else take(p);
        }
        redraw();
    }

    public void captureBetween(String from, String to) {
        showCaptured(from, between(from, to));
    }

    /** Crowns the top piece of the tower on the square. */
    public void smoothSteps(String position) {
        PieceRules.BoardPiece p = getPiece(position);
        if (p != null && p.getExtra() != null && !p.getExtra().isEmpty())
            p.setExtra(Character.toUpperCase(p.getExtra().charAt(0)) + p.getExtra().substring(1));
        redraw();
    }

    private void drawBoard(Canvas canvas) {
        if (size == 0) return;
        canvas.save();
        if (rotate) canvas.rotate(180, size / 2f, size / 2f);
        if (svgBoard != null) {
            canvas.drawPicture(svgBoard, new android.graphics.Rect(0, 0, size, size));
        } else if (boardDrawable != null) {
            boardDrawable.draw(canvas);
        } else {
            for (int file = 0; file < columns(); file++)
                for (int row = 0; row < rows(); row++)
                    canvas.drawRect(margin + file * cellSizeX, margin + row * cellSizeY, margin + (file + 1) * cellSizeX,
                            margin + (row + 1) * cellSizeY, (file + row) % 2 == 0 ? lightPaint : darkPaint);
        }
        for (PieceRules.PositionPaint light : lights) fillCell(canvas, light.getPosition(), light.getPaint());
        if (movedSquare != null) {
            linePaint.setColor(0x6000C000);
            fillCell(canvas, movedSquare, linePaint);
        }
        for (String dot : dots) {
            PointF c = cellCenter(dot);
            canvas.drawCircle(c.x, c.y, pieceRadius / 3f, dotPaint);
        }
        boolean large = collection != null && collection.isSupported();
        for (PieceRules.BoardPiece p : pieces) {
            if (!p.isActive()) continue;
            Drawable d;
            if (p.getExtra() != null) {
                d = new TowerDrawable(p.getExtra());
            } else if (p.getKind() >= 0 && p.getKind() < drawables.size()) {
                d = drawables.get(p.getKind());
            } else continue;
            int top = large ? (int) p.y + halfCellY - 2 * cellSizeY : (int) p.y - pieceRadius;
            d.setBounds((int) p.x - pieceRadius, top, (int) p.x + pieceRadius, (int) p.y + (large ? halfCellY : pieceRadius));
            canvas.save();
            if (rotate && !rotatePiece) canvas.rotate(180, p.x, p.y);
            d.draw(canvas);
            canvas.restore();
        }
        for (PieceRules.LineHighlight line : lines) {
            if (line.getTarget() == null || line.getTarget().getSquares().size() < 2) continue;
            List<String> squares = line.getTarget().getSquares();
            PointF from = cellCenter(squares.get(0)), to = cellCenter(squares.get(squares.size() - 1));
            linePaint.setColor(line.getIndex() % 2 == 0 ? 0xC00060FF : 0xC0FF6000);
            canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
        }
        drawTexts(canvas);
        canvas.restore();
    }

    private void fillCell(Canvas canvas, String position, Paint paint) {
        PointF c = cellCenter(position);
        canvas.drawRect(c.x - halfCellX, c.y - halfCellY, c.x + halfCellX, c.y + halfCellY, paint);
    }

    public final ExecutorService getExecutor() { return executor; }
    public final Context getCtx() { return ctx; }
    public final Resources getRes() { return ctx.getResources(); }
    public final boolean isReady() { return size > 0; }
    public final List<PieceRules.BoardPiece> getPieces() { return pieces; }
    public final List<PieceRules.LineHighlight> getLines() { return lines; }
    public final List<PieceRules.PositionPaint> getLights() { return lights; }
    public final List<String> getRemoved() { return removed; }
    public final PointF getStartPlace() { return startPlace; }
    public final int getSize() { return size; }
    public final int getCellSizeX() { return cellSizeX; }
    public final int getCellSizeY() { return cellSizeY; }
    public final int getHalfCellX() { return halfCellX; }
    public final int getHalfCellY() { return halfCellY; }
    public final int getPieceRadius() { return pieceRadius; }
    public final int getBorder() { return border; }
    public final PieceRules.BoardVariant getMode() { return mode; }
    public final void setMode(PieceRules.BoardVariant mode) { this.mode = mode; }
    public final int getAddPieceMode() { return addPieceMode; }
    public final void setAddPieceMode(int addPieceMode) { this.addPieceMode = addPieceMode; }
    public final int getAmountOfPieces() { return amountOfPieces; }
    public final void setAmountOfPieces(int amountOfPieces) { this.amountOfPieces = amountOfPieces; }
    public final PieceRules.BoardPiece getMovedPiece() { return movedPiece; }
    public final void setMovedPiece(PieceRules.BoardPiece movedPiece) { this.movedPiece = movedPiece; }
    public final PieceMap getCollection() { return collection; }
    public void setCollection(PieceMap collection) { this.collection = collection; }
    public final String getBoardFile() { return boardFile; }
    public final void setBoardFile(String boardFile) { this.boardFile = boardFile; }
    public final String getLoadedFile() { return loadedFile; }
    public final void setLoadedFile(String loadedFile) { this.loadedFile = loadedFile; }
    public final Drawable getBoardDrawable() { return boardDrawable; }
    public final void setBoardDrawable(Drawable boardDrawable) { this.boardDrawable = boardDrawable; }
    public final void setSvgBoard(Picture svgBoard) { this.svgBoard = svgBoard; }
    public final void setMargin(int margin) { this.margin = margin; }
    public final void setRotate(boolean rotate) { this.rotate = rotate; }
    public final boolean getRotateAll() { return rotate; }
    public final void setRotatePiece(boolean rotatePiece) { this.rotatePiece = rotatePiece; }
    public final void setSnow(boolean snow) { this.snow = snow; }
    public final void setTAG(String tag) { this.tag = tag; }

    // Texts on squares and coordinates, as the rules demos show them
    private final java.util.Map<String, String> texts = new java.util.concurrent.ConcurrentHashMap<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showCoords;

    /** Board size and shape of a game; sizes follow on the worker. */
    public final void setGridMode(PieceRules.BoardVariant mode) {
        setMode(mode);
        executor.submit(() -> {
            updateSizes();
            reloadBoard();
            redraw();
        });
    }

    public final boolean isRotated() { return rotate; }

    public final void setShowCoords(boolean showCoords) {
        this.showCoords = showCoords;
        redraw();
    }

    public final void setCellText(String square, String... args) {
        texts.put(square, String.join(" ", args));
        redraw();
    }

    public final void setNumber(String square, int number) {
        setCellText(square, String.valueOf(number));
    }

    public final void setMarker(int color, String square) {
        highlightSquare(square, color);
    }

    public final void addMark(String square) {
        dots.add(square);
        redraw();
    }

    /** Drops the texts and marks of the last position. */
    public final void clearMarks() {
        texts.clear();
        dots.clear();
    }

    private void drawTexts(Canvas canvas) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFE00000);
        textPaint.setTextSize(halfCellY);
        for (java.util.Map.Entry<String, String> text : texts.entrySet()) {
            PointF c = cellCenter(text.getKey());
            drawLabel(canvas, text.getValue(), c.x, c.y + halfCellY / 3f);
        }
        if (!showCoords) return;
        textPaint.setColor(0xFF000000);
        textPaint.setTextSize(halfCellY / 2f);
        for (int i = 0; i < columns(); i++)
            drawLabel(canvas, String.valueOf((char) ('a' + i)), margin + i * cellSizeX + halfCellX, margin + rows() * cellSizeY - 2);
        for (int i = 0; i < rows(); i++)
            drawLabel(canvas, String.valueOf(rows() - i), margin + cellSizeX / 6f, margin + i * cellSizeY + halfCellY / 2f);
    }

    // Texts stay upright on a turned board
    private void drawLabel(Canvas canvas, String text, float x, float y) {
        canvas.save();
        if (rotate) canvas.rotate(180, x, y - textPaint.getTextSize() / 3f);
        canvas.drawText(text, x, y, textPaint);
        canvas.restore();
    }
}
