package games.my.mrgs.advertising;

/**
 * A full-screen cross-promo advert: load a campaign, then show it over the game's current activity.
 */
public interface MRGSAdvert {

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    void loadContent();

    boolean canShowContent();

    void showContent();

    void showContent(String placement);
}
