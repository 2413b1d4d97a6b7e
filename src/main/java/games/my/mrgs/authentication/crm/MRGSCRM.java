package games.my.mrgs.authentication.crm;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Subscriptions of the player to the game's CRM channels (Telegram, MyGames e-mail). A pending
 * subscription is watched until the CRM confirms it, across restarts too.
 */
public abstract class MRGSCRM {

    private static final MRGSCRM INSTANCE = new CRMWrapper();

    @NonNull
    public static MRGSCRM getInstance() {
        return INSTANCE;
    }

    public interface OnSubscribedListener {
        /** Called on the UI thread when watched subscriptions are confirmed. */
        void onSubscribed(@NonNull List<MRGSCRMSubscription> subscriptions);
    }

    /** Where and for whom: the user defaults to the SDK's current user. */
    public abstract static class Params {
        @NonNull
        private final MRGSCRMNetwork network;
        @Nullable
        private final String userId;
        @Nullable
        private final String email;

        Params(@NonNull Builder<?> builder) {
            network = builder.network;
            userId = builder.userId;
            email = builder.email;
        }

        @NonNull
        public MRGSCRMNetwork getNetwork() {
            return network;
        }

        @Nullable
        public String getUserId() {
            return userId;
        }

        @Nullable
        public String getEmail() {
            return email;
        }

        public abstract static class Builder<P extends Params> {
            private final MRGSCRMNetwork network;
            private String userId;
            private String email;

            Builder(@NonNull MRGSCRMNetwork network) {
                this.network = network;
            }

            @NonNull
            public Builder<P> setUserId(@Nullable String userId) {
                this.userId = userId;
                return this;
            }

            @NonNull
            public Builder<P> setEmail(@Nullable String email) {
                this.email = email;
                return this;
            }

            @NonNull
            public abstract P build();
        }
    }

    public static final class SubscriptionUrlParams extends Params {
        private SubscriptionUrlParams(Builder<?> builder) {
            super(builder);
        }

        @NonNull
        public static Builder<SubscriptionUrlParams> newBuilder(@NonNull MRGSCRMNetwork network) {
            return new Builder<SubscriptionUrlParams>(network) {
                @NonNull
                @Override
                public SubscriptionUrlParams build() {
                    return new SubscriptionUrlParams(this);
                }
            };
        }
    }

    public static final class SubscribeParams extends Params {
        private SubscribeParams(Builder<?> builder) {
            super(builder);
        }

        @NonNull
        public static Builder<SubscribeParams> newBuilder(@NonNull MRGSCRMNetwork network) {
            return new Builder<SubscribeParams>(network) {
                @NonNull
                @Override
                public SubscribeParams build() {
                    return new SubscribeParams(this);
                }
            };
        }
    }

    public abstract void setOnSubscribedListener(@Nullable OnSubscribedListener listener);

    /** The URL the player subscribes at, to open as the game likes; the subscription is then watched. */
    public abstract void requestSubscriptionUrl(@NonNull SubscriptionUrlParams params, @NonNull BiConsumer<String, MRGSError> callback);

    /** Opens the subscription: Telegram's link in its app, the e-mail page in a web view. */
    public abstract void subscribe(@NonNull Activity activity, @NonNull SubscribeParams params);

    public abstract void subscribe(@NonNull Activity activity, @NonNull SubscribeParams params, @Nullable Consumer<MRGSError> callback);

    /** The current user's confirmed subscriptions. */
    public abstract void isSubscribed(@NonNull BiConsumer<List<MRGSCRMSubscription>, MRGSError> callback);

    public abstract void isSubscribed(@Nullable String userId, @NonNull BiConsumer<List<MRGSCRMSubscription>, MRGSError> callback);
}
