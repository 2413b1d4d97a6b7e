package games.my.mrgs.billing;

import androidx.annotation.Nullable;

/** A region check of MyGames billing for a country the game names (besides the store's country). */
public final class MRGSMyGamesBillingRequestRegionParams {
    @Nullable
    private final String storeCountryCode;

    /** @param storeCountryCode ISO 3166 alpha-2 code, e.g. "DE"; null for the store's country only */
    public MRGSMyGamesBillingRequestRegionParams(@Nullable String storeCountryCode) {
        this.storeCountryCode = storeCountryCode;
    }

    @Nullable
    public String getStoreCountryCode() {
        return storeCountryCode;
    }
}
