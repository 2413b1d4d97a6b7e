package games.my.mrgs.internal;

import android.content.Context;

/**
 * The back end's clock, learned from its answers: the last server time (Unix seconds) plus the
 * device time elapsed since.
 */
public final class ServerTimeManager {
    private static volatile ServerTimeManager instance;

    private volatile long serverTime;
    private volatile long receivedAtMs;

    private ServerTimeManager() {
    }

    public static ServerTimeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ServerTimeManager.class) {
                if (instance == null) {
                    instance = new ServerTimeManager();
                }
            }
        }
        return instance;
    }

    /**
     * The server time in Unix seconds, or 0 while none is known.
     */
    public synchronized long getServerTime() {
        long time = serverTime;
        return time <= 0 ? 0 : time + (System.currentTimeMillis() - receivedAtMs) / 1000;
    }

    public synchronized void setServerTime(long serverTimeUnix) {
        receivedAtMs = System.currentTimeMillis();
        serverTime = serverTimeUnix;
    }

    /**
     * The server time when known, otherwise the device time, in Unix seconds.
     */
    public Integer getInaccurateServerTime() {
        long time = getServerTime();
        return (int) (time > 0 ? time : System.currentTimeMillis() / 1000);
    }
}
