/*
 * Declares what a history screen can be told to show, namely title, count, filter, date range,
 * progress, three flags and messages, and adds ContextProvider's context access.
 */
package cab.shashki.app.ui.history;

import cab.shashki.app.ContextProvider;

public interface HistoryScreen extends ContextProvider {
    void showTitle(String title);
    void showCount(int num);
    void setFilter(int num);
    void showDateRange(Long start, Long end);
    void showProgress(int num);
    void setFlags(boolean first, boolean second, boolean third);
    void showMessage(String message);
}
