/*
 * Implements the COPPA flow. It keeps the app credentials, creates the email storage lazily,
 * decides whether the COPPA dialog must be shown, picks its localization and runs the email
 * requests. setUp must supply a non-empty id and secret before showCoppaFlowIfNeed, or the flow
 * ends with appIdNotSet. Storage is created by the first showCoppaFlowIfNeed or isUnderage call.
 * The show decision combines the storage state with GDPR agreement and compliance checks and
 * reaches the caller through a ResultHandler. Email requests run in the background, and their
 * results are posted back on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult.Reason;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoppaIml extends MRGSCOPPA {

    /**
     * One instance for the object's lifetime; its file and restrict settings are copied into
     * CoppaOptions on every show.
     */
    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    private final CoppaApi api;

    private String appId;
    private String appSecret;

    /**
     * Null until initStorageOnce runs, so getEmailStorage and reset can see null before the first
     * show or isUnderage call.
     */
    private volatile CoppaStorage storage;
    /**
     * Only one persistent listener is kept; setting another replaces it.
     */
    private OnShowResultListener listener;

    public CoppaIml() {
        AppIdProvider appIdProvider = new AppIdProvider(this);
        AppSecretProvider appSecretProvider = new AppSecretProvider(this);
        MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
        // The providers read appId and appSecret lazily, so building the api here, before setUp,
        // still uses the current credentials.
        api = new CoppaApiImpl(appIdProvider, appSecretProvider, mrgService.getHost());
    }

    /**
     * Synchronized together with the null check, so concurrent first calls create only one
     * storage. The app context is registered before the storage is built.
     */
    private synchronized void initStorageOnce(Context context) {
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    public CoppaStorage getEmailStorage() {
        return storage;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback) {
        // The persistent listener comes first and the per-call callback second, so both receive
        // the same outcome, including errors.
        List<OnShowResultListener> listenerList = new ArrayList<>();
        if (listener != null) {
            listenerList.add(listener);
        }
        if (callback != null) {
            listenerList.add(new OnShowResultListenerAdapter(callback));
        }
        final ResultHandler resultHandler = new ResultHandler(listenerList);

        // A null activity is reported before any storage is created.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        }

        // Storage is created before the credentials are checked, so it exists even when the flow
        // then fails with appIdNotSet.
        initStorageOnce(activity.getApplicationContext());

        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        shouldShowCoppaInternal(activity, (shouldShow, reason) -> {
            if (shouldShow) {
                final GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
                final MRGSGDPRAgreement agreement = gdpr.getAgreement(activity);
                final ComplianceInfo compliance = gdpr.getLatestComplianceInfo(activity);

                Log.d("COPPA", "agreement: " + agreement);
                // The map is empty when the asset is missing or broken; then localizations.get
                // returns null, and a null HTML localization is passed to the dialog.
                Map<String, Localization> localizations = getSupportedLocalizations(activity);

                // Brazilian Portuguese is chosen only for LGPD users when a "ptbr" entry exists.
                // Otherwise PIPA selects "ko" when it is available and "en" when it is not, and
                // every other case uses "en". For example, an LGPD user with no "ptbr" entry goes
                // on to the PIPA check.
                String language;
                if ((compliance != null && compliance.isUnderBrazilLGPD()) && localizations.containsKey("ptbr")) {
                    language = "ptbr";
                } else if (agreement.getRegulation() == MRGSGDPRRegulation.PIPA) {
                    language = "ko";
                    if (!localizations.containsKey("ko")) {
                        language = "en";
                    }
                } else {
                    language = "en";
                }

                Localization localization = localizations.get(language);
                UiLocalization uiLanguage = UiLocalization.fromLanguage(language);
                CoppaDialog.show(activity, CoppaOptions.builder()
                        .setAppId(appId)
                        .setBirthdayFile(parameters.getBirthdayFile())
                        .setEmailFile(parameters.getEmailFile())
                        .setCheckFile(parameters.getCheckFile())
                        .setRestrictFile(parameters.getRestrictFile())
                        .setRestrictEnabled(parameters.isRestrictEnabled())
                        .setHtmlLocalization(localization)
                        .setUiLocalization(uiLanguage)
                        .build(), resultHandler);

            } else {
                // When no dialog is needed, the reason from shouldShowCoppaInternal is passed on
                // as the result.
                ResultHandler.sendResult(resultHandler, reason);
            }
        });

    }

    @Override
    public MRGSCOPPAUserUnderage isUnderage(Context appContext) {
        // The storage is created from the given context on first use, so this works before any
        // show call.
        if (this.storage == null) {
            initStorageOnce(appContext);
        }

        // The volatile field is read once into a local, so every check below uses the same
        // storage.
        CoppaStorage currentStorage = this.storage;
        if (currentStorage == null) {
            return MRGSCOPPAUserUnderage.UNKNOWN;
        } else if (currentStorage.hasAtLeastOneAcceptedEmail()) {
            return MRGSCOPPAUserUnderage.TRUE;
        } else if (currentStorage.wasAcceptedAdultUser()) {
            return MRGSCOPPAUserUnderage.FALSE;
        } else {
            return MRGSCOPPAUserUnderage.UNKNOWN;
        }
    }

    /**
     * The result is true when the compliance info reports COPPA or Brazil LGPD, and false when the
     * info is null.
     */
    public void isUnderCoppa(Context context, Consumer<Boolean> result) {
        ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context, appId, (ComplianceInfo info) -> {
            boolean isUnderCoppa = info != null && info.isUnderCOPPA() || (info != null && info.isUnderBrazilLGPD());
            Log.d(TAG, "isUnderCOPPA: " + isUnderCoppa);
            result.accept(isUnderCoppa);
        });
    }

    /**
     * Parses the asset as a JSON array and keys each entry by its language. A bad entry is logged
     * and skipped without stopping the rest. A missing or empty file is logged and yields an empty
     * map.
     */
    private Map<String, Localization> getSupportedLocalizations(Context context) {
        Map<String, Localization> localizations = new HashMap<>();
        try {
            InputStream is = context.getAssets().open("coppa/mrgscoppa_langs.json");
            String languagesJson = MRGSStreamUtils.streamToString(is);
            if (!MRGSStringUtils.isEmpty(languagesJson)) {
                JSONArray array = new JSONArray(languagesJson);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        Localization localization = new Localization(array.getJSONObject(i));
                        localizations.put(localization.getLanguage(), localization);
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                    }
                }
            } else {
                throw new IllegalStateException("coppa/mrgscoppa_langs.json is broken.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: coppa/mrgscoppa_langs.json", e);
        }
        return localizations;
    }

    /**
     * Checks run in a fixed order and the first match wins. A null storage and an accepted adult
     * user do not show the dialog, and pending emails always show it. With an accepted email, the
     * dialog shows only when GDPR reports a new agreement version or publisher. An agreement
     * accepted at least once does not show it, and otherwise the compliance check decides. Some
     * branches reply at once and others from an asynchronous callback.
     */
    private void shouldShowCoppaInternal(Context context, BiConsumer<Boolean, Reason> internal) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            internal.accept(false, Reason.UNKNOWN);
        } else if (storage.wasAcceptedAdultUser()) {
            internal.accept(false, Reason.USER_OVERAGED);
        } else if (storage.hasSavedPendingEmails()) {
            internal.accept(true, Reason.UNKNOWN);
        } else {
            GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
            if (storage.hasAtLeastOneAcceptedEmail()) {
                // The info argument is not read here; the decision waits for the compliance check
                // to finish and then depends only on GDPR's agreement and publisher state.
                gdpr.checkCompliance(context, appId,
                        (ComplianceInfo info) -> {
                    boolean updateAgreementOrPublishers = gdpr.hasNewAgreementVersion(context) || gdpr.hasNewPublisher(context);
                    if (updateAgreementOrPublishers) {
                        internal.accept(true, Reason.UNKNOWN);
                    } else {
                        internal.accept(false, Reason.NO_AGREEMENT_UPDATES);
                    }
                });
            } else if (gdpr.hasAgreementAcceptedAtLeastOnce(context)) {
                internal.accept(false, Reason.AGREEMENT_ACCEPTED);
            } else {
                isUnderCoppa(context, (isUnderCoppa) -> {
                    // Users outside COPPA scope get OUTSIDE_SCOPE_COPPA; users in scope get the
                    // dialog with reason UNKNOWN.
                    internal.accept(isUnderCoppa, isUnderCoppa ? Reason.UNKNOWN : Reason.OUTSIDE_SCOPE_COPPA);
                });
            }
        }
    }

    // WEB REQUESTS:

    public void sendEmail(String email, String locale, final OnResponseCallback<MRGSSendEmailResult> callback) {
        // The request runs off the calling thread, and the callback is later called on the UI
        // thread; a null callback means the response is dropped.
        ThreadUtils.invokeInBackground(() -> sendEmailInternal(email, locale, callback));
    }

    private void sendEmailInternal(String email, String locale,
                                   final OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, locale, new Callback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) {
                //noinspection ConstantConditions
                if (callback != null) {
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(response);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                //noinspection ConstantConditions
                if (callback != null) {
                    // Network and parse failures are reported with code 4 and the exception's
                    // message.
                    final MRGSError error = new MRGSError(4, exception.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }
        });
    }

    /**
     * Same threading as sendEmail: the request runs in the background and the result or error is
     * delivered on the UI thread.
     */
    public void checkEmails(List<String> emails, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        ThreadUtils.invokeInBackground(() -> checkResultInternal(emails, callback));
    }

    private void checkResultInternal(List<String> emails, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(emails, new Callback<JSONArray>() {

            @Override
            public void onSuccess(JSONArray response) {
                //noinspection ConstantConditions
                if (callback != null) {
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(response);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                //noinspection ConstantConditions
                if (callback != null) {
                    final MRGSError error = new MRGSError(4, exception.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }
        });
    }

    /**
     * Clears only the stored email and adult state, and does nothing before storage exists;
     * credentials and the listener are kept.
     */
    public void reset() {
        if (storage != null) {
            storage.clear();
        }

    }

}
