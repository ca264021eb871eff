/*
 * Paints a Laska stack as a column of overlapping piece images. The tower string holds one letter
 * per piece. draw places the last letter lowest and each earlier letter one cell higher,
 * recomputing the cell step from the current bounds and tower length on every call. The four
 * images are loaded once, through the application instance, in the constructor.
 */
package cab.shashki.app.pieces;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;

public final class TowerDrawable extends Drawable {
    /**
     * Vertical step in pixels between stacked pieces; it is rewritten at the start of each draw.
     */
    private int cellSize;
    /**
     * A single rectangle, reset at each draw and shifted up as pieces are painted.
     */
    private Rect cellBounds;

    private int padding;
    private String tower;

    private final Drawable whiteManDrawable;
    private final Drawable whiteKingDrawable;
    private final Drawable blackManDrawable;
    private final Drawable blackKingDrawable;

    /**
     * Any letter other than w, W or b, including B, gets the black king image.
     */
    private Drawable drawableFor(char c) {
        if (c == 'w') {
            return whiteManDrawable;
        }
        if (c == 'W') {
            return whiteKingDrawable;
        }
        if (c == 'b') {
            return blackManDrawable;
        }
        return blackKingDrawable;
    }

    private void updateCellSize() {
        // The length term uses integer division before the float add. A 3-piece tower gives 24/22
        // = 1 and a divisor of 9.0, so a width of 90 yields 10. Towers of two or fewer pieces
        // divide by 8.
        cellSize = (int) (getBounds().width() / (tower.length() * 8 / 22 + 8.0f));
    }

    @Override
    public void setAlpha(int i) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() {
        return -2;
    }

    /**
     * Replacing the tower also drops padding from the constructor's 16 to 1.
     */
    public final void setTower(String s) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "tower");
        padding = 1;
        tower = s;
    }

    public TowerDrawable(String s) {
        // Each image is asserted non-null, so a missing resource throws here rather than when
        // drawing.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "defaultTower");
        Drawable whiteMan = ContextCompat.getDrawable(ShashkiApp.Companion.getInstance(), R.drawable.n1_wm);
        kotlin.jvm.internal.Intrinsics.checkNotNull(whiteMan);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(whiteMan, "getDrawable(ShashkiApp.app, R.drawable.n1_wm)!!");
        whiteManDrawable = whiteMan;
        Drawable whiteKing = ContextCompat.getDrawable(ShashkiApp.Companion.getInstance(), R.drawable.n1_twk);
        kotlin.jvm.internal.Intrinsics.checkNotNull(whiteKing);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(whiteKing, "getDrawable(ShashkiApp.app, R.drawable.n1_twk)!!");
        whiteKingDrawable = whiteKing;
        Drawable blackMan = ContextCompat.getDrawable(ShashkiApp.Companion.getInstance(), R.drawable.n1_bm);
        kotlin.jvm.internal.Intrinsics.checkNotNull(blackMan);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(blackMan, "getDrawable(ShashkiApp.app, R.drawable.n1_bm)!!");
        blackManDrawable = blackMan;
        Drawable blackKing = ContextCompat.getDrawable(ShashkiApp.Companion.getInstance(), R.drawable.n1_tbk);
        kotlin.jvm.internal.Intrinsics.checkNotNull(blackKing);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(blackKing, "getDrawable(ShashkiApp.app, R.drawable.n1_tbk)!!");
        blackKingDrawable = blackKing;
        cellBounds = new Rect();
        tower = s;
        cellSize = 1;
        padding = 16;
    }

    @Override
    public void draw(Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        updateCellSize();
        Rect rect = cellBounds;
        // Every piece box spans the full height minus padding, with its top lowered by half a
        // cell, and the loop then moves the box up by cellSize per piece.
        rect.top = getBounds().top + padding + (cellSize / 2);
        rect.bottom = getBounds().bottom - padding;
        rect.left = getBounds().left + padding;
        rect.right = getBounds().right - padding;
        // Pieces are drawn from the last one, each shifted up by one cell
        int i = kotlin.text.StringsKt.getLastIndex(tower);
        // An empty tower gives -1, so nothing is drawn.
        if (i >= 0) {
            while (true) {
                int nextIndex = i - 1;
                // Earlier letters are painted later, so each one covers part of the piece below
                // it.
                Drawable drawableFor = drawableFor(tower.charAt(i));
                drawableFor.setBounds(cellBounds);
                drawableFor.draw(canvas);
                Rect bounds = cellBounds;
                bounds.top -= cellSize;
                bounds.bottom -= cellSize;
                if (nextIndex < 0) {
                    return;
                } else {
                    i = nextIndex;
                }
            }
        }
    }
}
