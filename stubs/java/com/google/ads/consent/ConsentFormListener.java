package com.google.ads.consent;

/**
 * Stand-in for the Google consent library's ConsentFormListener (not the real library):
 * ConsentForm's callbacks, each doing nothing unless overridden.
 */
public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
