/*
 * Manages Facebook sign-in on Android: it logs in through a Chrome Custom Tab, keeps the resulting
 * token in memory and in TokenStorage, and serves user, friend, avatar and game-request calls that
 * all need a valid token. A successful login passes through OnLoginCallbackProxy, then
 * MRGSLoginPermissions, then MRGSUserInfoCallbackInterceptor. That chain reports the login,
 * records the granted permissions, saves the token and loads the current user before the caller
 * gets Credentials. Token refreshes are shared: callers queue in authInfoCallbacks, and a single
 * TokenRequest followed by UpdatePermissions answers all of them. The token, currentUser and
 * cachedUsers fields are the state that login, logout and the query methods read and reset.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.TokenRequest;
import games.my.mrgs.authentication.facebook.internal.api.UpdatePermissions;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class FacebookMobile
extends MRGSFacebook{
    /**
     * Consumers waiting for the token refresh now in flight; the list is also the lock that guards
     * itself, and a non-empty list means a refresh has already been started.
     */
    private final List authInfoCallbacks = new ArrayList();
    /**
     * Source of the app id and of the accumulated permission set sent to every login screen,
     * including the re-login that getFriends starts.
     */
    private final AppSettings appSettings;
    /**
     * Persistent copy of the token; setToken and resetToken keep it matching the in-memory token
     * field.
     */
    private final TokenStorage storage;
    
    /**
     * User returned by the last network fetch in getCurrentUser; cleared on logout and on every
     * login result so a new login never reuses an old user.
     */
    private Optional currentUser = Optional.empty();
    /**
     * Holds the current Facebook token or is empty; set from storage at construction and changed
     * only through setToken and resetToken.
     */
    private Optional token;
    
    /**
     * Users keyed by user id, filled by single-user lookups and by friend lists, emptied only by
     * logout.
     */
    private final HashMap cachedUsers = new HashMap();
    /**
     * Set when a failed refresh logged the user out; consumed by the next non-null listener passed
     * to setOnExternalLogoutListener.
     */
    private boolean pendingExternalLogout;
    
    /**
     * Restores the saved token, and when it is still valid starts a background refresh whose
     * result is discarded by an empty consumer. It also marks the Facebook diagnostic entry as
     * initialized.
     */
    public FacebookMobile(@NonNull AppSettings settings)
    {
        appSettings = settings;
        storage = new TokenStorage(settings.getEncryptString());
        token = storage.load();
        if(isLoggedIn())
        {
            refreshToken(Consumers.emptyBiConsumer());
        }
        FBDiagnostic diagnostic = (FBDiagnostic)MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class);
        diagnostic.initialized();
    }
    
    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "facebook";
    }
    @Override
    public void login(@NonNull MRGSLoginCallback callback){
        MRGSLog.function();
        login(Collections.EMPTY_LIST, callback);
    }
    
    @Override
    public void login(@Nullable List<String> list, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        
        Activity a = MRGService.getInstance().getCurrentActivity();
        if(a == null)
        {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        login(a,list,callback);
    }
    
    @Override
    public void login(@NonNull Activity activity,@NonNull MRGSLoginCallback callback){
        MRGSLog.function();
        login(activity, Collections.EMPTY_LIST,callback);
    }
    
    @Override
    public void login(@NonNull Activity activity,@Nullable List<String> permisions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        MRGSLog.vp("Facebook, permissions requested: " + permisions);
        
        appSettings.addPermissions(permisions);
        
        String chrome = CustomTabsUtils.getPackage(activity);
        if(MRGSStringUtils.isEmpty(chrome))
        {
            MRGSThreadUtil.runOnUiThread(()-> {
                callback.onError(AuthErrors.browserNotFound());
            });
            
            return;
        }
        // A successful result goes to OnLoginCallbackProxy, which runs the rest of the login chain
        // before the caller is answered.
        LoginController.loginInChromeTabs(activity,
                appSettings.getFacebookId(),
                new ArrayList(appSettings.getPermissions()),
                chrome,
                new OnLoginCallbackProxy(this,callback));
    }
    
    @Override
    public void logout() {
        MRGSLog.function();
        resetToken();
        currentUser = Optional.empty();
        cachedUsers.clear();
    }
    
    @Override
    public boolean isLoggedIn() {
        // Answers from local state only: a stored token that Token.isValid accepts. No network
        // call is made and no refresh is attempted.
        MRGSLog.function();
        return token.isPresent()
                && ((Token)token.get()).isValid();
    }
    
    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> biConsumer) {
        biConsumer.accept(isLoggedIn(), null);
    }
    
    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // The listener is not stored. If no external logout is pending the call does nothing;
        // otherwise the listener fires once and the flag is cleared.
        if(pendingExternalLogout && listener != null)
        {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }
    
    @Nullable
    public MRGSAccessToken getAccessToken() {
        return token != null && token.isPresent() ? FacebookUtils.toMRGSToken((Token) token.get()) : null;
    }
    
    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> biConsumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(biConsumer, "callback cannot be null.");
        refreshToken(biConsumer);
    }
    
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        if(!isLoggedIn())
        {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        getUserAvatar(new AvatarRequest(user.getUserId(),((Token)token.get()).isGameLogin()), callback);
    }
    
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        if(!isLoggedIn())
        {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        getUserAvatar(new AvatarRequest(user.getUserId(),width,height,((Token)token.get()).isGameLogin()), callback);
    }
    
    /**
     * Wraps the caller's callback so that both success and error are posted to the UI thread,
     * whatever thread AvatarRequest reports on.
     */
    private void getUserAvatar(AvatarRequest request, MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                MRGSThreadUtil.runOnUiThread(()->{
                    callback.onSuccess(bitmap);
                });
            }
            
            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(()->{
                    callback.onError(error);
                });
            }
        });
    }
    
    /**
     * A null or invalid token clears both the field and storage instead of being kept, so after
     * this call token is either empty or holds a valid token that was also saved.
     */
    private void setToken(Token token) {
        if(token == null || !token.isValid())
        {
            resetToken();
            return;
        }
        this.token = Optional.of(token);
        storage.save(token);
    }
    
    private void resetToken() {
        token = Optional.empty();
        storage.clear();
    }
    
    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        
        if(!isLoggedIn())
        {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        
        if(currentUser.isPresent()) {
            callback.onSuccess((MRGSUser)currentUser.get());
            return;
        }
        
        new UserRequest((Token)token.get()).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                currentUser = Optional.of(user);
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }
            
            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
    
    @Override
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty."); 
        Preconditions.checkNotNull(callback, "UserCallback cannot be null."); 
        
        if(!isLoggedIn())
        {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        
        // Single-user lookups share cachedUsers with friend lists. Entries are removed only on
        // logout.
        MRGSUser user = (MRGSUser)cachedUsers.get(userId);
        if(user != null)
        {
            MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
            callback.onSuccess(user);
            return;
        }
        
        new UserRequest((Token)token.get(),userId).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                cachedUsers.put(user.getUserId(), user);
                callback.onSuccess(user);
            }
            
            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
    
    @Override
    public void getUsersWithId(@NonNull List<String> userIds, @NonNull MRGSSocial.FriendsCallback callback) {
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        
        if(!isLoggedIn())
        {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        
        if(userIds.isEmpty())
        {
            callback.onError(AuthErrors.apiError("User ids is empty"));
            return;
        }
        
        // When every requested user is cached, the friends request is skipped. Ids not found among
        // friends are left out, so the result can be shorter than userIds or empty.
        if(cachedUsers.keySet().containsAll(userIds))
        {
            callback.onSuccess(getCachedFriends(userIds));
            return;
        }
        
        getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List list) {
                addUsersToCache(list);
                callback.onSuccess(getCachedFriends(userIds));
            }
            
            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * Later entries overwrite earlier ones with the same user id, so the cache keeps the most
     * recent data for each user.
     */
    private void addUsersToCache(List users) {
        Iterator iterator = users.iterator();
        while(iterator.hasNext())
        {
            MRGSUser user = (MRGSUser)iterator.next();
            cachedUsers.put(user.getUserId(),user);
        }
    }
    
    /**
     * Keeps the order of userIds and skips ids not in the cache; for example [x, y] with only y
     * cached gives a one-element list, and a repeated id gives a repeated user.
     */
    private List getCachedFriends(List userIds) {
        List friends = new ArrayList(userIds.size());
        Iterator iterator = userIds.iterator();
        while(iterator.hasNext()) {
            String id = (String)iterator.next();
            MRGSUser user = (MRGSUser) cachedUsers.get(id);
            if(user != null) {
                friends.add(user);
            }
        }
        return friends;
    }
    
    /**
     * Builds the bundle from the user under the "facebook" social id and appends the token data
     * when a token is present, then hands it to MRGSSocial.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfoBundle = AuthUtils.toBundle("facebook",user);
        if(token.isPresent()) {
            userInfoBundle.putAll(AuthUtils.toBundle(FacebookUtils.toMRGSToken((Token)token.get())));
        }
        games.my.mrgs.MRGSSocial.setUserInfo(userInfoBundle);
    }
    
    @Override
    public void getFriends(@NonNull MRGSSocial.FriendsCallback callback) {
        if(!isLoggedIn())
        {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        
        final FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(List list) {
                games.my.mrgs.MRGSSocial.setFriends("facebook", list.size(), new Bundle());
                MRGSThreadUtil.runOnUiThread(()-> callback.onSuccess(list));
            }
            
            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
            }
        };
        
        // The isLoggedIn check above guarantees the token is present here.
        boolean hasFriendScope = ((Token)token.get()).hasScope("user_friends");
        if(hasFriendScope) {
            new FriendsRequest((Token)token.get()).execute(handler);
            return;
        }
        
        // Friends scope is missing: log in again with it before requesting friends
        appSettings.addPermissions(Collections.singletonList("user_friends"));
        
        // This re-login needs an activity and a browser just like login.
        Activity a = MRGService.getInstance().getCurrentActivity();
        if(a == null)
        {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        // This login skips OnLoginCallbackProxy, so currentUser is kept and granted permissions
        // are not refreshed. The new token is stored and then used for the friends request.
        FacebookLogin loginCallback = new FacebookLogin() {
            @Override
            public void onSuccess(Token token) {
                setToken(token);
                new FriendsRequest(token).execute(handler);
            }
            
            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
            }
        };
        
        String chrome = CustomTabsUtils.getPackage(a);
        if(MRGSStringUtils.isEmpty(chrome))
        {
            callback.onError(AuthErrors.browserNotFound());
            return;
        }
        LoginController.loginInChromeTabs(a,
                appSettings.getFacebookId(),
                new ArrayList(appSettings.getPermissions()),
                chrome,
                loginCallback);
    }
    
    @Override
    public void sendGameRequest(@Nullable String title, @Nullable String message, boolean debug, @NonNull MRGSSocial.GameRequestResultCallback callback) {
        sendGameRequest(title, message,debug, Collections.EMPTY_LIST,callback);
    }
    
    @Override
    public void sendGameRequest(@Nullable String title, @Nullable String message, boolean debug, @Nullable List<String> filters, @NonNull MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if(activity == null)
        {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        String chrome = CustomTabsUtils.getPackage(activity);
        if(MRGSStringUtils.isEmpty(chrome)) {
            callback.onError(AuthErrors.browserNotFound());
            return;
        }
        
        GameRequestController.requestWithChromeTabs(activity,
                appSettings.getFacebookId(),
                title,
                message,
                debug,
                filters,
                chrome,
                new MRGSSocial.GameRequestResultCallback() {
                    @Override
                    public void onSuccess(List list) {
                        games.my.mrgs.MRGSSocial.onInvite("facebook", list.size());
                        MRGSThreadUtil.runOnUiThread(()-> callback.onSuccess(list));
                    }
                    
                    @Override
                    public void onError(MRGSError error) {
                        MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
                    }
                });
    }
    
    @Override
    public void getGameRequests(@NonNull MRGSSocial.GameRequestCallback callback) {
        if(!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        new GameRequests((Token)token.get()).execute(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList list) {
                MRGSThreadUtil.runOnUiThread(()-> callback.onSuccess(list));
            }
            
            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
            }
        });
    }
    
    @Override
    public void deleteGameRequest(@NonNull String requestId, @NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        if(!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        
        new DeleteGameRequest((Token)token.get(), requestId)
                .execute(new MRGSSocial.GameRequestDeleteCallback() {
                    @Override
                    public void onSuccess() {
                        MRGSThreadUtil.runOnUiThread(()-> callback.onSuccess());
                    }
                    
                    @Override
                    public void onError(MRGSError error) {
                        MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
                    }
                });
    }
    
    /**
     * Records the logout only; a listener learns of it through setOnExternalLogoutListener.
     */
    private void notifyExternalLogout()
    {
        pendingExternalLogout = true;
    }
    
    /**
     * Three exits: no token answers notLoggedIn at once, and a token not almost expired per
     * AuthUtils is returned at once. Otherwise the consumer joins the shared queue, so three
     * callers during one refresh share one TokenRequest and all get its result.
     */
    private void refreshToken(BiConsumer afterConsumer)
    {
        MRGSAccessToken access = token.isPresent()
                ? FacebookUtils.toMRGSToken((Token)token.get())
                : null;
        if(access == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            afterConsumer.accept(null, AuthErrors.notLoggedIn());
            return;
        }
        
        if(!AuthUtils.isAlmostExpired(access)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            afterConsumer.accept(access, null);
            return;
        }
        boolean isEmpty;
        
        // Only the first waiting caller starts the refresh; the others are notified with it
        synchronized (authInfoCallbacks) 
        {
            isEmpty = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(afterConsumer);
        }
        
        if(!isEmpty)
        {
            return;
        }
        
        // On success the new token is stored and the queue is answered only after
        // updatePermissions finishes. On failure, any error except NO_CONNECTION logs the user out
        // and flags an external logout, while a connection error keeps the token so a later call
        // can retry.
        new TokenRequest(appSettings.getFacebookId(), (Token)token.get()).execute(new FacebookLogin() {
            @Override
            public void onSuccess(Token token) {
                MRGSLog.vp("MRGSFacebook refresh toke success");
                setToken(token);
                updatePermissions();
            }
            
            @Override
            public void onError(MRGSError error) {
                MRGSLog.d("MRGSFacebook refresh toke error: " + error);
                if(error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code)
                {
                    logout();
                    notifyExternalLogout();
                }
                notifyRefreshToken(null, error);
            }
        });
    }
    
    /**
     * Refreshes the granted permission list of the stored token, then answers every queued refresh
     * consumer. If setToken discarded the refreshed token as invalid, the queue gets notLoggedIn
     * instead.
     */
    private void updatePermissions() 
    {
        if(!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
            return;
        }
        
        new UpdatePermissions((Token)token.get()).execute(new UpdatePermissions.PermissionsCallback() {
            @Override
            public void onSuccess(List list) {
                MRGSLog.vp("MRGSFacebook update permissions success");
                // The token may have been cleared by logout while the request ran, so it is
                // checked again before and after the update.
                if(token.isPresent()) {
                    ((Token)token.get()).updateGrantedPermissions(list);
                }
                
                MRGSAccessToken token = FacebookMobile.this.token.isPresent()
                        ? FacebookUtils.toMRGSToken((Token)FacebookMobile.this.token.get())
                        : null;
                        
                // An error is produced only when no token remains; otherwise consumers get the
                // refreshed token with a null error.
                MRGSError error = null;        
                if(token == null) {
                    error = AuthErrors.apiError("Unknown error");
                }
                notifyRefreshToken(token, error);
            }
            
            @Override
            public void onError(MRGSError error) {
                MRGSLog.d("MRGSFacebook update permissions error: " + error);
                notifyRefreshToken(null, error);
            }
        });
    }
    
    /**
     * The list is copied and cleared before the loop. A consumer that calls refreshToken again
     * while being notified therefore starts a new request instead of being added to the batch
     * being answered.
     */
    private void notifyRefreshToken(MRGSAccessToken accessToken, MRGSError error)
    {
        synchronized (authInfoCallbacks) 
        {
            List toNotify = new ArrayList(authInfoCallbacks);
            authInfoCallbacks.clear();
            Iterator iterator = toNotify.iterator();
            while(iterator.hasNext())
            {
                BiConsumer consumer = (BiConsumer) iterator.next();
                consumer.accept(accessToken, error);
            }
        }
    }
    
    /**
     * First step after the browser login. It clears the cached user, reports the login to
     * MRGSSocial, then asks for the granted permissions of the new token.
     */
    private class OnLoginCallbackProxy
    implements FacebookLogin {
        private final MRGSLoginCallback callback;
        private final FacebookMobile facebook;
        
        OnLoginCallbackProxy(FacebookMobile facebook, MRGSLoginCallback callback){
            this.facebook = facebook;
            this.callback = callback;
        }
        
        @Override
        public void onSuccess(Token token) {
            // Clearing here makes getCurrentUser fetch the newly logged-in user later in the
            // chain.
            currentUser = Optional.empty();
            games.my.mrgs.MRGSSocial.onLogin("facebook");
            new UpdatePermissions(token)
                    .execute(new MRGSLoginPermissions(facebook, token, callback));
        }
        
        @Override
        public void onError(MRGSError error) {
            currentUser = Optional.empty();
            MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
        }
    }
    
    /**
     * Second step: records the granted permissions on the token before saving it, so later
     * hasScope checks such as user_friends in getFriends see them.
     */
    private class MRGSLoginPermissions
    implements UpdatePermissions.PermissionsCallback{
        private  final Token token;
        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;
        
        MRGSLoginPermissions(FacebookMobile facebook,Token token, MRGSLoginCallback callback)
        {
            this.facebook = facebook;
            this.token    = token;
            this.callback = callback;
        }
        
        @Override
        public void onSuccess(List list) {
            token.updateGrantedPermissions(list);
            setToken(token);
            MRGSAccessToken access = FacebookUtils.toMRGSToken(token);
            // currentUser was cleared in the first step, so this fetches from the network with the
            // just-saved token. If setToken rejected that token, getCurrentUser answers
            // notLoggedIn.
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(access, callback));
        }
        
        @Override
        public void onError(MRGSError error) {
            MRGSThreadUtil.runOnUiThread(()-> callback.onError(error));
        }
    }
    
    /**
     * Last step: turns the fetched user into Credentials for the caller's login callback, posting
     * both outcomes to the UI thread.
     */
    private class MRGSUserInfoCallbackInterceptor
    implements MRGSAuthentication.UserCallback{
        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;
        
        MRGSUserInfoCallbackInterceptor(MRGSAccessToken accessToken, MRGSLoginCallback callback)
        {
            this.accessToken = accessToken;
            this.callback = callback;
        }
        
        @Override
        public void onSuccess(MRGSUser user) {
            // Credentials carry the social id, the access token taken at permission time, the user
            // id and the full user object.
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.runOnUiThread(()->callback.onSuccess(credentials));
        }
        
        @Override
        public void onError(MRGSError error) {
            MRGSThreadUtil.runOnUiThread(()->callback.onError(error));
        }
    }
    
}
