package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.Purchase
import com.my.ifly.AppStart
import games.my.mrgs.billing.BillingRecorder
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.SdkBackend
import games.my.mrgs.internal.payautotracker.google.GoogleApi
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter
import games.my.mrgs.internal.payautotracker.google.GoogleReceipt
import games.my.mrgs.internal.payautotracker.google.GoogleStorage
import games.my.mrgs.stub.BackendServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseTrackerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var backend: BackendServer
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every GoogleStorage below gets this same key, both the one that writes the unsent receipt
     * and the ones that read the outcome.
     */
    private val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()

    @Before
    fun setUp() {
        backend = SdkBackend.start()
        AppStart.startProcess()
    }

    @After
    fun tearDown() {
        scope.cancel()
        backend.stop()
    }

    /**
     * Builds a receipt whose order id is "GPA.<token>", whose signature is "sig-<token>", and
     * whose purchase time is in milliseconds.
     */
    private fun receipt(token: String, productId: String) = GoogleReceipt(
        Purchase(JSONObject().put("orderId", "GPA.$token").put("productId", productId).put("purchaseToken", token)
            .put("purchaseTime", 1700000000123L).toString(), "sig-$token"),
        ProductType.INAPP
    )

    private fun reportedTokens() = backend.purchases().map { it.getString("purchaseToken") }

    /** A receipt left unsent goes to the back end at the start; once answered it is known validated and not sent again. */
    @Test
    fun unsentReceiptsAreValidatedOnceByTheBackEnd() {
        val dir = folder.newFolder()
        // The receipt is written before the tracker exists, as if a past session had left it
        // unsent.
        runBlocking {
            GoogleStorage(dir, key).run {
                prepare()
                writeUnsentReceipts(listOf(receipt("token-7", "gems_100")))
            }
        }
        val tracker = PurchaseTracker(
            GoogleBillingAdapter(RuntimeEnvironment.getApplication(), scope),
            GoogleStorage(dir, key),
            GoogleApi("1120", MRGServiceImpl.getInstance().host),
            scope
        )
        tracker.start()
        BillingRecorder.await { reportedTokens().isNotEmpty() }
        val report = backend.purchases()[0]
        assertEquals("[\"gems_100\"]", report.getJSONArray("productIds").toString())
        assertEquals("sig-token-7", report.getString("purchaseSignature"))
        // The time is sent in seconds with the fraction dropped: 1700000000123 ms becomes
        // 1700000000.
        assertEquals(1700000000L, report.getLong("createTime"))
        assertEquals("GPA.token-7", report.getJSONObject("transactionReceipt").getString("orderId"))

        // token-7 comes again. Since the tokens must end as exactly [token-7, token-8], the
        // validated receipt is not reported a second time.
        tracker.onReceiptsUpdated(listOf(receipt("token-7", "gems_100"), receipt("token-8", "gems_500")))
        BillingRecorder.await { reportedTokens().size == 2 }
        assertEquals(listOf("token-7", "token-8"), reportedTokens())
        // The outcome is saved off the test thread, so a fresh storage is opened and polled until
        // the unsent list is empty and two ids are validated.
        BillingRecorder.await {
            runBlocking { GoogleStorage(dir, key).run { prepare(); readUnsentReceipts().isEmpty() && readValidatedReceiptIds().size == 2 } }
        }
        // Every report carries the app id that was given to GoogleApi.
        assertTrue(backend.purchases().all { it.getString("appId") == "1120" })
    }
}
