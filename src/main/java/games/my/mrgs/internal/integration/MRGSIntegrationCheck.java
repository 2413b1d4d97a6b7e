/*
 * Process-wide collector for integration-check data. The single instance gathers "module: problem"
 * strings, each also written to the debug log, and a flag saying some SDK was not initialized. A
 * static registry hands out one DiagnosticInfo per subclass, created lazily by reflection. The
 * registry is guarded by its map's lock and the problem list by the instance lock, so the two
 * never block each other.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collects the SDK's integration problems and one diagnostic object per module. */
public final class MRGSIntegrationCheck {

    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();
    private static final Map<Class<?>, DiagnosticInfo> DIAGNOSTICS = new HashMap<>();

    private final List<String> problems = new ArrayList<>();
    /**
     * Volatile, so a true set on one thread is seen by readers on others without taking a lock.
     */
    private volatile boolean someSdkWasNotInitialized;

    private MRGSIntegrationCheck() {
    }

    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    /** The one diagnostic object of this class, created on first use through its (private) no-arg constructor. */
    @SuppressWarnings("unchecked")
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> type) {
        // Lookup and creation happen under one lock, so two threads asking for the same class get
        // the same instance.
        synchronized (DIAGNOSTICS) {
            DiagnosticInfo info = DIAGNOSTICS.get(type);
            if (info == null) {
                try {
                    Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    info = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    // A class with no no-arg constructor, or whose constructor throws, fails here
                    // instead of yielding null.
                    throw new IllegalStateException("Can't create diagnostic " + type.getName(), e);
                }
                DIAGNOSTICS.put(type, info);
            }
            return (T) info;
        }
    }

    public synchronized void addProblems(String module, String problem) {
        problems.add(module + ": " + problem);
        MRGSLog.d("Integration problem in " + module + ": " + problem);
    }

    public void setSomeSdkWasNotInitialized() {
        someSdkWasNotInitialized = true;
    }
}
