package games.my.mrgs.billing.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing's log of a failing purchase: each line is logged and kept, and a failure sends the
 * kept lines with its error text to the back end (the "payLog" action), then starts a new log.
 */
public final class MRGSPayLog {
    private static final int MAX_LINES = 50;
    private static final MRGSPayLog INSTANCE = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message, @Nullable MRGSBillingProduct product) {
        String line = tag + ": " + message + (product != null ? " [" + product.getSku() + "]" : "");
        MRGSLog.d("MRGSPayLog " + line);
        synchronized (INSTANCE.lines) {
            if (INSTANCE.lines.size() == MAX_LINES) {
                INSTANCE.lines.remove(0);
            }
            INSTANCE.lines.add(line);
        }
    }

    public void sendToServer(String errorText) {
        List<String> log;
        synchronized (lines) {
            log = new ArrayList<>(lines);
            lines.clear();
        }
        MRGSTransferManager.addToSendingBuffer(new PayLogRequest(errorText, log));
    }

    private static final class PayLogRequest extends MRGSRequest {
        PayLogRequest(String errorText, List<String> log) {
            super("payLog");
            post.put("error", errorText);
            post.put("log", log);
        }
    }
}
