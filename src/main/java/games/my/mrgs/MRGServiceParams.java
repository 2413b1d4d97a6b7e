/*
 * Holds the settings for creating the service instance: the required app id, secret and platform,
 * which are fixed at construction, and mutable flags and optional strings that have defaults.
 * Objects come from init, which validates the three required values, or from from(JSONObject),
 * which checks the same values and throws JSONException. toJson writes the settings back under the
 * keys in JsonNames. copy duplicates every field, and toString prints the settings with the secret
 * passed through cutCredentials.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, описывающий настройки для создания инстанса сервиса
 */
public final class MRGServiceParams {

    /**
     * Starting value of billingVersion. The JSON constructor reads no billing version, so objects
     * made by from() keep this value.
     */
    public static final int DEFAULT_BILLING_VERSION = 1;

    @NonNull
    private final String appId;

    @NonNull
    private final String appSecret;

    @NonNull
    private final MRGSPlatform platform;

    private boolean isDebuggable = false;

    private boolean isTestDevice = false;

    private boolean isCrashReportEnabled = false;

    @Nullable
    private String pushIcon = null;

    @Nullable
    private String pushIconLarge = null;

    private boolean deferredPushStart = false;

    /**
     * Defaults to true, the same default the JSON constructor uses when the key is absent.
     */
    private boolean isClearNotificationTrayEnabled = true;

    private boolean isUserAnonymizationEnabled = false;

    /**
     * Read and written only by the deprecated first-run accessors and the copy constructor; toJson
     * does not emit it.
     */
    private int billingVersion = DEFAULT_BILLING_VERSION;

    @Nullable
    private String substitutionBilling = null;

    /**
     * Defaults to true, matching the JSON fallback, so payment tracking stays on unless it is
     * turned off explicitly.
     */
    private boolean automaticPaymentTracking = true;

    @Nullable
    private String utmSource = null;

    /**
     * Конструктор
     * @param appId - идентификатор приложения
     * @param appSecret - секрет приложения
     * @param platform - платформа сборки приложения
     */
    @SuppressWarnings("WeakerAccess")
    MRGServiceParams(@NonNull String appId, @NonNull String appSecret,
                     @NonNull MRGSPlatform platform) {
        // This constructor stores its arguments without checks. Public callers go through init,
        // which validates them first.
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * Создаёт настройки, предварительно проверив appId, appSecret и platform.
     *
     * @return MRGServiceParams instance
     */
    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret,
                                        @NonNull MRGSPlatform platform) {
        // Validation runs before construction, so a bad id, secret or platform fails here with
        // these messages instead of producing an object that breaks the @NonNull fields.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");
        return new MRGServiceParams(appId, appSecret, platform);
    }

    @NonNull
    public static MRGServiceParams from(@NonNull JSONObject source) throws JSONException {
        return new MRGServiceParams(source);
    }

    MRGServiceParams(@NonNull JSONObject src) throws JSONException {
        // optString returns an empty string, not null, for an absent key, so the emptiness check
        // below covers both a missing app_id and a blank one.
        appId = src.optString(JsonNames.APP_ID);
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        appSecret = src.optString(JsonNames.APP_SECRET);

        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        // MRGSPlatform.from reports an unknown name with IllegalArgumentException. Rewrapping it
        // means callers of from() handle only JSONException; for example, "platform":"xyz" yields
        // "Invalid MRGS platform: xyz".
        try {
            platform = MRGSPlatform.from(src.optString(JsonNames.PLATFORM));
        } catch (IllegalArgumentException exception) {
            throw new JSONException("Invalid MRGS platform: " + src.optString(JsonNames.PLATFORM));
        }

        // Missing boolean keys fall back to the same defaults the field initializers use: false
        // here, and true for clearing the tray and for payment tracking.
        isDebuggable = src.optBoolean(JsonNames.IS_DEBUGGABLE, false);

        isTestDevice = src.optBoolean(JsonNames.IS_TEST_DEVICE, false);

        isCrashReportEnabled = src.optBoolean(JsonNames.IS_CRASH_REPORT_ENABLED, false);

        // Because optString gives "" for an absent key, an omitted push_icon becomes "" rather
        // than null. toString then prints pushIcon='', whereas a null field would be skipped.
        pushIcon = src.optString(JsonNames.PUSH_ICON);

        pushIconLarge = src.optString(JsonNames.PUSH_ICON_LARGE);

        deferredPushStart = src.optBoolean(JsonNames.DEFERRED_PUSH_START, false);

        isClearNotificationTrayEnabled = src.optBoolean(JsonNames.IS_CLEAR_NOTIFICATION_TRAY_ENABLED, true);

        // Like the push icons, an absent substitution_billing or utm_source is stored as "" rather
        // than null.
        substitutionBilling = src.optString(JsonNames.SUBSTITUTION_BILLING);

        automaticPaymentTracking = src.optBoolean(JsonNames.AUTOMATIC_PAYMENT_TRACKING, true);

        utmSource = src.optString(JsonNames.UTM_SOURCE);

        isUserAnonymizationEnabled = src.optBoolean(JsonNames.USER_ANONYMIZATION, false);
    }

