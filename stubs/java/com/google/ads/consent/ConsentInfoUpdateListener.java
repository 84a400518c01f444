package com.google.ads.consent;

/**
 * Stand-in for the Google consent library's ConsentInfoUpdateListener (not the real library).
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
