package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Turns the e-mail subscription's session token into MyGames credentials: the token is kept in
 * user defaults (so a restart resumes), and the back end is asked for its credentials until the
 * account site has linked it, with the subscription watcher's back-off (5 s doubling, at most an
 * hour, for a day).
 */
internal class SessionTokenManager(
    private val api: ServerApi,
    private val authHostProvider: () -> String,
    private val onCredentialChanged: (MRGSAccessToken?) -> Unit
) {

    @Volatile
    private var runningJob: Job? = null

    /** Null forgets the token. */
    fun setSessionToken(token: String?) {
        MRGS.setUserDefaults(PREFERENCES_KEY, token)
    }

    suspend fun restoreAndRunSessionTokenChecking() {
        if (!MRGS.getUserDefaults(PREFERENCES_KEY, null).isNullOrEmpty()) {
            runSessionTokenChecking()
        }
    }

    suspend fun runSessionTokenChecking() {
        stopSessionTokenChecking()
        val token = MRGS.getUserDefaults(PREFERENCES_KEY, null)
        if (token.isNullOrEmpty()) return
        val startedAt = MRGS.timeUnix()
        coroutineScope {
            runningJob = launch {
                var delaySec = 5L
                while (isActive && MRGS.timeUnix() - startedAt < POLL_WINDOW_SEC) {
                    try {
                        val credentials = api.getSessionCredentials(token, authHostProvider())
                        if (credentials != null) {
                            setSessionToken(null)
                            onCredentialChanged(credentials)
                            break
                        }
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSMyGames session token check failed, cause: ${e.message}")
                        if (e is CancellationException) break
                    }
                    delay(TimeUnit.SECONDS.toMillis(delaySec))
                    delaySec = (delaySec * 2).coerceAtMost(3_600)
                }
            }
        }
    }

    fun stopSessionTokenChecking() {
        runningJob?.takeIf { it.isActive }?.cancel()
        runningJob = null
    }

    private companion object {
        const val PREFERENCES_KEY = "games.my.mrgs.auth.mygames.session_token"
        const val POLL_WINDOW_SEC = 24 * 60 * 60
    }
}
