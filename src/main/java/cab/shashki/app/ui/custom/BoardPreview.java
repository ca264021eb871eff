package cab.shashki.app.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.game.GameTypesKt;

/**
 * A small picture of a position: the board's squares with a disc per piece (light pieces are
 * upper case or 'w', dark ones lower case or 'b', but 'B' is a draughts king unless the position is FEN;
 * kings and chess pieces other than pawns get a ring, and a FEN 'b' is a bishop but in the types of plain men).
 * Draughts strings hold the dark squares only (a leading side letter on 10x10 boards); a '/' marks FEN
 * ranks, and 64-square strings are whole boards.
 */
public class BoardPreview extends View {
    private final boolean square;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private char[][] cells = new char[8][8];
    private char[][] previous;
    private boolean fen;
    private boolean bishops;

    /** A square preview keeps its height equal to its width. */
    public BoardPreview(Context context, boolean square) {
        super(context);
        this.square = square;
    }

    /** From a layout: square. */
    public BoardPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.square = true;
    }

    public void showPosition(int gameId, String position) {
        showTypePosition(EngineRegistry.INSTANCE.getTypeNameRes(gameId), position);
    }

    /** The squares that differ from the previous position are marked. */
    public void showPosition(int gameId, String position, String previous) {
        showPosition(gameId, position);
        this.previous = previous == null ? null : parse(previous);
    }

    public void showTypePosition(int type, String position) {
        cells = parse(position == null ? "" : position);
        fen = position != null && position.indexOf('/') >= 0;
        // halma, corners and the disc games have plain 'w' and 'b' men
        bishops = fen && !GameTypesKt.isUgolki(type) && !GameTypesKt.isReversiLike(type);
        previous = null;
        invalidate();
    }

    private static char[][] parse(String position) {
        if (position.indexOf('/') >= 0) {
            String[] ranks = position.split(" ")[0].split("/");
            char[][] board = null;
            for (int r = 0; r < ranks.length; r++) {
                StringBuilder rank = new StringBuilder();
                for (char c : ranks[r].toCharArray()) {
                    if (Character.isDigit(c)) rank.append(".".repeat(c - '0'));
                    else rank.append(c);
                }
                if (board == null) board = new char[ranks.length][Math.max(rank.length(), 1)];
                for (int f = 0; f < board[r].length && f < rank.length(); f++) board[r][f] = rank.charAt(f);
            }
            return board;
        }
        String body = position.length() == 51 ? position.substring(1) : position;
        int count = body.length() >= 72 ? 72 : body.length() >= 64 ? 64 : body.length() >= 50 ? 50 : 32;
        boolean full = count == 64;
        int side = full ? 8 : (int) Math.round(Math.sqrt(count * 2));
        char[][] board = new char[side][side];
        for (int i = 0; i < count && i < body.length(); i++) {
            int row = full ? i / side : i / (side / 2);
            int col = full ? i % side : (i % (side / 2)) * 2 + (row % 2 == 0 ? 1 : 0);
            board[row][col] = body.charAt(i);
        }
        return board;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rows = cells.length, cols = cells[0].length;
        float cell = Math.min(getWidth() / (float) cols, getHeight() / (float) rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                paint.setStyle(Paint.Style.FILL);
                boolean changed = previous != null && previous.length == rows && previous[r][c] != cells[r][c];
                paint.setColor(changed ? Color.YELLOW : (r + c) % 2 == 0 ? Color.rgb(240, 217, 181) : Color.rgb(181, 136, 99));
                canvas.drawRect(c * cell, r * cell, (c + 1) * cell, (r + 1) * cell, paint);
                char p = cells[r][c];
                if (!Character.isLetter(p) || p == 'e') continue;
                boolean light = p == 'w' || p == 'W' || (Character.isUpperCase(p) && (fen || p != 'B'));
                paint.setColor(light ? Color.WHITE : Color.BLACK);
                float cx = (c + 0.5f) * cell, cy = (r + 0.5f) * cell;
                canvas.drawCircle(cx, cy, cell * 0.4f, paint);
                if (p != 'w' && (p != 'b' || bishops) && p != 'p' && p != 'P') {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.RED);
                    canvas.drawCircle(cx, cy, cell * 0.25f, paint);
                }
            }
        }
    }
}
