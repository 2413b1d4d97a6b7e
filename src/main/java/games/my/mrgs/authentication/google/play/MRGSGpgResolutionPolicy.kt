/*
 * Conflict policies for saved games, mapped to Play Games constants by GoogleSnapshotsClient.
 */
package games.my.mrgs.authentication.google.play

enum class MRGSGpgResolutionPolicy {
    HIGHEST_PROGRESS,
    LAST_KNOWN_GOOD,
    LONGEST_PLAYTIME,
    MOST_RECENTLY_MODIFIED,
}
