package games.my.mrgs.gdpr.internal

/**
 * Fills the agreement page's placeholders: {{projectId}}, {{publisher}}, {{endpoint}} (the SDK host
 * the page's links go to) and {{key}} for each text of the localization.
 */
internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisherName: String,
    private val html: String,
    private val endpoint: String?,
    private val localization: Localization?,
) {
    fun buildHtml(): String {
        var page = html
        // the texts first: they may hold the other placeholders
        localization?.texts()?.forEach { (key, text) -> page = page.replace("{{$key}}", text) }
        return page
            .replace("{{projectId}}", projectId)
            .replace("{{publisher}}", publisherName)
            .replace("{{endpoint}}", endpoint ?: DEFAULT_ENDPOINT)
    }

    private companion object {
        const val DEFAULT_ENDPOINT = "mrgs.my.games"
    }
}
