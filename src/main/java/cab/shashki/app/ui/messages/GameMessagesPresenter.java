package cab.shashki.app.ui.messages;

/** The chat of an online game: the one on screen, if any, and the game it belongs to. */
public final class GameMessagesPresenter {
    public static final Companion Companion = new Companion();
    private static GameMessagesPresenter active;
    private final int gameId;

    public GameMessagesPresenter(int gameId) {
        this.gameId = gameId;
    }

    public static final class Companion {
        private Companion() {
        }

        public GameMessagesPresenter getActive() {
            return active;
        }

        public Integer getActiveGameId() {
            return active == null ? null : active.gameId;
        }
    }
}
