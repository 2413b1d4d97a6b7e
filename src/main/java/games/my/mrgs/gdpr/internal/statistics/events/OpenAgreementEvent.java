package games.my.mrgs.gdpr.internal.statistics.events;

/** The agreement dialog was opened (action "mrgsgdpr_open"). */
public final class OpenAgreementEvent extends Event {

    private OpenAgreementEvent() {
        super("mrgsgdpr_open");
    }

    public static Event.Builder builder() {
        return new Event.Builder(new OpenAgreementEvent());
    }
}
