/*
 * Contract the donation presenter drives: message, prices, error and thanks toasts.
 */
package cab.shashki.app.ui.donation;

import cab.shashki.app.ContextProvider;

import java.util.List;

public interface DonationView extends ContextProvider {
    void setMainMessage(int i);

    void setPrices(List<String> list);

    void showError();

    void showThanks();
}
