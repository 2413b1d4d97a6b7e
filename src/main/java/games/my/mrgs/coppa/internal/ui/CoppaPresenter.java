/*
 * Drives the COPPA consent dialog by choosing which page the router shows, reacting to birthday
 * and email input, and reporting the outcome through the ResultReceiver. Pages go from birthday to
 * restrict, to email, or to an immediate adult result, and from a sent email to a check-result
 * page that checks the tokens of all stored emails. The emails in CoppaStorage are shared state:
 * sending appends to them, checking removes invalid tokens, and acceptance or an adult birthday
 * clears them. Entry points and async callbacks recheck view, because onDetach sets it to null
 * while requests may still be running.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.coppa.internal.OnResponseCallback;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSEmailToken;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

class CoppaPresenter implements Contract.Presenter, PageRouter.OnRoteListener {

    private static final String TAG = "MRGSCoppaPresenter";

    /**
     * Cooldown in seconds (300); it is compared against MRGS.timeUnix() values, and the alert
     * divides the remainder by 60, so those values are treated as seconds.
     */
    private static final long RESEND_EMAIL_COOLDOWN = TimeUnit.MINUTES.toSeconds(5);

    private final CoppaOptions coppaOptions;
    private final CoppaStorage storage;
    /**
     * Bound to the main looper so that closeDialog runs its view call on the UI thread whatever
     * thread the caller is on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ResultReceiver resultReceiver;
    private final PageRouter pageRouter;

    private Contract.View view;
    /**
     * Zero until a send succeeds, so a resend right after reopening the dialog passes the cooldown
     * check at once.
     */
    private long lastSentEmailTimestamp = 0;
    /**
     * The email that resends target; set from storage on load, replaced after each successful
     * send, and cleared when every stored email has expired.
     */
    private Email currentActiveEmail = null;

    CoppaPresenter(Contract.View view, CoppaOptions coppaOptions, CoppaStorage storage, ResultReceiver resultReceiver) {
        this.view = view;
        this.coppaOptions = coppaOptions;
        this.storage = storage;
        this.resultReceiver = resultReceiver;
        // The router calls back into this presenter, through onPageChanged, whenever it switches
        // pages.
        this.pageRouter = new PageRouter(coppaOptions, this);
    }

    @Override
    public void loadContent() {
        final Contract.View thisView = this.view;
        if (thisView == null) {
            return;
        }
        thisView.showLoader(coppaOptions.getUiLocalization().getLoading());
        // Resuming with a stored email skips the birthday page and goes straight to the
        // check-result page for the most recent address.
        currentActiveEmail = findLastUsedEmail();
        if (currentActiveEmail != null) {
            pageRouter.shouCheckResult(currentActiveEmail.getEmail());
        } else {
            pageRouter.showBirthday();
        }
    }

    /**
     * Returns the stored email with the largest timestamp, keeping the earlier entry on ties, or
     * null when storage holds none.
     */
    private Email findLastUsedEmail() {
        Email last = null;
        List<Email> storedEmails = storage.readEmails();
        for (Email email : storedEmails) {
            if (last == null || email.getTimestamp() > last.getTimestamp()) {
                last = email;
            }
        }
        return last;
    }

    @Override
    public void onBackPressed() {
        if (pageRouter.canGoBack()) {
            pageRouter.goBack();
        } else {
            // With no page left to go back to, leaving counts as the user closing the dialog, so
            // an error result is sent before the dialog closes.
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.userClosed());
            closeDialog();
        }
    }

    private void closeDialog() {
        // The view is read inside the posted task, so a detach that happens before the task runs
        // skips the close.
        handler.post(() -> {
            Contract.View thisView = CoppaPresenter.this.view;
            if (thisView != null) {
                thisView.closeDialog();
            }
        });
    }

    @Override
    public void onShouldOverrideUrlLoading(final String url) {
        pageRouter.processUrl(url);
    }

    @Override
    public void onReceivedError(final IOException exception) {
        Log.e(TAG, "WebView has exception, so we close dialog", exception);
        ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
        closeDialog();
    }

    @Override
    public void onPageChanged(final WebPage page) {
        final Contract.View thisView = this.view;
        if (thisView == null) {
            return;
        }
        // With no context nothing is shown, and the loader stays on screen.
        final Context context = thisView.getContext();
        if (context != null) {
            // Any failure while building the page content ends the flow with an unknown error
            // rather than leaving a blank dialog.
            try {
                thisView.hideLoader();
                thisView.showPage(page.getContent(context));
            } catch (Throwable e) {
                Log.e(TAG, "Could not get a content page", e);
                ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
                closeDialog();
            }
        }
    }

    @Override
    public void onBirthdayChanged(boolean isUserOverAged) {
        if (view == null) {
            return;
        }
        // Branch order matters: an underage user reaches the restrict page only when restriction
        // is enabled; otherwise the user goes to the email page, and an adult always finishes at
        // once whatever the restrict setting.
        if (coppaOptions.isRestrictEnabled() && !isUserOverAged) {
            pageRouter.showRestrict();
        } else if (isUserOverAged) {
            openGdpr();
        } else {
            pageRouter.showEmail();
        }
    }

    private void openGdpr() {
        Contract.View thisView = this.view;
        if (thisView != null) {
            // An adult result makes any pending parent emails irrelevant, so they are removed
            // before the result is sent.
            storage.clearEmails();
            storage.trackAcceptedAdultUser();
            ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            thisView.closeDialog();
        }
    }

    @Override
    public void onHandleEmail(String email) {
        if (view == null) {
            return;
        }
        // Only a null or empty string is ignored here; a whitespace-only input passes, trims to
        // "", and then fails validation with the invalid-email alert.
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }

        view.hideKeyboard();

        final String correctEmail = email.trim();
        if (!validateEmail(correctEmail)) {
            showInvalidEmailAlert();
            return;
        }

        view.showLoader(coppaOptions.getUiLocalization().getSending());
        sendEmail(correctEmail, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // The cooldown starts from the moment the server confirms the send, not from when
                // the user tapped.
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                    pageRouter.shouCheckResult(result.getEmail());
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    @Override
    public void sendEmailAgain() {
        if (view == null) {
            return;
        }
        if (currentActiveEmail == null) {
            return;
        }

        // Remaining seconds of the cooldown; for example, a send at time 1000 checked at 1100
        // gives 1000 + 300 - 1100 = 200, so the alert appears.
        final long cooldownLeft = lastSentEmailTimestamp + RESEND_EMAIL_COOLDOWN - MRGS.timeUnix();
        if (cooldownLeft > 0) {
            showResendCoolDownEmailExceededAlert(cooldownLeft);
            return;
        }

        view.showLoader(coppaOptions.getUiLocalization().getSending());
        sendEmail(currentActiveEmail.getEmail(), new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult data) {
                lastSentEmailTimestamp = MRGS.timeUnix();
                if (view != null) {
                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    private void sendEmail(String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        ((CoppaIml) MRGSCOPPA.getInstance()).sendEmail(email, coppaOptions.getHtmlLocalization().getLanguage(), new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // Storage is updated before the caller's callback runs, so the page shown next
                // already sees the new email and token.
                currentActiveEmail = Email.create(result.getEmail(), result.getToken());
                final List<Email> storedEmails = storage.readEmails();
                storedEmails.add(currentActiveEmail);
                storage.writeEmails(storedEmails);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(MRGSError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onCheckResult() {
        if (view == null) {
            return;
        }
        view.showLoader(coppaOptions.getUiLocalization().getChecking());
        final List<Email> storedEmails = storage.readEmails();
        // Tokens of every stored email are checked together, so approval through any earlier email
        // also counts.
        final List<String> tokens = MRGSCollections.map(storedEmails, Email::getToken);

        ((CoppaIml) MRGSCOPPA.getInstance()).checkEmails(tokens, new OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult data) {
                if (view == null) {
                    return;
                }
                final Context context = view.getContext();
                if (context == null) {
                    return;
                }
                final List<MRGSEmailToken> tokens = data.getTokens();
                // A single processed token is enough to accept the agreement and close, whatever
                // the state of the other tokens.
                if (CoppaPresenter.this.hasProceedEmail(tokens)) {
                    acceptAgreement(context);
                    view.closeDialog();
                    return;
                }
                // Only tokens the server marks invalid are removed; tokens that are valid but not
                // yet processed stay for the next check.
                final List<Email> emails = updateStoredEmails(tokens);
                // When no stored email is left, the user is sent back to the email page and the
                // resend target is cleared.
                if (emails.isEmpty()) {
                    currentActiveEmail = null;
                    pageRouter.showEmail();
                    showAllEmailsExpiredAlert();
                }
                view.hideLoader();
            }

            @Override
            public void onFailure(MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailCheckErrorAlert();
                }
            }
        });
    }

    private boolean hasProceedEmail(List<MRGSEmailToken> tokens) {
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }
        return false;
    }

    private void acceptAgreement(Context context) {
        storage.clearEmails();
        storage.trackAcceptedEmail();
        // Records acceptance in the GDPR module for the configured app, then reports it through
        // the receiver.
        MRGSGDPR.getInstance().setUserHasAcceptedAgreement(context, false, true, coppaOptions.getAppId());
        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    /**
     * Removes each stored email whose token the server reported invalid, matching only the first
     * stored entry per token, writes the rest back and returns it.
     */
    private List<Email> updateStoredEmails(List<MRGSEmailToken> tokens) {
        final List<Email> emailsToRemove = new ArrayList<>();
        final List<Email> stored = storage.readEmails();
        for (MRGSEmailToken token : tokens) {
            if (token.isValid()) {
                continue;
            }
            for (Email email : stored) {
                if (email.getToken().equals(token.getToken())) {
                    emailsToRemove.add(email);
                    break;
                }
            }
        }
        stored.removeAll(emailsToRemove);
        storage.writeEmails(stored);
        return stored;
    }

    @Override
    public void onDetach() {
        view = null;
    }

    private boolean validateEmail(String email) {
        final Pattern mailPattern = Pattern.compile("^\\S+@\\S+\\.\\S+");
        return mailPattern.matcher(email).matches();
    }

    private void showInvalidEmailAlert() {
        if (view == null) {
            return;
        }
        final String title = coppaOptions.getUiLocalization().getError();
        final String message = coppaOptions.getUiLocalization().getInvalidEmail();
        view.showError(title, message);
    }

    private void showEmailSendErrorAlert() {
        if (view == null) {
            return;
        }
        final String title = coppaOptions.getUiLocalization().getError();
        final String message = coppaOptions.getUiLocalization().getEmailSendError();
        view.showError(title, message);
    }

    private void showEmailCheckErrorAlert() {
        if (view == null) {
            return;
        }
        final String title = coppaOptions.getUiLocalization().getError();
        final String message = coppaOptions.getUiLocalization().getEmailCheckError();
        view.showError(title, message);
    }

    private void showAllEmailsExpiredAlert() {
        if (view == null) {
            return;
        }
        final String title = coppaOptions.getUiLocalization().getTimeout();
        final String message = coppaOptions.getUiLocalization().getAllEmailsExpired();
        view.showError(title, message);
    }

    private void showResendCoolDownEmailExceededAlert(final long cooldownLeft) {
        if (view == null) {
            return;
        }
        final UiLocalization uiLocalization = coppaOptions.getUiLocalization();
        final String title = uiLocalization.getError();
        // Converts seconds into whole minutes; with a 300-second cooldown, 200 seconds gives 3, 90
        // gives 1 and 45 gives 0.
        final long minutes = cooldownLeft / 60 % 60;
        final String message;
        final String base = uiLocalization.getCooldownExceeded();
        // More than one minute shows the number with the plural unit, exactly one uses its own
        // phrase, and zero uses the less-than-a-minute phrase.
        if (minutes > 1) {
            message = base + " " + minutes + " " + uiLocalization.getMinutes();
        } else if (minutes == 1) {
            message = base + " " + uiLocalization.getOneMinute();
        } else {
            message = base + " " + uiLocalization.getLessThanMinute();
        }
        view.showError(title, message);
    }
}
