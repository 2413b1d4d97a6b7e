package games.my.mrgs.coppa;

/**
 * The COPPA pages (asset paths; empty means the bundled page) and whether an under-age user is
 * stopped on the restrict page instead of being asked for a parent's e-mail.
 */
public abstract class MRGSCOPPAParameters {

    private String birthdayFile = "";
    private String emailFile = "";
    private String checkFile = "";
    private String restrictFile = "";
    private boolean restrictEnabled;

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public void setBirthdayFile(String birthdayFile) {
        this.birthdayFile = birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public void setEmailFile(String emailFile) {
        this.emailFile = emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public void setCheckFile(String checkFile) {
        this.checkFile = checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public void setRestrictFile(String restrictFile) {
        this.restrictFile = restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    public void setRestrictEnabled(boolean restrictEnabled) {
        this.restrictEnabled = restrictEnabled;
    }
}
