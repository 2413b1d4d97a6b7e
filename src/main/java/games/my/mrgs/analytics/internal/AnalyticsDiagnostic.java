/*
 * Collects the AppsFlyer integration state of the analytics module and turns it into a status
 * report, a settings dump and recommendations for the integration check. Setters are called while
 * the module configures and starts AppsFlyer, and getRecommendations may run on another thread, so
 * the start fields are volatile and some are read once into locals. The start outcome works as a
 * small state machine: success and error both mark the request completed, a success blocks any
 * later error, and a skipped-launch error keeps an earlier error of another code. Recommendations
 * report the earliest unfinished stage: not started, waiting for the user id, result pending, then
 * failed.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AnalyticsDiagnostic extends DiagnosticInfo {

    /**
     * Null when the module was added without settings; getRecommendations warns about it and
     * getSettingsInfo prints a placeholder instead.
     */
    private MRGSAppsFlyerParams params;

    private boolean isEnabled;
    private boolean isInitialized;
    private boolean isForwardMetricsEnabled;
    private boolean isForwardPaymentsEnabled;
    private volatile boolean isWaitingForTCF;
    private volatile boolean isWaitingForCustomerUserId;
    /**
     * Sticky flag: set the first time the user-id wait begins and never cleared, so the
     * recommendations can explain why the start result is still pending after the wait has ended.
     */
    private volatile boolean wasWaitingForCustomerUserId;

    // The start state of AppsFlyer can be set from other threads while checkIntegration reads it.
    private volatile boolean isStartCalled;
    private volatile boolean isStartSucceeded;
    private volatile boolean isStartRequestCompleted;
    /**
     * Only meaningful while startError is non-null; getStartErrorHint reads it to pick the hint.
     */
    private volatile int startErrorCode;
    private volatile String startError;

    private AnalyticsDiagnostic() {
    }

    public void setParams(MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void initialized() {
        this.isInitialized = true;
    }

    public void start() {
        this.isStartCalled = true;
    }

    public void forwardMetricsEnabled() {
        this.isForwardMetricsEnabled = true;
    }

    public void forwardPaymentsEnabled() {
        this.isForwardPaymentsEnabled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // Covers only the flags set by setEnabled, initialized, start and the forward methods; the
        // start outcome and the waits appear only in getRecommendations.
        return "MRGSAnalytics{" +
                "\n\tisEnabled: " + isEnabled +
                "\n\tisInitialized:: " + isInitialized +
                "\n\tisStartCalled: " + isStartCalled +
                "\n\tisForwardPaymentsEnabled: " + isForwardPaymentsEnabled +
                "\n\tisForwardMetricsEnabled: " + isForwardMetricsEnabled +
                "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        StringBuilder recommendationsBuilder = new StringBuilder();
        if (params == null) {
            recommendationsBuilder.append("MRGSAnalytics: Module was added to the project, MRGSAppsFlyerParams is null. Maybe, did you forget to add settings for MRGSAnalytics module?\n");
        }
        // Start advice needs params for the waitForTCF value, so a disabled module or one without
        // settings gets no start advice.
        if (isEnabled && params != null) {
            appendAppsFlyerStartRecommendation(recommendationsBuilder, params);
        }
        return recommendationsBuilder.toString();
    }

    private void appendAppsFlyerStartRecommendation(StringBuilder builder, MRGSAppsFlyerParams params) {
        // Take a snapshot: the values can be set during this checkIntegration from other threads
        boolean isRequestCompleted = isStartRequestCompleted;
        String errorMessage = startError;
        // Branches follow the start lifecycle, so only the earliest unfinished stage is reported;
        // e.g. when start was called, there is no user-id wait, the request completed and
        // startError is null, nothing is appended, which means AppsFlyer started successfully.
        if (!isStartCalled) {
            String whenStarts = isWaitingForTCF
                    ? "it waits for consent from CMP, at most " + params.getWaitForTCF() + " s (waitForTCF)"
                    : "it starts when the first activity of the app starts";
            builder.append("MRGSAnalytics: AppsFlyer is not started yet: ").append(whenStarts)
                    .append(". Call checkIntegration again after AppsFlyer starts.\n");
        } else if (isWaitingForCustomerUserId) {
            builder.append("MRGSAnalytics: AppsFlyer waits for the user id (waitForCustomerUserId) and doesn't send data. ")
                    .append("Authorize the user with MRGSUsers#setUserId(<USER_ID>).\n");
        } else if (!isRequestCompleted) {
            if (wasWaitingForCustomerUserId) {
                builder.append("MRGSAnalytics: AppsFlyer start result is unknown yet: after waitForCustomerUserId ")
                        .append("AppsFlyer reports it with the next session. ")
                        .append("Send the app to background for longer than minTimeBetweenSessions (5 s by default) and call checkIntegration again.\n");
            } else {
                builder.append("MRGSAnalytics: AppsFlyer start request hasn't completed yet. ")
                        .append("Call checkIntegration again later.\n");
            }
        } else if (errorMessage != null) {
            builder.append("MRGSAnalytics: ").append(errorMessage).append(". ")
                    .append(getStartErrorHint()).append("\n");
        }
    }

    private String getStartErrorHint() {
        // Codes 10 and 11 get hints that match their cases; every other code falls back to the
        // devKey and network hint.
        switch (startErrorCode) {
            case 10:
                return "AppsFlyer skipped the launch as too close to the previous one. " +
                        "Send the app to background for longer than minTimeBetweenSessions (5 s by default) and call checkIntegration again.";
            case 11:
                return "AppsFlyer is stopped with AppsFlyerLib.stop(true) and doesn't send data.";
            default:
                return "Check that devKey is correct and that the device has network access.";
        }
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        return params != null ? params.toString() : "MRGSAppsFlyerParams:{ <empty> }";
    }

    @Override
    public boolean hasSettings() {
        // Always true, so the settings section is shown even with null params, where
        // getSettingsInfo prints the empty placeholder.
        return true;
    }

    public void setWaitingForTCF(boolean waitingForTCF) {
        this.isWaitingForTCF = waitingForTCF;
    }

    public void setWaitingForCustomerUserId(boolean waitingForCustomerUserId) {
        // Only true sets the sticky flag; false ends the current wait but leaves
        // wasWaitingForCustomerUserId set.
        if (waitingForCustomerUserId) {
            // AppsFlyer reports the start result of this session with the next one after this, possibly much later
            this.wasWaitingForCustomerUserId = true;
        }
        this.isWaitingForCustomerUserId = waitingForCustomerUserId;
    }

    public void appsFlyerStartSuccess() {
        isStartSucceeded = true;
        // A successful later session clears a previous error
        startError = null;
        // Written after startError, so a reader that sees the request completed also sees the
        // cleared error.
        isStartRequestCompleted = true;
    }

    public void appsFlyerStartWithError(int code, @NonNull String err) {
        // A skipped launch (error 10) doesn't replace an earlier error of another kind
        if (isStartSucceeded || (code == 10 && startError != null && startErrorCode != 10)) {
            return;
        }
        startErrorCode = code;
        startError = err;
        // Set after the code and message, so a reader that sees completion also sees the error it
        // belongs to.
        isStartRequestCompleted = true;
    }
}
