package games.my.mrgs.internal.integration;

/** A module that adds to the integration-check request and reads its result. */
public interface OnIntegrationInterceptor {

    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult result);
}
