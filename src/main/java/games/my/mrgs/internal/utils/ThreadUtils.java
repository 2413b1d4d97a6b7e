/*
 * A cached pool runs background work, a single-thread executor runs serial work in submission
 * order, and a lazily created main-looper Handler posts work to the main thread. The callback form
 * of invokeInBackground joins the pool and the handler. The task runs in the pool, and its result,
 * wrapped in Optional, reaches the callback on the main thread even when the task throws.
 */
package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background pool, a serial executor and the main thread. */
public final class ThreadUtils {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final Executor SERIAL = Executors.newSingleThreadExecutor();
    private static volatile Handler mainHandler;

    private ThreadUtils() {
    }

    private static Handler main() {
        // The lazy creation is unsynchronized, so two threads may each build a Handler; both post
        // to the same main looper, so either one works.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void invokeInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /** Runs task in the background and hands its result (empty on null or error) to callback on the main thread. */
    public static <T> void invokeInBackground(Callable<T> task, Consumer<Optional<T>> callback) {
        BACKGROUND.execute(() -> {
            Optional<T> result;
            try {
                result = Optional.ofNullable(task.call());
            } catch (Exception e) {
                MRGSLog.error("ThreadUtils background task failed", e);
                result = Optional.empty();
            }
            final Optional<T> value = result;
            main().post(() -> callback.accept(value));
        });
    }

    public static Executor getSerialExecutor() {
        return SERIAL;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnUiThread(Runnable task) {
        // Runs inline when already on the main thread; postOnUiThread always queues, even from the
        // main thread, so the task runs after the current one.
        if (isMainThread()) {
            task.run();
        } else {
            main().post(task);
        }
    }

    public static void postOnUiThread(Runnable task) {
        main().post(task);
    }

    public static void sleepSafe(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
