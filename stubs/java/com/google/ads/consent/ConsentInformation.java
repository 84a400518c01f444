package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google consent library's ConsentInformation (not the real library), one per
 * process. An update asks no server: it answers with the status held (UNKNOWN at first) and
 * finds the request in the EEA or outside it as the phone's region says, with no ad providers.
 */
public class ConsentInformation {

    private static ConsentInformation instance;

    /** Whether the phone is in the EEA; set by the phone it runs on (outside it unless told). */
    public static boolean phoneInEea;

    /**
     * The status is held in memory only, so it is UNKNOWN again in a new process, whereas the
     * library keeps the status in the app's preferences.
     */
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private boolean inEeaOrUnknown = true;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        inEeaOrUnknown = phoneInEea;
        listener.onConsentInfoUpdated(consentStatus);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<AdProvider>();
    }
}
