/*
 * Callbacks the custom engine screen receives: engine files with the active path, a chosen path,
 * progress visibility and messages.
 */
package cab.shashki.app.ui.chess.uci_custom;

import cab.shashki.app.ContextProvider;

import java.io.File;
import java.util.List;

public interface UciCustomView extends ContextProvider {
    void showEngines(List<? extends File> engines, String value);
    void showEnginePath(String value);
    void showProgress(boolean show);
    void showMessage(int messageId);
}