    /**
     * getSubstitutionBilling and getBillingSubstitution, with their setters, read and write the
     * same field, so either pair reaches the same value.
     */
    @Nullable
    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    public void setSubstitutionBilling(@Nullable String billingSubstitution) {
        substitutionBilling = billingSubstitution;
    }

    @SuppressWarnings("SameParameterValue")
    MRGServiceParams(final MRGServiceParams src) {
        // Copies every field, billingVersion included. The Strings and the enum are immutable, so
        // changing the copy through its setters leaves the source untouched.
        appId = src.appId;
        appSecret = src.appSecret;
        platform = src.platform;
        isDebuggable = src.isDebuggable;
        isTestDevice = src.isTestDevice;
        isCrashReportEnabled = src.isCrashReportEnabled;
        pushIcon = src.pushIcon;
        pushIconLarge = src.pushIconLarge;
        deferredPushStart = src.deferredPushStart;
        isClearNotificationTrayEnabled = src.isClearNotificationTrayEnabled;
        substitutionBilling = src.substitutionBilling;
        automaticPaymentTracking = src.automaticPaymentTracking;
        utmSource = src.utmSource;
        isUserAnonymizationEnabled = src.isUserAnonymizationEnabled;
        billingVersion = src.billingVersion;
    }

    /**
     * @return идентификатор приложения
     */
    @NonNull
    public String getAppId() {
        return appId;
    }

