/*
 * Declares the view callbacks for a chess screen, plus the engine option shape it lists: name,
 * description, default flag and value.
 */
package cab.shashki.app.ui.chess;

import cab.shashki.app.ContextProvider;

import java.util.List;

public interface ChessView extends ContextProvider {
    void reset();
    void showInfo(String title, String comment, String moves);
    void setOptions(List<? extends EngineOption> options);
    void refresh();

    interface EngineOption {
        String getName();
        String getDescription();
        boolean isDefault();
        String getValue();
    }
}
