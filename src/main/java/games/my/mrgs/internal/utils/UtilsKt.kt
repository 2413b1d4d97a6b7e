/*
 * Small helpers used across the SDK. They cover non-empty string checks that fail with
 * IllegalArgumentException through require, unwrapping of coroutine cancellations that carry a
 * real failure, and a JSON string read that tells a JSON null apart from text. They also give a
 * device-id accessor that only works on DeviceImpl, and an edge-to-edge call that applies one dark
 * style to both system bars. Each extension function has the same JVM signature as its plain twin,
 * so JvmName gives it a distinct name for Java callers.
 */
@file:JvmName("UtilsKt")

package games.my.mrgs.internal.utils

import android.graphics.Color
import androidx.activity.ComponentActivity
import games.my.mrgs.MRGSDevice
import games.my.mrgs.internal.DeviceImpl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONObject
import androidx.activity.SystemBarStyle as AndroidxSystemBarStyle
import androidx.activity.enableEdgeToEdge as androidxEnableEdgeToEdge

/**
 * Throws IllegalArgumentException with the lazy message when value is null or has zero length;
 * otherwise returns it typed as non-null.
 */
fun requireNotEmpty(value: String?, lazyMessage: () -> Any): String {
    require(!value.isNullOrEmpty(), lazyMessage)
    // The !! cannot fail here, because require has already rejected null.
    return value!!
}

/**
 * Without its own JVM name this extension would clash on the JVM with the two-argument function
 * above. Callers who pass no message get the default text.
 */
@JvmName("requireNotEmptyOrThrow")
fun String?.requireNotEmpty(lazyMessage: () -> Any = { "Required value was null or empty." }): String =
    requireNotEmpty(this, lazyMessage)

/** The cause of a cancellation that wraps a real failure, else the throwable itself. */
fun unwrapCancellationException(t: Throwable): Throwable =
    if (t is CancellationException && t !is TimeoutCancellationException && t.cause != null) t.cause!! else t

/**
 * Same reason as requireNotEmptyOrThrow: the receiver becomes the first JVM parameter, which would
 * collide with the plain function.
 */
@JvmName("unwrapCancellation")
fun Throwable.unwrapCancellationException(): Throwable = unwrapCancellationException(this)

/**
 * has() alone is true for a stored JSON null, and optString would then return the text "null". The
 * isNull check makes such a key read back as Kotlin null.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * Answers null instead of throwing when the device object is any MRGSDevice other than DeviceImpl.
 */
fun MRGSDevice.getDeviceId(): String? = (this as? DeviceImpl)?.getDeviceId()

/** Scrim colour of dark system bars (the platform's default dark scrim). */
val defaultDarkScrim: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

/**
 * Wraps the androidx style so callers outside this file never handle androidx.activity types; the
 * companion only offers a dark style.
 */
class SystemBarStyle private constructor(internal val style: AndroidxSystemBarStyle) {
    companion object {
        @JvmStatic
        fun dark(scrim: Int): SystemBarStyle = SystemBarStyle(AndroidxSystemBarStyle.dark(scrim))
    }
}

/**
 * The same wrapped style goes to both the status bar and the navigation bar.
 */
fun ComponentActivity.enableEdgeToEdge(style: SystemBarStyle) {
    androidxEnableEdgeToEdge(statusBarStyle = style.style, navigationBarStyle = style.style)
}