    /**
     * @return секрет приложения
     */
    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * @return платформа
     */
    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * @return индикатор, используется ли приложение в режиме Debug
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Установить приложение в режим Debug версии
     *
     * @param debuggable включить режим Debug
     */
    @SuppressWarnings("WeakerAccess")
    public void setDebuggable(final boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * @return индикатор, помечено ли текущее устройство как тестовое
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Пометить устройство как тестовое
     *
     * @param testDevice является ли устройство тестовым
     */
    @SuppressWarnings("WeakerAccess")
    public void setTestDevice(final boolean testDevice) {
        isTestDevice = testDevice;
    }

    /**
     * @return индикатор, включена ли отправка стандартного краш репорта
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Включить отправку стандартного краш репорта
     *
     * @param crashReportEnabled включить отправку краш репорта
     */
    @SuppressWarnings("WeakerAccess")
    public void setCrashReportEnabled(final boolean crashReportEnabled) {
        isCrashReportEnabled = crashReportEnabled;
    }

    /**
     * @return ресурс иконки пуш-уведомления
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    /**
     * Установить ресурс иконки пуш сообщения
     *
     * @param pushIcon ресурс иконки
     */
    @SuppressWarnings("WeakerAccess")
    public void setPushIcon(@Nullable final String pushIcon) {
        this.pushIcon = pushIcon;
    }

    /**
     * @return Большая иконка
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    /**
     * Установить ресурс большой иконки
     *
     * @param pushIconLarge ресурс большой иконки
     */
    @SuppressWarnings("WeakerAccess")
    public void setPushIconLarge(@Nullable final String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    /**
     * @return индикатор, отложен ли запуск push-уведомлений
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    /**
     * Отложить запуск сервиса push-уведомлений
     *
     * @param deferredPushStart отложить запуск
     */
    @SuppressWarnings("WeakerAccess")
    public void setDeferredPushStart(final boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    /**
     * @return разрешена ли (true) очистка трэя уведомлений
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    /**
     * Разрешить (true) или запретить (false) очистку трэя
     *
     * @param clearNotificationTrayEnabled чтобы разрешить, или запретить, по умолчанию true
     */
    @SuppressWarnings("WeakerAccess")
    public void setClearNotificationTrayEnabled(final boolean clearNotificationTrayEnabled) {
        isClearNotificationTrayEnabled = clearNotificationTrayEnabled;
    }

    /**
     * @return название биллинга, которым подменяется текущий
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getBillingSubstitution() {
        return substitutionBilling;
    }

    /**
     * Установить особый биллинг, подменить текущий
     *
     * @param billingSubstitution название биллинга
     */
    @SuppressWarnings("WeakerAccess")
    public void setBillingSubstitution(@Nullable final String billingSubstitution) {
        substitutionBilling = billingSubstitution;
    }

    /**
     * @return параметр utm_source с которым был установлен апп
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    /**
     * Установить параметр utm_source с которым был установлен апп
     *
     * @param utmSource параметр
     */
    @SuppressWarnings("WeakerAccess")
    public void setUtmSource(@Nullable final String utmSource) {
        this.utmSource = utmSource;
    }

    /**
     * @param enabled включить анонимизацию
     */
    public void setUserAnonymizationEnabled(final boolean enabled) {
        isUserAnonymizationEnabled = enabled;
    }

    /**
     * @return включена ли анонимизация
     */
    public boolean isUserAnonymizationEnabled() {
        return isUserAnonymizationEnabled;
    }

    /**
     * @return автоматическое логирование покупок в MRGSPayments
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    /**
     * Устанавливает автоматическое логирование покупок
     *
     * @param automaticPaymentTracking false чтобы выключить возможность SDK логировать покупки.
     *                                 true по умолчанию.
     */
    @SuppressWarnings("WeakerAccess")
    public void setAutomaticPaymentTracking(boolean automaticPaymentTracking) {
        this.automaticPaymentTracking = automaticPaymentTracking;
    }

    /**
     * @return версия биллинга при первом запуске, по умолчанию {@link #DEFAULT_BILLING_VERSION}
     */
    @Deprecated
    public int getBillingVersionAtFirstRun() {
        return billingVersion;
    }

    /**
     * @param billingVersionAtFirstRun версия биллинга при первом запуске
     */
    @Deprecated
    public void setBillingVersionAtFirstRun(int billingVersionAtFirstRun) {
        billingVersion = billingVersionAtFirstRun;
    }

    /**
     * @return копия текущих настроек
     */
    @NonNull
    public MRGServiceParams copy() {
        // Returns an independent instance built by the copy constructor, so settings can be
        // adjusted without changing the object they came from.
        return new MRGServiceParams(this);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject res = new JSONObject();
        // putOpt skips null values, so unset push icons, billing substitution and utm source are
        // left out rather than written as JSON null; from() later reads them back as empty
        // strings.
        res.putOpt(JsonNames.APP_ID, appId);
        res.putOpt(JsonNames.APP_SECRET, appSecret);
        // Stores platformName under the same key that the JSON constructor reads and passes to
        // MRGSPlatform.from.
        res.putOpt(JsonNames.PLATFORM, platform.platformName);
        res.putOpt(JsonNames.IS_DEBUGGABLE, isDebuggable);
        res.putOpt(JsonNames.IS_TEST_DEVICE, isTestDevice);
        res.putOpt(JsonNames.IS_CRASH_REPORT_ENABLED, isCrashReportEnabled);
        res.putOpt(JsonNames.PUSH_ICON, pushIcon);
        res.putOpt(JsonNames.PUSH_ICON_LARGE, pushIconLarge);
        res.putOpt(JsonNames.SUBSTITUTION_BILLING, substitutionBilling);
        res.putOpt(JsonNames.AUTOMATIC_PAYMENT_TRACKING, automaticPaymentTracking);
        res.putOpt(JsonNames.UTM_SOURCE, utmSource);
        res.putOpt(JsonNames.USER_ANONYMIZATION, isUserAnonymizationEnabled);
        res.putOpt(JsonNames.DEFERRED_PUSH_START, deferredPushStart);
        res.putOpt(JsonNames.IS_CLEAR_NOTIFICATION_TRAY_ENABLED, isClearNotificationTrayEnabled);
        return res;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder result = new StringBuilder("MRGServiceParams{");
        result.append("appId='").append(appId).append('\'');
        // Unlike appId, the secret is passed through cutCredentials instead of being appended as
        // is.
        result.append(", appSecret='").append(MRGSStringUtils.cutCredentials(appSecret))
                .append('\'');
        result.append(", platform=").append(platform);
        result.append(", isDebuggable=").append(isDebuggable);
        result.append(", isTestDevice=").append(isTestDevice);
        result.append(", isCrashReportEnabled=").append(isCrashReportEnabled);

        // The optional strings are appended only when non-null, so unset values do not appear in
        // the text.
        if (pushIcon != null) {
            result.append(", pushIcon='").append(pushIcon).append('\'');
        }

        if (pushIconLarge != null) {
            result.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }

        if (utmSource != null) {
            result.append(", utmSource='").append(utmSource).append('\'');
        }

        if (substitutionBilling != null) {
            result.append(", substitutionBilling='").append(substitutionBilling).append('\'');
        }

        result.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);
        result.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);
        result.append(", automaticPaymentTracking=").append(automaticPaymentTracking);
        result.append('\'');

        result.append('}');

        return result.toString();
    }

    /**
     * These keys are shared by the JSON constructor and toJson. Renaming one changes both reading
     * and writing, and stored JSON that uses the old key would then fall back to defaults.
     */
    private interface JsonNames {
        String APP_ID = "app_id";
        String APP_SECRET = "app_secret";
        String PLATFORM = "platform";
        String IS_DEBUGGABLE = "is_debuggable";
        String IS_TEST_DEVICE = "is_test_device";
        String IS_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
        String PUSH_ICON = "push_icon";
        String PUSH_ICON_LARGE = "push_icon_large";
        String DEFERRED_PUSH_START = "deferred_push_start";
        String IS_CLEAR_NOTIFICATION_TRAY_ENABLED = "clear_notification_tray_enabled";
        String SUBSTITUTION_BILLING = "substitution_billing";
        String AUTOMATIC_PAYMENT_TRACKING = "automatic_payment_tracking";
        String UTM_SOURCE = "utm_source";
        String USER_ANONYMIZATION = "user_anonymization";
    }
}
