/*
 * Display side of the storage screen: the presenter pushes the title, progress, file list, context
 * menus, toasts and export file names through these calls.
 */
package cab.shashki.app.ui.chess.uci_storage;

import android.view.View;

import cab.shashki.app.ContextProvider;

import java.io.File;
import java.util.List;

public interface StorageView extends ContextProvider {
    void setProgressVisible(boolean visible);

    void showContextMenu(int menu, File file, View anchorView);

    void showFileName(String name);

    void showFiles(List<? extends File> files);

    void showTitle(String title);

    void showToast(int message);
}
