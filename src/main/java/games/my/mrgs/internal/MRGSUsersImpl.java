/*
 * Keeps the current user id and nickname in volatile fields and queues user actions through
 * MRGSTransferManager. Changing the id sends an event only when the value actually differs, and
 * each queued action carries the id held at the moment it is queued.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

import java.util.Objects;

import kotlinx.coroutines.flow.SharedFlow;

/** Holds the current user (id, nickname) and sends the user's server calls. */
public final class MRGSUsersImpl extends MRGSUsers {

    @Nullable
    private volatile String userId;
    @Nullable
    private volatile String nickname;

    /** Each change of the current user id (null after a logout). */
    @NonNull
    public SharedFlow<String> getOnUserChangedEvent() {
        return MRGSUsersKt.getOnUserChangedEvent();
    }

    @Override
    public void setUserId(@Nullable String newUserId) {
        String old;
        // The swap is atomic, so each of two racing callers compares against the value the other
        // left; the event is sent outside the lock. Setting the same id again sends no event.
        synchronized (this) {
            old = userId;
            userId = newUserId;
        }
        MRGSLog.d("MRGSUsers setUserId: " + newUserId);
        if (!Objects.equals(old, newUserId)) {
            MRGSUsersKt.notifyUserChanged(newUserId);
        }
    }

    @Override
    public void logoutCurrentUser() {
        // Clears the nickname too; the id change to null then sends the event if a user was set.
        nickname = null;
        setUserId(null);
    }

    @Override
    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    @Nullable
    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String generateUserIdentifier() {
        return MRGS.generateUniqueId();
    }

    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        // The id is read once, so a logout happening in between cannot produce a user with a null
        // id.
        String id = userId;
        return id != null ? new MRGSUser(id, nickname) : null;
    }

    @Nullable
    @Override
    public String getCurrentUserId() {
        return userId;
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(userId);
    }

    @Override
    public void markUserAsCheater(int id, int durationInDays) {
        markUserAsCheater(id, durationInDays, null);
    }

    @Override
    public void markUserAsCheater(int id, int durationInDays, @Nullable String description) {
        // For example, id 42 for 7 days gives cheaterId 42 and duration 7, with description added
        // only when it is given.
        MRGSMap post = new MRGSMap("cheaterId", id).addObject("duration", durationInDays);
        if (description != null) {
            post.put("description", description);
        }
        send("userMarkAsCheater", post);
    }

    @Override
    public void sendUserJsonData(String userData) {
        send("userJsonData", new MRGSMap("userData", userData));
    }

    @Override
    public void setEmail(String email) {
        send("userEmail", new MRGSMap("email", email));
    }

    /** Queues a user action for the back end; the current user id goes with it. */
    private void send(String action, MRGSMap post) {
        // Adds userId to the caller's own post map; with no user set, the action goes without it.
        String id = userId;
        if (id != null) {
            post.put("userId", id);
        }
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", action));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
