/*
 * Drives the COPPA screen flow. The constructor builds one instance of each page class from the
 * configured asset files, with bundled asset fallbacks. The show methods and goBack switch the
 * current page and report it through OnRoteListener. URLs from the shown HTML enter through
 * processUrl, which lets the current page call its matching onProcess overload. Every handler
 * ignores web addresses and reacts only to other URLs.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.Patterns;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

public final class PageRouter implements UrlProcessor {

    public interface OnRoteListener {
        void onPageChanged(WebPage webPage);
        void onBirthdayChanged(boolean isOverAged);
        void onHandleEmail(String email);
        void sendEmailAgain();
        void onCheckResult();
    }

    private final CoppaOptions coppaOptions;
    private final OnRoteListener listener;

    /**
     * Keyed by page class. The values are reused instances, so state such as CheckResultPage's
     * email survives navigation.
     */
    private final Map pages = new HashMap();
    /**
     * Null until the first show call; before then processUrl and goBack do nothing and canGoBack
     * returns false.
     */
    private WebPage currentPage = null;

    public PageRouter(CoppaOptions coppaOptions, OnRoteListener listener) {
        super();
        this.coppaOptions = coppaOptions;
        this.listener = listener;

        prepareRoutes();
    }

    private void prepareRoutes() {
        final Localization localization = coppaOptions.getHtmlLocalization();
        pages.put(BirthdayPage.class, new BirthdayPage(coppaOptions.getBirthdayFile(), "coppa/mrgscoppa_birthday.html", localization));
        pages.put(EmailPage.class, new EmailPage(coppaOptions.getEmailFile(), "coppa/mrgscoppa_email.html", localization));
        pages.put(CheckResultPage.class, new CheckResultPage(coppaOptions.getCheckFile(), "coppa/mrgscoppa_check.html", localization));
        pages.put(RestrictPage.class, new RestrictPage(coppaOptions.getRestrictFile(), "coppa/mrgscoppa_restrict.html", localization));
    }

    public void showBirthday() {
        final WebPage page = (WebPage) pages.get(BirthdayPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: birthday");
        changePage(page);
    }

    public void showEmail() {
        final WebPage page = (WebPage) pages.get(EmailPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: email");
        changePage(page);
    }

    public void shouCheckResult(String email) {
        final CheckResultPage page = (CheckResultPage) pages.get(CheckResultPage.class);
        // The email is set before changePage, so content built in response to onPageChanged
        // already holds the address.
        page.setEmail(email);
        Log.d("MRGSCOPPA.Navigation", "show page: check result");
        changePage(page);
    }

    public void showRestrict() {
        final WebPage page = (WebPage) pages.get(RestrictPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: restrict result");
        changePage(page);
    }

    /**
     * True only on EmailPage and CheckResultPage, the two pages that override getPreviousPage.
     */
    public boolean canGoBack() {
        return currentPage != null && currentPage.hasPreviousPage();
    }

    public void goBack() {
        if (currentPage != null) {
            // For a page with no previous page the key is null; HashMap.get returns null and
            // changePage ignores it.
            WebPage previousPage = (WebPage) pages.get(currentPage.getPreviousPage());
            changePage(previousPage);
        }
    }

    public void processUrl(String url) {
        if (currentPage != null) {
            currentPage.process(this, url);
        }
    }

    private void changePage(WebPage webPage) {
        // A null page, from a missing map entry, leaves the current page and the listener
        // untouched.
        if (webPage != null) {
            currentPage = webPage;
            listener.onPageChanged(webPage);
        }
    }

    @Override
    public void onProcess(BirthdayPage webPage, String url) {
        // Any non-empty, non-web URL counts as an answer. One containing overAged, e.g.
        // about:blank?action=overAged, reports true; any other reports false.
        if (!handleRealUrl(url)
                && MRGSStringUtils.isNotEmpty(url)) {
            listener.onBirthdayChanged(url.contains("overAged"));
        }
    }

    @Override
    public void onProcess(EmailPage page, String url) {
        if (!handleRealUrl(url)
                && MRGSStringUtils.isNotEmpty(url)) {
            // Unregistered parameters must be allowed, or the sanitizer would drop parentEmail.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            if (sanitizer.hasParameter("parentEmail")) {
                final String email = sanitizer.getValue("parentEmail");
                listener.onHandleEmail(email);
            } else {
                final WebPage previousPage = (WebPage) pages.get(page.getPreviousPage());
                Log.d("MRGSCOPPA.Navigation", "show page: birthday");
                changePage(previousPage);
            }
        }
    }

    @Override
    public void onProcess(CheckResultPage page, String url) {
        if (!handleRealUrl(url)
                && MRGSStringUtils.isNotEmpty(url)) {
            // The substrings are tested in this order, and unmatched URLs are ignored. changeEmail
            // navigates directly, while the other two only notify the listener.
            if (url.contains("changeEmail")) {
                changePage((WebPage) pages.get(EmailPage.class));
            } else if (url.contains("sendEmailAgain")) {
                listener.sendEmailAgain();
            } else if (url.contains("checkConfirm")) {
                listener.onCheckResult();
            }
        }
    }

    @Override
    public void onProcess(RestrictPage page, String url) {
        // This handler has no emptiness check, so any URL that is not a web address, even an empty
        // one, returns to the birthday page.
        if (!handleRealUrl(url)) {
            changePage((WebPage) pages.get(BirthdayPage.class));
        }
    }

    /**
     * True when the whole URL matches Android's web address pattern.
     */
    private boolean handleRealUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }
}
