package cab.shashki.app.ui.imagebuilder;

/** Collection editor for two-stone games (reversi, corners). */
public final class OthelloCollectionActivity extends ChessCollectionActivity {
    @Override
    protected String getVariant() {
        return "wb";
    }

    @Override
    protected String[] getPieceFiles() {
        return new String[]{"w.png", "b.png"};
    }
}
