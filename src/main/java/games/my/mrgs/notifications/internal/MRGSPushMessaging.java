/*
 * Holds the process-wide push messaging backend, chosen by platform: Huawei, Facebook cloud, or
 * Google for every other platform. If the chosen constructor throws, FakePushMessaging is used
 * instead. One of the init methods must run before getInstance, which returns null until then. The
 * wrapper forwards initialize and getToken unchanged to the backend it wraps.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.notifications.internal.facebook.FacebookPushMessaging;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class MRGSPushMessaging implements PushMessaging {

    private final static String TAG = "MRGSPushMessaging";

    private final PushMessaging pushMessaging;
    /**
     * Null until an init call; each later init replaces it.
     */
    private static PushMessaging instance = null;

    private MRGSPushMessaging(PushMessaging pushMessaging) {
        this.pushMessaging = pushMessaging;
    }

    public static PushMessaging getInstance() {
        return instance;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        instance = new MRGSPushMessaging(createInstance(platform));
    }

    /**
     * Lets a caller supply its own backend, wrapped the same way as the platform choice.
     */
    public static void init(PushMessaging pushMessaging) {
        MRGSLog.function();
        instance = new MRGSPushMessaging(pushMessaging);
    }

    private static PushMessaging createInstance(MRGSPlatform platform) {
        try {
            if (platform == MRGSPlatform.HUAWEI) {
                return new HuaweiPushMessaging();
            } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
                return new FacebookPushMessaging();
            } else {
                return new GooglePushMessaging();
            }
        } catch (Throwable t) {
            MRGSLog.vp(TAG + " createInstance, failed: " + t);
            return new FakePushMessaging();
        }
    }

    @Override
    public void initialize(Context context) {
        pushMessaging.initialize(context);
    }

    @Override
    public void getToken(Consumer<String> callback) {
        pushMessaging.getToken(callback);
    }
}
