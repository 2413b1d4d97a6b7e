package games.my.mrgs.gc.auth;

/**
 * The player's social login as the Game Center's campaign check sends it: a user id the back end
 * gave, or else a token. Changes are kept by save().
 */
public interface IGCCredentials {
    String getUserId();

    void setUserId(String userId);

    String getSocial();

    void setSocial(String social);

    /**
     * Null when the player has not logged in.
     */
    String getToken();

    void setToken(String token);

    void save();

    boolean hasAny();

    void reset();
}
