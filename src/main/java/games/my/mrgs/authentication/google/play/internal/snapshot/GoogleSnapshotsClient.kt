/*
 * Runs saved-game operations against the Play Games Snapshots API and reports every outcome
 * through a callback. Each public method gets a SnapshotsClient for the given Activity and starts
 * a Task. It turns the Task's success or failure into this module's result types or an MRGSError,
 * so callers never receive Play Games exceptions. showSavedGames opens the selection screen
 * through a proxy activity and decodes its reply. loadAllSavedGames and loadSavedGame only read.
 * saveGame opens a save, creating it if needed, writes the bytes and then commits the metadata.
 * The class keeps no fields, so its methods can be called in any order.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange
import games.my.mrgs.authentication.google.play.internal.ui.MRGSGpgSavedGamesProxyActivity
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

internal class GoogleSnapshotsClient {

    /**
     * Looked up on every call rather than cached, and built from whichever Activity the caller
     * passes.
     */
    private fun getClient(activity: Activity): SnapshotsClient = PlayGames.getSnapshotsClient(activity)

    fun showSavedGames(activity: Activity, params: MRGSGpgShowSavedGamesParams, callback: Consumer<ShowSavedGamesResult>) {
        val title = params.title
        val isAddButtonAllowed = params.isAddButtonAllowed
        val isDeleteAllowed = params.isDeleteAllowed
        val maxSnapshots = params.maxSnapshots

        val snapshotsClient = getClient(activity)
        // The four settings go to Play Games unchanged. The task yields the Intent for the
        // selection screen, not the user's choice.
        val task = snapshotsClient.getSelectSnapshotIntent(title, isAddButtonAllowed, isDeleteAllowed, maxSnapshots)

        task.addOnSuccessListener { intent ->
            // Show the saved games UI through the proxy activity
            val handler = Handler(Looper.getMainLooper())
            // The ResultReceiver's handler uses the main looper, so onReceiveResult and the
            // callback run on the main thread whichever thread sends the result.
            MRGSGpgSavedGamesProxyActivity.start(activity, intent, object : ResultReceiver(handler) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    when (resultCode) {
                        // 0 is the value of Activity.RESULT_CANCELED. Any other code, RESULT_OK
                        // (-1) included, goes on to decode the bundle.
                        0 -> {
                            // Canceled by user
                            callback.accept(ShowSavedGamesResult.canceled())
                        }
                        else -> {
                            if (resultData == null) {
                                val error = AuthErrors.apiError("Result bundle is null")
                                callback.accept(ShowSavedGamesResult.error(error))
                                return
                            }
                            // The proxy's reply Intent is read from the bundle key data. If it is
                            // missing, an error is reported instead of a guess.
                            val intent = BundleCompat.getParcelable(resultData, "data", Intent::class.java)
                            if (intent == null) {
                                val error = AuthErrors.apiError("Result intent is null")
                                callback.accept(ShowSavedGamesResult.error(error))
                                return
                            }
                            // The new-snapshot extra is checked first, so a reply that carries
                            // both extras is reported as new. For a chosen save, only its unique
                            // name is passed on, and loadSavedGame accepts that name as fileName.
                            if (intent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
                                // Callback with new Snapshot
                                callback.accept(ShowSavedGamesResult.new())
                            } else if (intent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                                // Callback with SnapshotMetadata
                                val metadata = IntentCompat.getParcelableExtra(intent, SnapshotsClient.EXTRA_SNAPSHOT_METADATA, SnapshotMetadata::class.java)
                                if (metadata != null) {
                                    val fileName = metadata.uniqueName
                                    callback.accept(ShowSavedGamesResult.metadata(fileName))
                                } else {
                                    val error = AuthErrors.apiError("Metadata is null")
                                    callback.accept(ShowSavedGamesResult.error(error))
                                }
                            } else {
                                // Unable to decode result
                                val error = AuthErrors.apiError("Unknown result")
                                callback.accept(ShowSavedGamesResult.error(error))
                            }
                        }
                    }
                }
            })
        }

        // If getting the Intent fails, the proxy activity is never started and this is the only
        // callback. An ApiException keeps its status code in the message.
        task.addOnFailureListener { e ->
            val error = if (e is ApiException) {
                AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
            } else {
                AuthErrors.apiError("Task exception: ${e.message}")
            }
            callback.accept(ShowSavedGamesResult.error(error))
        }
    }

    /**
     * forceReload is passed through to Play Games. With false, locally cached data may be
     * returned.
     */
    fun loadAllSavedGames(activity: Activity, forceReload: Boolean, callback: BiConsumer<List<GoogleSnapshotMetadata>, MRGSError?>) {
        getClient(activity).load(forceReload)
            .addOnSuccessListener { annotatedData ->
                annotatedData.get().use { buffer ->
                    val list = buffer?.map {
                        // freeze copies each entry out of the buffer. Without it, the wrappers
                        // would point at data that is released when use closes the buffer.
                        GoogleSnapshotMetadata(it.freeze())
                    }
                    // A null buffer gives an empty list with no error, so an empty list is not by
                    // itself a sign of failure.
                    callback.accept(list.orEmpty(), null)
                }
            }
            .addOnFailureListener { e ->
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                // On failure the list is always empty and the error is non-null, so callers should
                // check the error first.
                callback.accept(emptyList(), error)
            }
    }

    /**
     * Opens with createIfNotFound set to false, so a save that does not exist is not created here.
     */
    fun loadSavedGame(activity: Activity, fileName: String, conflictPolicy: MRGSGpgResolutionPolicy, callback: BiConsumer<MRGSGpgSnapshot?, MRGSError?>) {
        val resolutionPolicy = getSnapshotsPolicy(conflictPolicy)
        getClient(activity).open(fileName, false, resolutionPolicy)
            .addOnSuccessListener { dataOrConflict ->
                if (dataOrConflict.isConflict) {
                    val error = AuthErrors.apiError("Couldn't load saved game because of conflicts")
                    callback.accept(null, error)
                    return@addOnSuccessListener
                }

                val snapshot = dataOrConflict.data
                if (snapshot == null) {
                    val error = AuthErrors.apiError("Google returned success result with not data")
                    callback.accept(null, error)
                    return@addOnSuccessListener
                }

                // The wrapper reads metadata and contents from the open snapshot only when they
                // are accessed.
                callback.accept(GoogleSnapshot(snapshot), null)
            }
            .addOnFailureListener { e ->
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                callback.accept(null, error)
            }
    }

    /**
     * Example: a change with content and a description writes the bytes and sets only the
     * description. Cover image, played time and progress are left out of the metadata change.
     */
    fun saveGame(activity: Activity, change: MRGSGpgSnapshotMetadataChange, callback: BiConsumer<Boolean, MRGSError?>) {
        val client = getClient(activity)
        val fileName = change.uniqueName
        val resolutionPolicy = change.resolutionPolicy
        // createIfNotFound is true, so saving under a new name makes a new save.
        client.open(fileName, true, getSnapshotsPolicy(resolutionPolicy))
            .addOnSuccessListener { dataOrConflict ->
                if (dataOrConflict.isConflict) {
                    val error = AuthErrors.apiError("Couldn't load saved game because of conflicts")
                    callback.accept(false, error)
                    return@addOnSuccessListener
                }

                val snapshot = dataOrConflict.data
                if (snapshot == null) {
                    val error = AuthErrors.apiError("Google returned success result with not data")
                    callback.accept(false, error)
                    return@addOnSuccessListener
                }

                change.content?.let { content ->
                    val snapshotContents = snapshot.snapshotContents
                    // writeBytes replaces the snapshot's bytes. When content is null, this step is
                    // skipped and the existing bytes stay as they are.
                    snapshotContents.writeBytes(content)
                }

                // Only non-null fields are set on this builder, so unset fields are not part of
                // the commit.
                val builder = SnapshotMetadataChange.Builder()

                change.coverImage?.let { coverImage -> builder.setCoverImage(coverImage) }
                change.description?.let { description -> builder.setDescription(description) }
                change.playedTimeMillis?.let { playedTimeMillis -> builder.setPlayedTimeMillis(playedTimeMillis) }
                change.progressValue?.let { progressValue -> builder.setProgressValue(progressValue) }

                val metadataChange = builder.build()
                // The commit is a second Task. true is reported only after it succeeds, so a
                // successful open alone never reports a save.
                client.commitAndClose(snapshot, metadataChange)
                    .addOnSuccessListener {
                        callback.accept(true, null)
                    }
                    .addOnFailureListener { e ->
                        val error = if (e is ApiException) {
                            AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                        } else {
                            AuthErrors.apiError("Task exception: ${e.message}")
                        }
                        callback.accept(false, error)
                    }
            }
            .addOnFailureListener { e ->
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                callback.accept(false, error)
            }
    }

    /**
     * Example: LONGEST_PLAYTIME maps to RESOLUTION_POLICY_LONGEST_PLAYTIME. MOST_RECENTLY_MODIFIED
     * is handled by else, and any other enum value would get the same mapping.
     */
    private fun getSnapshotsPolicy(policy: MRGSGpgResolutionPolicy): Int {
        return when (policy) {
            MRGSGpgResolutionPolicy.HIGHEST_PROGRESS -> SnapshotsClient.RESOLUTION_POLICY_HIGHEST_PROGRESS
            MRGSGpgResolutionPolicy.LAST_KNOWN_GOOD -> SnapshotsClient.RESOLUTION_POLICY_LAST_KNOWN_GOOD
            MRGSGpgResolutionPolicy.LONGEST_PLAYTIME -> SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME
            else -> SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
        }
    }
}
