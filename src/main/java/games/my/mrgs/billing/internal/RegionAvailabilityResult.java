/*
 * Reads a region-availability JSON answer once, in the constructor, into two immutable fields that
 * back the region result interface.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult;

import org.json.JSONObject;

/** The back end's region answer: {"available": bool, "countryCode": "DE"}. */
public final class RegionAvailabilityResult implements MRGSMyGamesBillingRequestRegionResult {
    private final boolean available;
    @Nullable
    private final String countryCode;

    public RegionAvailabilityResult(JSONObject response) {
        // A missing or non-boolean "available" reads as false.
        available = response.optBoolean("available");
        // isNull is true both for a missing key and for a JSON null, so either gives a null
        // country; any other value is read as a string.
        countryCode = response.isNull("countryCode") ? null : response.optString("countryCode");
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Nullable
    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "RegionAvailabilityResult{available=" + available + ", countryCode=" + countryCode + "}";
    }
}
