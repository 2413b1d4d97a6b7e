package games.my.mrgs.notifications.internal.huawei;

import games.my.mrgs.notifications.internal.FakePushMessaging;

/**
 * STAND-IN for the SDK's Huawei (HMS) push provider: HMS Push is not served, so on the HUAWEI
 * platform there is no push service and no token, as with FakePushMessaging.
 */
public final class HuaweiPushMessaging extends FakePushMessaging {
}
