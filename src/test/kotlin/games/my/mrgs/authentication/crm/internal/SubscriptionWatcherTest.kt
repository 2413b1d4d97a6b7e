/*
 * Checks SubscriptionWatcher's polling against a fake CRM that confirms a subscription at a chosen
 * poll. Each test runs the watcher inside runInstantly. There a dispatcher that also implements
 * Delay records each requested delay and resumes at once, so the backoff can be checked without
 * waiting. Each report from the watcher's callback is appended to reported.
 */
package games.my.mrgs.authentication.crm.internal

import com.my.ifly.AppStart
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import games.my.mrgs.authentication.crm.internal.api.NetworkSubscription
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLink
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLinkRequest
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The watcher's polling rules, with its delays recorded instead of waited for. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionWatcherTest {

    /** A CRM whose user is confirmed at the given poll. */
    private class Crm(val confirmedAtPoll: Int) : CrmServerApi {
        /**
         * Counts getSubscriptions calls. For example, confirmedAtPoll = 11 gives empty lists for
         * polls 1 to 10 and a Telegram subscription from poll 11 on.
         */
        var polls = 0

        override suspend fun getSubscriptions(userId: String, lang: String, sezamUserId: String?): List<NetworkSubscription> =
            if (++polls >= confirmedAtPoll) listOf(NetworkSubscription(MRGSCRMNetwork.TELEGRAM, 1_700_000_000)) else emptyList()

        override suspend fun createSocialDeepLink(params: SocialDeepLinkRequest): SocialDeepLink = throw UnsupportedOperationException()
    }

    /**
     * Because it implements Delay, delay() in this context calls scheduleResumeAfterDelay rather
     * than waiting on a timer, and other work is forwarded to loop, so the run stays on the test
     * thread.
     */
    @OptIn(InternalCoroutinesApi::class)
    private class InstantDelays(private val loop: CoroutineDispatcher) : CoroutineDispatcher(), Delay {
        val delays = mutableListOf<Long>()

        override fun dispatch(context: CoroutineContext, block: Runnable) = loop.dispatch(context, block)

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            delays += timeMillis
            // Resumes on the event loop's next turn instead of after timeMillis, so the watcher
            // sees no time pass.
            loop.dispatch(EmptyCoroutineContext, Runnable { continuation.resume(Unit) })
        }
    }

    private fun runInstantly(block: suspend () -> Unit): List<Long> = runBlocking {
        // The runBlocking event loop, which runs the resumed continuations.
        val instant = InstantDelays(coroutineContext[ContinuationInterceptor] as CoroutineDispatcher)
        withContext(instant) { block() }
        instant.delays
    }

    private val reported = mutableListOf<List<Subscription>>()

    private fun watcher(crm: Crm) = SubscriptionWatcher(crm, { "en" }, { null }, { reported += it })

    @Before
    fun setUp() {
        AppStart.startProcess()
    }

    @Test
    fun pollsBackOffByDoublingUpToAnHour() {
        val crm = Crm(confirmedAtPoll = 11)
        val watcher = watcher(crm)
        watcher.addWatch(MRGSCRMNetwork.TELEGRAM, "player-b", 0)

        val delays = runInstantly { watcher.run() }

        // The delays double from 5 s. 5120 s would pass the cap, so the eleventh delay is 3600 s.
        // The test expects eleven delays for eleven polls, then one report.
        assertEquals(listOf(5L, 10, 20, 40, 80, 160, 320, 640, 1280, 2560, 3600).map { it * 1000 }, delays)
        assertEquals(listOf(listOf(Subscription(MRGSCRMNetwork.TELEGRAM, 1_700_000_000))), reported)
    }

    @Test
    fun pendingWatchesAreRestoredAfterARestart() {
        // This watcher is never run. The restarted one is expected to find its pending watch and
        // confirm on the first poll.
        watcher(Crm(confirmedAtPoll = 1)).addWatch(MRGSCRMNetwork.TELEGRAM, "player-r", 0)

        val restarted = Crm(confirmedAtPoll = 1)
        runInstantly { watcher(restarted).restoreAndRun() }

        assertEquals(1, restarted.polls)
        assertEquals(MRGSCRMNetwork.TELEGRAM, reported.single().single().network)
    }
}
