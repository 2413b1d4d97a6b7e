package games.my.mrgs.gc.auth;

/**
 * A login the Game Center screen can start; the outcome comes back through IAuthResult.
 */
public interface IGCAuthController {

    interface IAuthResult {
        void onAuthorized(String token);

        void onAuthFailed();
    }
}
