/*
 * Carries one dialog's settings into CoppaDialog.show and on to CoppaPresenter: the app id, four
 * page asset paths, the restrict flag and both text tables. Only the nested Builder writes the
 * fields. build() returns the very object the builder filled, not a copy, so a setter called after
 * build() still changes options already handed out. A builder should therefore serve a single
 * build. Any field left unset stays null, or false for restrictEnabled.
 */
package games.my.mrgs.coppa.internal.ui;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;

/** What one COPPA dialog shows: the app, the pages, the restriction, the texts. */
public final class CoppaOptions {

    private String appId;
    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    private boolean restrictEnabled;
    private Localization htmlLocalization;
    private UiLocalization uiLocalization;

    /**
     * Private, so instances come only from builder().
     */
    private CoppaOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    public Localization getHtmlLocalization() {
        return htmlLocalization;
    }

    public UiLocalization getUiLocalization() {
        return uiLocalization;
    }

    public static final class Builder {
        /**
         * Created together with the builder and filled in place by each setter.
         */
        private final CoppaOptions options = new CoppaOptions();

        public Builder setAppId(String appId) {
            options.appId = appId;
            return this;
        }

        public Builder setBirthdayFile(String file) {
            options.birthdayFile = file;
            return this;
        }

        public Builder setEmailFile(String file) {
            options.emailFile = file;
            return this;
        }

        public Builder setCheckFile(String file) {
            options.checkFile = file;
            return this;
        }

        public Builder setRestrictFile(String file) {
            options.restrictFile = file;
            return this;
        }

        public Builder setRestrictEnabled(boolean enabled) {
            options.restrictEnabled = enabled;
            return this;
        }

        public Builder setHtmlLocalization(Localization localization) {
            options.htmlLocalization = localization;
            return this;
        }

        public Builder setUiLocalization(UiLocalization localization) {
            options.uiLocalization = localization;
            return this;
        }

        public CoppaOptions build() {
            // Returns the same instance on every call, e.g. two build() calls on one builder give
            // one shared object.
            return options;
        }
    }
}
