/*
 * Stand-in for the in-app billing helper's IabResult, which comes with the app store's billing
 * library. Billing can't be had here; written from PaymentKit's calls.
 */
package com.android.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
