/*
 * Kotlin-style helpers for HttpRequest.Builder. retry and timeout fill a configuration object from
 * a lambda and attach it, and the post helpers send a JSONObject as a string body of the given
 * media type.
 */
package games.my.mrgs.internal.api

import org.json.JSONObject

internal inline fun HttpRequest.Builder.retry(block: HttpRequestRetry.Configuration.() -> Unit): HttpRequest.Builder {
    val config = HttpRequestRetry.Configuration()
    block.invoke(config)
    return retryConfiguration(config)
}

internal inline fun HttpRequest.Builder.timeout(block: HttpTimeout.Configuration.() -> Unit): HttpRequest.Builder {
    val config = HttpTimeout.Configuration()
    block.invoke(config)
    // Unlike retry, which attaches its configuration directly, timeout attaches the built result.
    return timeoutConfiguration(config.build())
}

internal fun HttpRequest.Builder.post(type: MediaType?, content: JSONObject): HttpRequest.Builder =
    post(HttpRequest.Body.create(type, content.toString()))

/**
 * A new JSONObject is filled by the lambda, with the object as receiver, before being serialized.
 */
internal inline fun HttpRequest.Builder.postJsonObject(type: MediaType?, body: JSONObject.() -> Unit): HttpRequest.Builder  {
    val jsonContent = JSONObject().apply(body)
    return post(HttpRequest.Body.create(type, jsonContent.toString()))
}
