/*
 * Keeps the map passed to the constructor and returns that same reference unparsed; it may be
 * null, so readers must check it before use.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

/** The server's answer to an integration-check request. */
public final class CheckIntegrationResult {

    @Nullable
    private final MRGSMap originalResponse;

    public CheckIntegrationResult(@Nullable MRGSMap originalResponse) {
        this.originalResponse = originalResponse;
    }

    @Nullable
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }
}
