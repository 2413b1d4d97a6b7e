/*
 * Rewrites each request so its host matches the provider's current host, or its current API host
 * when the request targets an API host. An IOException from the rest of the chain is reported to
 * the provider before being rethrown, which feeds its failure count.
 */
package games.my.mrgs.internal.api

import android.net.Uri
import games.my.mrgs.MRGSLog
import java.io.IOException

internal class HostSwapInterceptor(private val provider: HostProvider = HostProvider.getInstance()) : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) throw NullPointerException("Chain is null")
        val request = chain.request()
        // When the provider is disabled, requests go through unchanged and failures are not
        // reported.
        if (!provider.isEnabled) return chain.proceed(chain.request())

        val host = request.url.host
        var currentHost = provider.currentHost
        val currentApiHost = provider.currentApiHost
        // A request already on the current host or current API host is sent as is.
        if (host != currentHost && host != currentApiHost) {
            if (ApiUtils.isApiHost(host)) {
                currentHost = currentApiHost
            }
            val newUrl = try {
                Uri.parse(request.url().toString()).buildUpon()
                    .authority(currentHost)
                    .build()
                    .toString()
            } catch (e: Exception) {
                MRGSLog.error("HostSwap couldn't change host $host to $currentHost")
                // If rebuilding the URL fails, the original request is sent instead, so the call
                // is not lost.
                return proceed(chain, request)
            }
            return proceed(chain, request.newBuilder().url(newUrl).build())
        } else {
            return proceed(chain, request)
        }
    }

    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        try {
            return chain.proceed(request)
        } catch (e: IOException) {
            // The rewritten URL is the one reported, so the provider counts the failure against
            // the host actually used.
            provider.onHandle(request.url.toString(), e)
            throw e
        }
    }
}
