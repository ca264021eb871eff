package cab.shashki.app.ui.custom.board;

/**
 * Tells whether a string names a board square: a file letter and a rank of one or two digits.
 */
public final class CellRules {
    public static final Validator instance = new Validator();

    private CellRules() {
    }

    public static final class Validator {
        public boolean isValidCell(String cell) {
            return cell.matches("[a-p]1?[0-9]");
        }
    }
}
