package com.gaa.sdk.iap;

/** STAND-IN (ONEstore IAP SDK, not served): the store's answer to a request, a response code and a text. */
public class IapResult {
    private final int responseCode;
    private final String message;

    IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IapResult{" + responseCode + ", " + message + "}";
    }
}
