package games.my.mrgs.notifications.internal.facebook;

import games.my.mrgs.notifications.internal.FakePushMessaging;

/**
 * STAND-IN for the SDK's Facebook cloud-gaming push provider: that push service is not served, so
 * on the FACEBOOK_CLOUD platform there is no push service and no token, as with FakePushMessaging.
 */
public final class FacebookPushMessaging extends FakePushMessaging {
}
