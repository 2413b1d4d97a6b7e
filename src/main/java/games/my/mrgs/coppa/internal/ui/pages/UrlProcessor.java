package games.my.mrgs.coppa.internal.ui.pages;

/** Handles a URL the current page navigated to, by the page's type. */
public interface UrlProcessor {
    void onProcess(BirthdayPage page, String url);

    void onProcess(EmailPage page, String url);

    void onProcess(CheckResultPage page, String url);

    void onProcess(RestrictPage page, String url);
}
