/*
 * Connects a view that can show the login dialog with a caller waiting for the result. authorize
 * stores the listener and asks the view to show the dialog, passing itself as both controller and
 * result callback. It then relays success, with a non-empty token, or failure to that listener.
 */
package games.my.mrgs.gc.auth;

import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;

public class FacebookAuthController implements IGCAuthController, IGCAuthController.IAuthResult {

    private IAuthResult authListener;
    private Optional<String> token;
    /**
     * Held weakly so the controller does not keep the view alive; once the view is collected,
     * authorize only stores the listener.
     */
    private WeakReference authView;

    public FacebookAuthController(FacebookAuthView  authView){
        this.authView = new WeakReference<>(authView);
    }

    public void authorize(IAuthResult authListener) {
        FacebookAuthView authView = (FacebookAuthView) this.authView.get();
        this.authListener = authListener;
        if (authView != null) {
            authView.showFacebookAuthDialog(this, this);
        }
    }

    @Override
    public void onAuthorized(String token) {
        // An empty token counts as failure, so the listener gets onAuthFailed instead of
        // onAuthorized.
        if (!MRGSStringUtils.isEmpty(token)) {
            this.token = Optional.ofNullable(token);
            authListener.onAuthorized(token);
        } else {
            authListener.onAuthFailed();
        }
    }

    @Override
    public void onAuthFailed() {
        authListener.onAuthFailed();
    }

    public void logout() {
        token = Optional.empty();
    }

    public interface FacebookAuthView {

        void showFacebookAuthDialog(IGCAuthController authController, IAuthResult authResult);
    }
}
