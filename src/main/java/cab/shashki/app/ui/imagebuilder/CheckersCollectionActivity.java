package cab.shashki.app.ui.imagebuilder;

/** Collection editor for draughts: men and kings. */
public final class CheckersCollectionActivity extends ChessCollectionActivity {
    @Override
    protected String getVariant() {
        return "checkers";
    }

    @Override
    protected String[] getPieceFiles() {
        return new String[]{"wm.png", "wk.png", "bm.png", "bk.png"};
    }
}
