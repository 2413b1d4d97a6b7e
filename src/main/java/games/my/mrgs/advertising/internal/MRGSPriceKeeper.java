package games.my.mrgs.advertising.internal;

import android.content.Context;

/**
 * Prepared by the module at its start. Nothing in the SDK asks it for anything, so preparing it
 * does nothing more.
 */
final class MRGSPriceKeeper {

    private static final MRGSPriceKeeper instance = new MRGSPriceKeeper();

    private MRGSPriceKeeper() {
    }

    static MRGSPriceKeeper getInstance() {
        return instance;
    }

    void prepare(Context context) {
    }
}
