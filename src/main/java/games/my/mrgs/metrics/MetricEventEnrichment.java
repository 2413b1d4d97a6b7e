package games.my.mrgs.metrics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/** Adds the context of a metric: the time and user when it is added, the device id when it is sent. */
final class MetricEventEnrichment {

    private MetricEventEnrichment() {
    }

    static void enrichBefore(MetricEvent event, Consumer<MetricEvent> next) {
        event.time = MRGS.timeUnix();
        event.userId = MRGSUsers.getInstance().getCurrentUserId();
        next.accept(event);
    }

    static void enrichAfter(List<MetricEvent> events, Consumer<List<MetricEvent>> next) {
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            for (MetricEvent event : events) {
                event.deviceId = deviceId;
            }
            next.accept(events);
        });
    }
}
