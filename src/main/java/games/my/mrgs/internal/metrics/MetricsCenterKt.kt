package games.my.mrgs.internal.metrics

import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.metrics.MetricsCenter
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Once the service is started, checks the metrics every minute, so stored metrics go out when
 * their 5 minutes are up even if no new metric arrives.
 */
class MetricsCenterKt {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("MRGSMetrics"))
    private var job: Job? = null

    @Synchronized
    fun register(service: MRGServiceImpl) {
        if (job != null) return
        job = scope.launch {
            while (isActive) {
                delay(CHECK_INTERVAL_MS)
                if (service.isInitialized) MetricsCenter.getInstance().flushIfNeed()
            }
        }
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 60_000L
    }
}
