/*
 * Implements the achievements API on top of the Play Games AchievementsClient. Each string-id
 * operation first checks its arguments and then asks GooglePlayGamesImpl whether a user is logged
 * in. Inside that answer it takes the current Activity from MRGService and only then calls the
 * client. Either failure goes to the callback's onError. The overloads taking an MRGSAchievement
 * forward its id to the string-id versions. unlock and increment report success as soon as the
 * request is issued, while getList, showAll, reveal and setSteps wait for the Task result before
 * calling back.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

final class GooglePlayGamesAchievements implements MRGSAchievements {

    /**
     * Request code handed to startActivityForResult when the achievements screen opens, so the
     * activity's onActivityResult can tell that result apart from others.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    private final GooglePlayGamesImpl authentication;

    GooglePlayGamesAchievements(GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getList(final boolean forceReload, final MRGSAchievementListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        // Login is checked asynchronously first. The activity is fetched inside that callback
        // because the Play Games client is bound to a live Activity, and a null one ends the call
        // with an error.
        authentication.isLoggedIn(loggedIn -> {
            if (!loggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            getAchievementsClient(activity).load(forceReload).addOnCompleteListener(task -> {
                // Checked before getResult because calling getResult on a failed Task throws
                // instead of returning a value.
                if (!task.isSuccessful()) {
                    callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                    return;
                }

                AnnotatedData<AchievementBuffer> annotatedData = task.getResult();
                AchievementBuffer achievementBuffer = annotatedData.get();
                if (achievementBuffer == null) {
                    callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                    return;
                }

                // For a buffer holding 3 entries, the list is presized to 3 and receives 3 frozen
                // copies. freeze makes each copy independent of the buffer, which matters because
                // release below invalidates the buffer's own entries.
                List<MRGSAchievement> achievements = new ArrayList<>(achievementBuffer.getCount());
                for (int i = 0; i < achievementBuffer.getCount(); i++) {
                    Achievement achievement = achievementBuffer.get(i);
                    achievements.add(new GoogleGamesAchievement(achievement.freeze()));
                }
                // Released before the callback runs, so the buffer is freed while the callback
                // keeps only the frozen copies.
                achievementBuffer.release();
                callback.onSuccess(achievements);
            });
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showAll(final MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");
        authentication.isLoggedIn(loggedIn -> {
            if (!loggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            // Only fetching the intent is awaited. onSuccess fires once the achievements screen
            // has been launched, not when the user closes it.
            getAchievementsClient(activity)
                    .getAchievementsIntent()
                    .addOnSuccessListener(intent -> {
                        safedk_Activity_startActivityForResult(activity, intent, RC_ACHIEVEMENT_UI);
                        callback.onSuccess();

                    })
                    .addOnFailureListener(e -> callback.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage())));

        });

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        // Delegates by id. A null achievement throws here, before the id overload's null checks
        // run.
        unlock(achievement.getAchievementId(), callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock(final String achievementId, final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(loggedIn -> {
            if (!loggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            // The plain unlock call returns no Task, so onSuccess only means the request was
            // handed to the client, not that the server accepted it. reveal and setSteps use the
            // immediate variants and wait on their Task instead.
            getAchievementsClient(activity).unlock(achievementId);
            callback.onSuccess(achievementId);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reveal(final String achievementId, final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(loggedIn -> {
            if (!loggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            // revealImmediate returns a Task, so success or failure is reported only after the
            // client completes the request.
            getAchievementsClient(activity).revealImmediate(achievementId).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                }
            });
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void increment(MRGSAchievement achievement, int step, MRGSAchievementCallback callback) {
        MRGSLog.function();
        increment(achievement.getAchievementId(), step, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void increment(final String achievementId, final int numSteps, final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(loggedIn -> {
            if (!loggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            // Like unlock, the increment is handed to the client and success is reported at once.
            // numSteps is passed through without any range check here.
            getAchievementsClient(activity).increment(achievementId, numSteps);
            callback.onSuccess(achievementId);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSteps(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), numSteps, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSteps(final String achievementId, final int numSteps, final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");
        authentication.isLoggedIn(loggedIn -> {
            if (!loggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            // setStepsImmediate lets the callback reflect the actual outcome; any unsuccessful
            // Task maps to one generic API error.
            getAchievementsClient(activity)
                    .setStepsImmediate(achievementId, numSteps)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            callback.onSuccess(achievementId);
                        } else {
                            callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                        }
                    });
        });
    }

    /**
     * Obtains a new client on each call, bound to whichever activity is current at that moment.
     */
    private AchievementsClient getAchievementsClient(Activity activity) {
        return PlayGames.getAchievementsClient(activity);
    }

    // Logs the call and skips starting the activity when the intent is null.
    public static void safedk_Activity_startActivityForResult(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
