package games.my.mrgs;

import androidx.annotation.Nullable;

/** The current SDK user as MRGSUsers holds it. */
public class MRGSUser {

    @Nullable
    private final String userId;
    @Nullable
    private final String nickname;

    public MRGSUser(@Nullable String userId, @Nullable String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }
}
