package games.my.mrgs.advertising;

import games.my.mrgs.advertising.internal.MRGSAdverts;

/**
 * The game's entry to the adverts: the default one, created at the module's start, or a new one.
 */
public final class MRGSAdvertisingFactory {

    private MRGSAdvertisingFactory() {
    }

    public static MRGSAdvert getMRGSAdvertising() {
        return MRGSAdverts.getDefault();
    }

    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {
        return MRGSAdverts.newInstance(onlyVideo);
    }
}
