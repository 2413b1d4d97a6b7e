package games.my.mrgs.showcase;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * The showcase: a screen listing the campaigns of one roller (banners and videos of other games).
 * The SDK loads its content at the app's first start; showContent opens it over the current
 * activity.
 */
public abstract class MRGSShowcase {
    protected static final String TAG = "MRGSShowcase";

    private static MRGSShowcase instance;

    public static synchronized MRGSShowcase getInstance() {
        if (instance == null) {
            instance = new MRGSShowcaseImpl(MRGService.getAppContext());
        }
        return instance;
    }

    /** Gets the number of new campaigns, at once if a count is waiting. */
    public abstract void setNewContentListener(OnNewContentListener listener);

    public abstract void setShowListener(OnShowListener listener);

    /** True when the first banners are in the cache. */
    public abstract boolean canShowContent();

    public abstract void showContent();

    /** Forgets the loaded roller, the stored state and the cached files. */
    public abstract void clearLoadedData();

    public abstract void clearCache();

    public interface OnNewContentListener {
        void onNewContent(int count);
    }

    public interface OnShowListener {
        void onShowFinished();
    }
}
