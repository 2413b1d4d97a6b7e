/*
 * Posts one event to the GDPR host on a background thread and reports the outcome on the UI
 * thread. The event's get params become the query string, its post params the request body and its
 * header params the request headers.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.net.HttpURLConnection;
import java.util.Map;

final class EventSender {
    void sendEvent(Event event, Consumer<Boolean> callback) {
        ThreadUtils.invokeInBackground(() -> {
            boolean success = false;
            // When the device is not reachable the request is skipped and the callback gets false,
            // so the caller treats it as a failed send.
            if (MRGSDevice.getInstance().getReachability() > 0) {
                try {
                    MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                    String getParams = MRGS.formatForHTTP(event.getGetParams(), null);
                    String url = service.getHost().getGDPR() + "?" + getParams;
                    HostProvider hostProvider = HostProvider.getInstance();
                    MRGSRestClient client = new MRGSRestClient(url, hostProvider);
                    for (Map.Entry<Object, Object> entry : event.getPostParams().entrySet()) {
                        client.AddParam((String) entry.getKey(), (String) entry.getValue());
                    }

                    for (Map.Entry<Object, Object> entry : event.getHeaderParams().entrySet()) {
                        client.AddHeader((String) entry.getKey(), (String) entry.getValue());
                    }

                    client.Execute(MRGSRestClient.RequestMethod.POST);
                    // Only HTTP 200 counts as success; any other code or any thrown error leaves
                    // success false.
                    success = client.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Throwable t) {
                    Log.e("MRGSGDPR.EventSender", "Could not send event, cause: " + t);
                }
            }
            // Reached on every path, so each call ends in one callback report.
            onServerResponse(success, callback);
        });
    }

    /**
     * A null callback is allowed; the outcome is then dropped.
     */
    private void onServerResponse(boolean success, Consumer<Boolean> callback) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (callback != null) callback.accept(success);
        });
    }
}
