package games.my.mrgs.gdpr.internal.statistics.events;

/** The user accepted the agreement (action "mrgsgdpr"). */
public final class AcceptedAgreementEvent extends Event {

    private AcceptedAgreementEvent() {
        super("mrgsgdpr");
    }

    public static Event.Builder builder() {
        return new Event.Builder(new AcceptedAgreementEvent());
    }

    /** Adds to the given event, e.g. the device ids at send time. */
    public static Event.Builder builder(Event event) {
        return new Event.Builder(event);
    }
}
