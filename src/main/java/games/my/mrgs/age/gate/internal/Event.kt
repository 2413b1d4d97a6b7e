/*
 * Defines the age gate events that AgeGateProvider queues. Each subclass fixes its event name, and
 * Error also carries the failing domain, code and text.
 */
package games.my.mrgs.age.gate.internal

import games.my.mrgs.MRGS
import org.json.JSONObject

/** An age gate event, logged and later sent to the back end. */
internal sealed class Event(private val name: String) {
    /**
     * The time is read when toJson runs, not when the event is made. AgeGateProvider.logEvent
     * calls toJson at once, so it is the logging time.
     */
    open fun toJson(): JSONObject = JSONObject().put("event", name).put("time", MRGS.timeUnix())

    class Requested : Event("requested")
    class Verified : Event("verified")
    class Supervised : Event("supervised")
    class SupervisedApprovalPending : Event("supervised_approval_pending")
    class SupervisedApprovalDenied : Event("supervised_approval_denied")
    class Unknown : Event("unknown")
    class NotApplicable : Event("not_applicable")

    class Error(private val domain: String, private val code: Int, private val text: String) : Event("error") {
        // Builds on the base JSON, so an error entry has event, time, domain, code and text.
        override fun toJson(): JSONObject = super.toJson().put("domain", domain).put("code", code).put("text", text)
    }
}
