package com.google.ads.consent;

/**
 * Stand-in for the Google consent library's ConsentStatus (not the real library).
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
