/*
 * Runs the GDPR consent flow on top of ComplianceCenter, which fetches and caches compliance info
 * and stores what the user accepted. setup must come first: it saves the project id, starts a
 * compliance fetch and sets the initialized flag that the guarded entry points check. A show
 * request switches to the UI thread and may run the COPPA flow first. shouldShowInternal then
 * picks a show reason from fetched or cached compliance info and the acceptance history, and the
 * dialog is opened with options built from the show params. On accept, the agreed version is
 * stored and an event is sent; every outcome goes to the shared onShowListener and to any per-call
 * callback.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.CCPA
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.internal.CoppaIml
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

@Keep
internal class GDPR : MRGSGDPR() {

    /**
     * Receives the result of every show attempt, including "nothing to show" results. When it is
     * null, outcomes reach only the per-call callbacks.
     */
    private var onShowListener: OnShowListener? = null

    /**
     * Set by setup and overwritten by the legacy show path and setUserHasAcceptedAgreement.
     * Several paths dereference it with !!, so they throw if none of these ran.
     */
    private var projectId: String? = null
    /**
     * Records that setPublisherUpdateFile was called, even with null. The legacy path uses this to
     * keep an explicit value instead of substituting its own file path.
     */
    private var wasPublisherUpdateFileCalled: Boolean = false

    /**
     * Passed as onlyEU by shouldShowAgreement and every showAgreement path. It defaults to true,
     * so users outside the covered regions get NONE on first run.
     */
    private var isEUOnly: Boolean = true
    /**
     * Key into the localization map built from assets. The legacy show path falls back to the "en"
     * entry when this key is missing.
     */
    private var localizationLanguage: String = "en"

    /**
     * Set to true only at the end of the first successful setup and read by checkInitialization.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Mutated by the legacy setters. showAgreement uses it when no params are passed, and the
     * legacy path builds from defaultShowParams.copy() with its file and localization fields
     * overridden.
     */
    private val defaultShowParams = MRGSGDPRShowParams()

    private val eventManager = GDPREventManager()
    /**
     * The event manager is shared with ComplianceCenter, so compliance updates and dialog
     * open/accept events go through one sender.
     */
    private val complianceCenter = ComplianceCenter(VersionHandler(), eventManager)

    @WorkerThread
    internal fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        return complianceCenter.getLatestComplianceInfo(context)
    }

    /**
     * Reduces the update result to a boolean. Success needs both no error and non-null info, so a
     * fetch that returns no info and no error reports false with a null error.
     */
    internal fun fetchComplianceForPrivacy(
        context: Context,
        projectId: String,
        callback: (success: Boolean, error: Throwable?) -> Unit
    ) {
        complianceCenter.update(context, projectId) { info, err ->
            callback(err == null && info != null, err)
        }
    }

    /**
     * Both ids are checked before anything else and an empty one throws IllegalArgumentException.
     * After the first successful call, later calls do nothing, so a different projectId is
     * ignored.
     */
    override fun setup(context: Context, projectId: String, projectSecret: String) {
        if (projectId.isEmpty()) {
            throw IllegalArgumentException("ProjectId cannot be null or empty")
        }
        if (projectSecret.isEmpty()) {
            throw IllegalArgumentException("ProjectSecret cannot be null or empty")
        }
        if (!isInitialized.get()) {
            this.projectId = projectId
            MRGServiceImpl.setAppContext(context)

            // Called for its effect; the returned instance is not kept.
            MRGSCCPA.getInstance(context)
            MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
            // The fetch is started without a callback, and the initialized flag is set without
            // waiting for it. Early checks may therefore run on cached data until the fetch
            // finishes.
            complianceCenter.update(context, projectId) // fetch up-to-date agreement

            isInitialized.set(true)
        }
    }

    /**
     * Guards shouldShowAgreement, the four-argument showAgreement and onAgreementAccepted, which
     * all rely on projectId being set by setup.
     */
    private fun checkInitialization() {
        if (!isInitialized.get()) {
            throw IllegalStateException("Setup must be called before call this method")
        }
    }

    fun hasNewAgreementVersion(context: Context): Boolean {
        return complianceCenter.hasNewAgreementVersion(context)
    }

    fun hasNewPublisher(context: Context): Boolean {
        return complianceCenter.hasNewPublisher(context)
    }

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return complianceCenter.hasAgreementAcceptedAtLeastOnce(context)
    }

    override fun setPublisherUpdateFile(publisherUpdateFile: String?) {
        // The flag is set even for null, so a later legacy show keeps null rather than using its
        // own file path.
        wasPublisherUpdateFileCalled = true
        defaultShowParams.publisherUpdateFile = publisherUpdateFile
    }

    override fun onlyEU(onlyEU: Boolean) {
        isEUOnly = onlyEU
    }

    override fun setDelegate(delegate: MRGSGDPRDelegate?) {
        // A null delegate yields a null listener, which clears any listener set before.
        val listener = delegate?.let { OnShowListenerAdapter(delegate) }
        setOnShowListener(listener)
    }

    override fun setOnShowListener(listener: OnShowListener?) {
        onShowListener = listener
    }

    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // The three-float overload passes an alpha of 1F, an opaque background.
        defaultShowParams.setBackgroundColor(red, green, blue, 1F)
    }

    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    override fun setUseWebViewForExternalLinks(useWebView: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(useWebView)
    }

    override fun withAdvertising(enable: Boolean) {
        defaultShowParams.withAdvertising(enable)
    }

    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        // Sets the flag only on defaultShowParams. A showAgreement call with its own params
        // follows that object's flag. setUp also replaces the COPPA credentials passed in setup.
        defaultShowParams.isAutomaticCOPPAFlowEnabled = true
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    override fun getAgreementTime(context: Context): Int {
        // The value from ComplianceCenter is narrowed with toInt() to fit the Int return type.
        return complianceCenter.getAgreementTime(context).toInt()
    }

    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement? {
        return complianceCenter.getAgreement(context)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        return complianceCenter.getAcceptedAgreement(context)
    }

    override fun setLocalizationLanguage(language: String?) {
        // Both null and "" become "en".
        localizationLanguage = if (language.isNullOrEmpty()) "en" else language
    }

    /**
     * Keeps the order of the asset JSON and skips entries whose language is empty.
     */
    override fun getSupportedLocalizations(context: Context): List<String> {
        return ArrayList<String>().apply {
            getLocalizations(context).forEach { localization ->
                localization.language
                    .takeIf { it.isNotEmpty() }
                    ?.let { add(it) }
            }
        }
    }

    /**
     * Reads the mrgsgdpr_langs.json asset. Each entry that fails to parse is logged and skipped,
     * so 3 entries with 1 malformed give 2 results. A missing, empty or invalid file gives an
     * empty list.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val result = arrayListOf<MRGSGDPRLocalization>()
        try {

            val buffer = MRGSStreamUtils.streamToString(context.assets.open("mrgsgdpr_langs.json"))
            if (buffer.isNullOrEmpty()) {
                throw IllegalStateException("Localization json is empty.")
            }

            val jsonArray = JSONArray(buffer)
            for (i in 0 until jsonArray.length()) {
                try {
                    result.add(MRGSGDPRLocalization(jsonArray.getJSONObject(i)))
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "Couldn't parse localization, cause: ${e.message}", e)
                }

            }
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't open localizations: mrgsgdpr_langs.json", e)
        }
        return result
    }

    override fun openLinkInWebView(context: Context, title: String?, url: String) {
        MRGSWebViewActivity.start(context, title, url)
    }

    /**
     * Tries a network update first and falls back to the latest cached info. The callback gets
     * null only when both fail, and a fetch error is only logged, not passed on.
     */
    fun checkCompliance(context: Context, projectId: String, callback: Consumer<ComplianceInfo?>) {
        complianceCenter.update(context, projectId) { fetchedQco: ComplianceInfo?, err: Throwable? ->
            if (err != null) {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: ${err.message}", err)
            }

            var complianceInfo = fetchedQco
            // A failed fetch leaves fetchedQco null, which switches the lookup to the cache.
            if (complianceInfo == null) {
                Log.w("MRGSGDPR", "Couldn't get compliance info from the internet. Looking for cache.")
                complianceCenter.getLatestComplianceInfo(context).also { cachedQco ->
                    complianceInfo = cachedQco
                    if (cachedQco == null) {
                        Log.w("MRGSGDPR", "Couldn't get compliance info from the cache.")
                    }
                }
            }

            Log.d("MRGSGDPR", "#checkCompliance result: $complianceInfo")
            callback.accept(complianceInfo)
        }
    }

    override fun checkIfUserGetsUnderGDPR(activity: Activity?, projectId: String?, status: MRGSGDPRAsyncStatus?) {
        // The app context is set before the null check, so it is also called when activity is
        // null.
        MRGServiceImpl.setAppContext(activity)

        // On this early return the status callback is never invoked.
        if (activity == null || projectId.isNullOrEmpty()) {
            Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR failed, cause: activity - $activity, project - $projectId")
            return
        }

        MRGSCCPA.getInstance(activity)
        if (status == null) return

        checkCompliance(activity, projectId) {
            Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $it")
            // Unknown compliance (null) counts as under GDPR, so the status is true unless info
            // exists and says otherwise.
            status.onAsyncStatus(it == null || it.isUnderGDPR)
        }
    }

    /**
     * Uses the given appId and onlyEU instead of the stored projectId and isEUOnly, so setup is
     * not required here.
     */
    override fun shouldShowGDPR(activity: Activity, appId: String, onlyEU: Boolean, status: MRGSGDPRAsyncStatus?) {
        MRGServiceImpl.setAppContext(activity)
        MRGSCCPA.getInstance(activity)

        if (status == null) return

        shouldShowInternal(activity, appId, onlyEU) { reason, agreement ->
            Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
            // Any reason other than NONE (INITIAL, PUBLISHER_UPDATE, VERSION_UPDATE) reports true.
            status.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
        }
    }

    override fun shouldShowAgreement(activity: Activity, callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>) {
        checkInitialization()
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    /**
     * Decides the show reason. For a user who accepted before, a new publisher is checked before a
     * new version. If both changed, the result is PUBLISHER_UPDATE.
     */
    private fun shouldShowInternal(
        context: Context,
        projectId: String,
        onlyEU: Boolean,
        consumer: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>,
    ) {
        checkCompliance(context, projectId) { complianceInfo ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")

                // Without compliance info there is nothing to compare against, so a returning user
                // gets NONE even if versions changed.
                if (complianceInfo == null) {
                    consumer.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    return@checkCompliance
                }

                // Both update reasons pass an agreement built from the compliance info just
                // fetched or cached.
                val agreement = Agreement(complianceInfo)
                if (complianceCenter.hasNewPublisher(context)) {
                    Log.d("MRGSGDPR", "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                    consumer.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                    return@checkCompliance
                }

                if (complianceCenter.hasNewAgreementVersion(context)) {
                    consumer.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                    return@checkCompliance
                }

                consumer.accept(MRGSGDPRShowReason.NONE, null)
                Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
            } else {
                Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")

                // For a first-time user the agreement comes from ComplianceCenter rather than from
                // complianceInfo. It is passed in all three outcomes, including NONE.
                val agreement = complianceCenter.getAgreement(context)
                // With onlyEU false the region is ignored and the dialog is always wanted.
                if (!onlyEU) {
                    Log.d("MRGSGDPR", "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
                    consumer.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else if (complianceInfo == null || complianceInfo.isUnderGDPR || complianceInfo.isUnderPIPA) {
                    Log.d("MRGSGDPR", "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
                    consumer.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else {
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
                    consumer.accept(MRGSGDPRShowReason.NONE, agreement)
                }
            }
        }
    }

    /**
     * A null activity is reported to the listener with code -1. The file path passed on is "", and
     * the legacy path then uses "" for all three file fields.
     */
    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        if (activity == null) {
            val err = "showDefaultAgreementAtActivity failed, cause: ${"Activity cannot be null"}"
            Log.e("MRGSGDPR", err)
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }
        MRGServiceImpl.setAppContext(activity)
        showAgreementAtActivity(activity, appId, "")
    }

    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)

        // Runs on the UI thread because the COPPA flow and the dialog need it.
        MRGSThreadUtil.runOnUiThread {
            // The legacy path reads the COPPA flag only from defaultShowParams.
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                // Show COPPA flow for old GDPR integration (without parameters)
                val coppa = MRGSCOPPA.getInstance()
                // The agreement is shown only if COPPA finishes without error. On error only the
                // listener hears of it, because this path has no callback.
                coppa.showCoppaFlowIfNeed(activity) { result, error ->
                    if (error == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    private fun showAgreementAtActivityInternal(activity: Activity?, appId: String?, filePath: String) {
        // Overwrites projectId with appId before the null check. A null appId later fails the !!
        // in showAgreementInternal.
        projectId = appId

        if (activity == null) {
            val err = "showDefaultAgreementAtActivity failed, cause: ${"Activity cannot be null"}"
            Log.e("MRGSGDPR", err)
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }

        MRGSCCPA.getInstance(activity)

        val localizationsMap = HashMap<String, MRGSGDPRLocalization>()
        getLocalizations(activity).forEach { loc -> localizationsMap[loc.language] = loc }

        // Falls back to "en" when the chosen language has no entry. Example: language "fr" not in
        // the asset list uses the "en" entry, and null is used if "en" is missing too.
        val localization = localizationsMap[localizationLanguage] ?: localizationsMap["en"]

        val params = defaultShowParams.copy().apply {
            initialAgreementFile = filePath
            updateAgreementFile = filePath
            // Example: with no setPublisherUpdateFile call, all three files equal filePath. After
            // setPublisherUpdateFile("p.xml") the publisher file stays "p.xml".
            publisherUpdateFile = if (!wasPublisherUpdateFileCalled) filePath else defaultShowParams.publisherUpdateFile
            this.localization = localization
        }

        showAgreementInternal(activity, params)
    }

    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    override fun showAgreement(activity: Activity, consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        showAgreement(activity, null, consumer)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?, consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        // Throws before anything is scheduled when setup has not run, so the failure happens on
        // the calling thread.
        checkInitialization()
        MRGSThreadUtil.runOnUiThread {
            // Passed params replace the defaults completely, including the COPPA flag, background
            // colour and files.
            val showParams = params ?: defaultShowParams
            if (showParams.isAutomaticCOPPAFlowEnabled) {
                val coppa = MRGSCOPPA.getInstance()
                coppa.showCoppaFlowIfNeed(activity) { result, error ->
                    if (error == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementInternal(activity, showParams, consumer)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                        // Unlike the legacy path, a COPPA error here also reaches the per-call
                        // consumer with a null result.
                        consumer?.accept(null, error)
                    }
                }
            } else {
                showAgreementInternal(activity, showParams, consumer)
            }
        }
    }

    /**
     * First stage: get the reason, then either report "nothing to show" or go on to build the
     * dialog.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null,
    ) {
        shouldShowInternal(activity, projectId!!, isEUOnly) { reason, agreement ->
            if (reason == MRGSGDPRShowReason.NONE) {
                // NONE for a user who accepted before means everything is current
                // (NO_AGREEMENT_UPDATES). Otherwise the user is outside the covered regions
                // (NOT_COMPLIANT). Both go out through onAgreementAccepted even though no dialog
                // was shown.
                val result = if (hasAgreementAcceptedAtLeastOnce(activity)) {
                    Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: All up-to-date.")
                    ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                } else {
                    Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
                    ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                }
                onShowListener?.onAgreementAccepted(result)
                callback?.accept(result, null)
                return@shouldShowInternal
            }

            // Reads the cached info again after checkCompliance has finished. A fresh fetch will
            // have updated it, and this value gives the publisher version for the options and for
            // storing on accept.
            val complianceInfo = complianceCenter.getLatestComplianceInfo(activity)
            Log.d("MRGSGDPR", "#showAgreement with reason: ${reason} and compliance: $complianceInfo")

            showAgreementInternal(activity, params, reason, agreement, complianceInfo, callback)
        }
    }

    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement?,
        complianceResponse: ComplianceInfo?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?,
    ) {
        // The file depends on the reason, the agreement and whether advertising was accepted
        // before. A null or empty name ends the flow with code -1 sent to both listener and
        // callback.
        val fileName = findSuitableXmlFile(params, reason, agreement, complianceCenter.isAdvertisingAccepted(activity))
        if (fileName.isNullOrEmpty()) {
            val err = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $err")
            val error = MRGSError(-1, err)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }

        // Localization set on the params wins; otherwise one is picked from the asset list. A null
        // result leaves localization out of the options.
        var localization = params.localization ?: finSuitableLocalization(getLocalizations(activity))

        val service = MRGService.getInstance() as MRGServiceImpl
        val showOptionsBuilder = ShowOptions(
            projectId = projectId!!,
            fileName = fileName,
            publisherUpdateVersion = complianceResponse?.publisher ?: "",
            backgroundColor = params.backgroundColor,
            externalLinksInWebViewAllowed = params.isExternalLinksInWebViewAllowed,
            host = service.getHost().takeUnless { it.isUsingDefaultHost }?.host,
            localization = localization?.let { Localization(it.toJson()) }
        )

        showAgreementInternal(activity, showOptionsBuilder, complianceResponse, callback)
    }

    private fun showAgreementInternal(
        activity: Activity,
        options: ShowOptions,
        complianceInfo: ComplianceInfo?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?,
    ) {
        // A finishing or destroyed activity cannot host the dialog, so this is reported as an
        // error instead of being attempted.
        if (activity.isFinishing || activity.isDestroyed) {
            val err = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", err)
            val error = MRGSError(-1, err)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }

        // Any exception from the asset check, event sending or opening the dialog becomes an
        // MRGSError with code -1, delivered like the other failures.
        try {
            checkAssets(activity, options.fileName)

            val projectId = options.projectId
            // The version is read once, before the dialog opens, so an acceptance stores the
            // version the user was shown.
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisherVersion = complianceInfo?.publisher

            eventManager.sendOpenAgreementEvent(projectId, agreementVersion)

            Log.d("MRGSGDPR", "#show dialog with options: $options")
            MRGSGDPRDialog.show(activity, options, object : GDPRDialogResultReceiver {
                override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                    Log.d(
                        "MRGSGDPR",
                        "MRGSGDPDialog#onAgreementAccepte: isAccepted: $isAccepted, withAdvertising: $withAdvertising"
                    )

                    if (isAccepted) {
                        // Advertising consent is ORed with earlier consent. Clearing the option in
                        // this dialog does not revoke consent given before.
                        val advertisingEnabled = withAdvertising || complianceCenter.isAdvertisingAccepted(activity)
                        complianceCenter.setAgreedVersion(activity, agreementVersion, publisherVersion, advertisingEnabled)

                        // Falls back to the device locale country when compliance info has no
                        // country or is missing.
                        val country = complianceInfo?.getCountry() ?: Locale.getDefault().country

                        eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, advertisingEnabled)

                        val reason = MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED
                        // Read after setAgreedVersion so the result reflects the acceptance just
                        // stored.
                        val acceptedAgreement = getAcceptedAgreement(activity)
                        val result = ShowResult(reason, acceptedAgreement)

                        onShowListener?.onAgreementAccepted(result)

                        callback?.accept(result, null)
                    } else {
                        // A declined dialog reports a "Canceled" error with code -1.
                        val err = MRGSError(-1, "Canceled")

                        onShowListener?.onAgreementError(err)
                        callback?.accept(null, err)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "#showAgreement failed, cause: ${e.message}", e)
            val error = MRGSError(-1, "Couldn't showAgreement cause: ${e.message}")
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        }
    }

    /**
     * Stores appId as projectId every time but changes acceptance only when isCurrent is true. The
     * accepted flag goes in as acceptCurrentAgreement's third argument.
     */
    override fun setUserHasAcceptedAgreement(context: Context, accepted: Boolean, isCurrent: Boolean, appId: String) {
        this.projectId = appId
        if (isCurrent) {
            complianceCenter.acceptCurrentAgreement(context, appId, accepted)
        }
    }

    override fun onAgreementAccepted(context: Context, withAdvertising: Boolean) {
        checkInitialization()
        // Here the third argument is withAdvertising, so this call also records advertising
        // consent for the current agreement.
        complianceCenter.acceptCurrentAgreement(context, projectId!!, withAdvertising)
    }

    fun onAppStart() {
        // Retries events queued by the event manager that failed to send earlier.
        this.eventManager.resendUnsentEvents()
    }

    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpa = MRGSCCPA.getInstance(activity)
        // The button shows when the stored preference equals 1 or the user is under CCPA.
        return ccpa.ccpaUserPreference == 1 || ccpa.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        return MRGSCCPA.getInstance(activity).ccpaUserPreference
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, ccpaUserPreference: Int) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(ccpaUserPreference)
    }

    /**
     * Safe casts skip resetting any CCPA or COPPA instance that is not the expected internal type.
     * Compliance state is reset either way.
     */
    override fun resetModule(context: Context) {
        val ccpa = MRGSCCPA.getInstance() as? CCPA
        ccpa?.reset(context)

        val coppa = MRGSCOPPA.getInstance() as? CoppaIml
        coppa?.reset()

        complianceCenter.reset(context)
    }

    fun getLatestComplianceInfo(activity: Activity): ComplianceInfo? {
        return complianceCenter.getLatestComplianceInfo(activity)
    }
}
