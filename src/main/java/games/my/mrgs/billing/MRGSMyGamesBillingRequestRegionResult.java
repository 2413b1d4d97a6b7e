package games.my.mrgs.billing;

import androidx.annotation.Nullable;

/** Whether MyGames billing is open in a region, and the country the back end decided it for. */
public interface MRGSMyGamesBillingRequestRegionResult {
    boolean isAvailable();

    @Nullable
    String getCountryCode();
}
