/*
 * Declares the public user API as abstract methods and hands out one shared MRGSUsersImpl, built
 * lazily on the first getInstance call and reused after that.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

public abstract class MRGSUsers {

    /**
     * volatile makes the fully built instance visible to other threads once it is stored, which
     * the unlocked first check in getInstance relies on.
     */
    private static volatile MRGSUsers instance;

    @NonNull
    public static MRGSUsers getInstance() {

        // Reading the field once into a local spares a second volatile read on the usual path,
        // where the instance already exists.
        MRGSUsers localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSUsers.class) {
                // Re-read under the lock because another thread may have created the instance
                // after the first check; without it two instances could be built.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSUsersImpl();
                }
            }
        }

        return localInstance;
    }

    public abstract void logoutCurrentUser();

    public abstract void markUserAsCheater(int id, int durationInDays);

    public abstract void markUserAsCheater(int id, int durationInDays, String description);

    public abstract void sendUserJsonData(String userData);

    public abstract void setEmail(final String email);

    public abstract void setNickname(@Nullable String nickname);

    @Nullable
    public abstract String getNickname();

    public abstract void setUserId(@Nullable String userId);

    public abstract String generateUserIdentifier();

    @Nullable
    public abstract MRGSUser getCurrentUser();

    @Nullable
    public abstract String getCurrentUserId();

    @NonNull
    public abstract Optional<String> getCurrentUserIdOptional();
}
