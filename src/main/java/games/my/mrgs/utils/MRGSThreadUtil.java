package games.my.mrgs.utils;

import games.my.mrgs.internal.utils.ThreadUtils;

public final class MRGSThreadUtil {

    private MRGSThreadUtil() {
    }

    public static void invokeInBackground(Runnable task) {
        ThreadUtils.invokeInBackground(task);
    }

    /** Posts task to the main thread, even when called on it. */
    public static void invokeInUiThread(Runnable task) {
        ThreadUtils.postOnUiThread(task);
    }

    /** Runs task now when on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        ThreadUtils.runOnUiThread(task);
    }
}
