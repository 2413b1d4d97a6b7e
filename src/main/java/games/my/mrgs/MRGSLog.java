package games.my.mrgs;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * SDK log: everything goes to logcat under one tag. Verbose-private lines ("vp") are printed only
 * while debug output is on (MRGServiceParams.isDebuggable at init).
 */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    private static volatile boolean debuggable = false;

    private MRGSLog() {
    }

    public static void setDebuggable(boolean enabled) {
        debuggable = enabled;
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void vp(String message) {
        if (debuggable) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, @Nullable Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    public static void error(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        function(false);
    }

    public static void function(boolean withClassName) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 this method, then function() when called through it, then the caller
        int index = 2;
        while (index < trace.length - 1 && MRGSLog.class.getName().equals(trace[index].getClassName())) {
            index++;
        }
        if (index < trace.length) {
            StackTraceElement caller = trace[index];
            String className = caller.getClassName();
            d(withClassName ? className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName()
                    : caller.getMethodName());
        }
    }
}
