/*
 * Ties the COPPA dialog to its presenter. The dialog implements View. Presenter also extends
 * WebClient.WebClientHandler, so one object both drives the pages and handles their navigation.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

/** The COPPA dialog (View) and what drives its pages (Presenter). */
interface Contract {

    interface View {
        void showLoader(String text);

        void hideLoader();

        void showPage(String html);

        Context getContext();

        void closeDialog();

        void hideKeyboard();

        void showError(String title, String message);
    }

    interface Presenter extends WebClient.WebClientHandler {
        void loadContent();

        void onBackPressed();

        void onDetach();
    }
}
