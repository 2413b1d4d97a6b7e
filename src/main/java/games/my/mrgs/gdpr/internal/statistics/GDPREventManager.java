/*
 * Builds GDPR agreement events and sends them through the sender, keeping failed or deferred ones
 * in storage for a later retry. Open events go out at once; accept events go out only after the
 * service is initialized, otherwise they are stored, and before sending they get the device open
 * UDID added in a callback. Each send result updates storage: success removes the stored event
 * with that action, failure writes it back. resendUnsentEvents replays stored events at most once
 * per manager instance.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GDPREventManager implements EventManager {
    private final EventSender eventSender;
    private final EventStorage storage;
    /**
     * Set by the first resend that finds stored events; later resend calls then do nothing.
     */
    private final AtomicBoolean isEventSent = new AtomicBoolean(false);

    /**
     * Takes sender and storage from the caller; the public constructor builds both itself, with
     * storage on the app context.
     */
    GDPREventManager(EventSender eventSender, EventStorage storage) {
        this.eventSender = eventSender;
        this.storage = storage;
    }

    public GDPREventManager() {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()));
    }

    public void sendOpenAgreementEvent(String origin, int version) {
        // Uses the cached GDPR hash, falling back to a newly generated one.
        Event event = OpenAgreementEvent.builder()
                .withAppId(origin)
                .withAgreementVersion(version)
                .withHash((String) MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();
        Log.d("MRGSGDPR.EventManager", "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    @Override
    public void sendAcceptAgreementEvent(String origin, int version, String countryCode, boolean allowedCommercialMessages) {
        String userAgent = MRGSApplication.getInstance().getApplicationBundleName();
        // The User-Agent header falls back to a fixed name when the bundle name is empty.
        if(MRGSStringUtils.isEmpty(userAgent)) {
            userAgent = "Unknown MRGS Application";
        }

        Event event = AcceptedAgreementEvent.builder()
                .withAppId(origin)
                .withAppName(MRGSApplication.getInstance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(version)
                .withCounty(countryCode)
                .withDialog(1)
                .withHash((String) MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(allowedCommercialMessages ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(userAgent)
                .build();

        // Before initialization the event is stored unsent; resendUnsentEvents later picks it up
        // and adds the UDID at that point.
        if (MRGService.getInstance().isInitialized()) {
            sendAcceptAgreementEvent(event);
        } else {
            Log.d("MRGSGDPR.EventManager", "sendUserAcceptedAgreement skipped, cause MRGS is not initialized so we send the event later.");
            storage.write(event);
        }
    }

    private void sendAcceptAgreementEvent(Event event) {
        // The UDID arrives in a callback, and the same value fills both idfa and openUDID in the
        // post params of the event rebuilt from the given one.
        MRGSDevice.getInstance().getOpenUDID(udid -> {
            Event event1 = AcceptedAgreementEvent.builder(event)
                    .withIdfa(udid)
                    .withOpenUdid(udid)
                    .build();
            Log.d("MRGSGDPR.EventManager", "sendUserAcceptedAgreement: " + event);
            sendEvent(event1);
        });
    }

    public void resendUnsentEvents() {
        MRGSThreadUtil.invokeInBackground(() -> {
            // Locks on the manager so two resend calls cannot read storage and flip the flag at
            // the same time.
            synchronized (GDPREventManager.this) {
                List<Event> events = storage.read();
                if (events.isEmpty()) return;
                // The flag is set only when storage has events, so a first call that finds nothing
                // leaves later calls able to resend.
                if (!isEventSent.getAndSet(true)) {
                    for (Event event : events) {
                        // Accept events, whose action is mrgsgdpr, go through the UDID path again;
                        // all others are sent as stored.
                        if ("mrgsgdpr".equals(event.getAction())) {
                            sendAcceptAgreementEvent(event);
                        } else {
                            sendEvent(event);
                        }
                    }
                }
            }
        });
    }

    private void sendEvent(Event event) {
        eventSender.sendEvent(event, (Consumer<Boolean>) sent -> {
            // Runs on the UI thread; a failed send is written back, replacing any stored event of
            // the same action.
            if (sent) {
                storage.remove(event);
            } else {
                storage.write(event);
            }
        });
    }
}
