package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Класс настроек для Google Play Games.
 */
public class MRGSGooglePlayGamesParams implements MRGSModuleParams {
    /**
     * Set without validation by the package-private constructors. Only init rejects a null or
     * empty id.
     */
    private final String clientId;

    MRGSGooglePlayGamesParams(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Used by copy(). Strings are immutable, so sharing the reference keeps the copies
     * independent.
     */
    MRGSGooglePlayGamesParams(MRGSGooglePlayGamesParams params) {
        this.clientId = params.clientId;
    }

    /**
     * Создает экземпляр класса MRGSGooglePlayGamesParams.
     *
     * @param clientId идентификатор приложения Google Play Games.
     * @return настройки для Google Play Games.
     */
    @NonNull
    public static MRGSGooglePlayGamesParams init(@NonNull String clientId) {
        // Rejecting null and empty ids at creation is what lets getClientId be marked @NonNull.
        Preconditions.checkStringNotEmpty(clientId,
                "GooglePlayGames clientId cannot be null or empty");
        return new MRGSGooglePlayGamesParams(clientId);
    }

    /**
     * @return идентификатор приложения для Google Play Games.
     */
    @NonNull
    public String getClientId() {
        return clientId;
    }

    @Override
    @NonNull
    public MRGSGooglePlayGamesParams copy() {
        return new MRGSGooglePlayGamesParams(this);
    }


    @Override
    @NonNull
    public String toString() {
        return "MRGSGooglePlayGamesParams{" +
                "clientId='" + clientId + '\'' +
                '}';
    }
}
