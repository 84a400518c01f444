/*
 * Asks the ads consent SDK for the user's status, stores it in MainActivity.consentStatus and
 * records whether the request comes from the EEA or an unknown location. Inside that area with an
 * UNKNOWN status, it builds a consent form offering personalized, non-personalized and ad-free
 * choices, and shows it once loading finishes. The caller's onDone runs when no form is needed or
 * after the user picks a non-ad-free option, and onAdFree runs if ad-free is chosen.
 * shouldShowConsentForm and applyAdConsent give meaningful answers only after an update callback
 * has stored a status.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the consent flow for ads. Results live in static state (inEeaOrUnknown and
 * MainActivity.consentStatus) that shouldShowConsentForm and applyAdConsent read later.
 */
public class ConsentHelper {

    /**
     * Starts true, so until an update succeeds, shouldShowConsentForm and applyAdConsent decide on
     * the consent status alone.
     */
    public static boolean inEeaOrUnknown = true;

    /**
     * Returns at once and reports through the listener callbacks. A null context, or an exception
     * while starting the update, returns without running onDone or onAdFree; the exception is only
     * printed.
     */
    public static void requestConsent(final Context context, final String privacyUrl, final Runnable onDone, final Runnable onAdFree) {
        if (context == null) return;
        try {

            final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            String[] publisherIds = {"pub-0000000000000000"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                // Kept as a field so onConsentFormLoaded can call show on the same instance that
                // showConsentForm built.
                public ConsentForm form = null;

                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Stored before branching so that isConsentUnknown, called just below, reads
                    // this new status rather than an older one.
                    MainActivity.consentStatus = consentStatus;

                    Log.d("usageAnalyzer", "*** adProviders: " + ConsentInformation.getInstance(context).getAdProviders().size());
                    // User's consent status successfully updated.

                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        inEeaOrUnknown = true;
                        Log.d("usageAnalyzer", "*** IN EEA / UNKNOWN LOCATION");
                        Log.d("usageAnalyzer", "*** onConsentInfoUpdated: " + consentStatus.toString());
                        // For example, UNKNOWN opens the form and onDone waits until the form
                        // closes, while PERSONALIZED or NON_PERSONALIZED runs onDone right away.
                        if (isConsentUnknown()) {
                            showConsentForm(context);

                        } else {
                            if (onDone != null) onDone.run();
                        }
                    } else {
                        // With inEeaOrUnknown false, shouldShowConsentForm returns false and
                        // applyAdConsent leaves requests unchanged.
                        inEeaOrUnknown = false;
                        Log.d("usageAnalyzer", "*** NOT IN EEA");
                        if (onDone != null) onDone.run();
                    }
                }

                // No callback runs here, so a caller waiting on onDone waits forever, and
                // inEeaOrUnknown keeps its previous value.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.

                    Log.d("usageAnalyzer", "*** onFailedToUpdateConsentInfo: " + errorDescription);
                }

                private void showConsentForm(Context context) {
                    Log.d("usageAnalyzer", "*** showConentDialog... ");

                    // If privacyUrl is malformed, the exception is printed and the builder
                    // receives a null URL.
                    URL privacyUrlObj = null;
                    try {
                        privacyUrlObj = new URL(privacyUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    form = new ConsentForm.Builder(context, privacyUrlObj)
                            .withListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormLoaded() {
                                    Log.d("usageAnalyzer", "*** onConsentFormLoaded");
                                    // Consent form loaded successfully.

                                    try {
                                        // Any exception from show is printed and swallowed, which
                                        // leaves the form unshown and runs neither callback.
                                        form.show();
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConsentFormOpened() {
                                    Log.d("usageAnalyzer", "*** onConsentFormOpened");
                                    // Consent form was displayed.
                                }

                                @Override
                                public void onConsentFormClosed(
                                        ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                    // Replaces the status stored at update time with the user's
                                    // choice, so later applyAdConsent calls act on that choice.
                                    MainActivity.consentStatus = consentStatus;
                                    Log.d("usageAnalyzer", "*** onConsentFormClosed");
                                    // Consent form was closed.

                                    if (userPrefersAdFree) {
                                        if(onAdFree != null) onAdFree.run();
                                    } else {

                                        // Only the two explicit choices run onDone; any other
                                        // status, such as UNKNOWN, closes the form with neither
                                        // callback run.
                                        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED) == true) {
                                            if (onDone != null) onDone.run();

                                        } else if (consentStatus.equals(ConsentStatus.PERSONALIZED) == true) {
                                            if (onDone != null) onDone.run();

                                        }

                                    }
                                }

                                @Override
                                public void onConsentFormError(String errorDescription) {
                                    Log.d("usageAnalyzer", "*** onConsentFormError: " + errorDescription);
                                    // Consent form error.
                                }
                            })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .withAdFreeOption()
                            .build();

                    form.load();
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no status stored yet, equals is called on null and throws; the catch prints it and the
     * method returns true, so an unset status counts as unknown.
     */
    public static boolean isConsentUnknown() {
        try {
            if (MainActivity.consentStatus.equals(ConsentStatus.UNKNOWN) == true) return true;
            return false;
        }catch (Exception e) {
            e.printStackTrace();

        }
        return true;
    }

    /**
     * False whenever inEeaOrUnknown is false; otherwise the same as isConsentUnknown().
     */
    public static boolean shouldShowConsentForm(final Context context) {
        try {
            if(false == inEeaOrUnknown) return false;

            return isConsentUnknown();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes the builder only when consent is NON_PERSONALIZED, which adds npa=1. PERSONALIZED
     * leaves it as is, and so does any null input, an unset status, a request outside the EEA or
     * unknown consent.
     */
    public static void applyAdConsent(final Context context, AdRequest.Builder b) {

        if (context == null || b == null) return;

        // Leaving early here keeps a null status out of isConsentUnknown, which would also return
        // true but only after catching and printing an exception.
        if(null==MainActivity.consentStatus) return;
        if(false == inEeaOrUnknown) return;
        if(ConsentHelper.isConsentUnknown()) {
            return;
        }

        Bundle extras = null;
        // For example, NON_PERSONALIZED attaches a bundle with npa "1" to the AdMob adapter's
        // extras, while PERSONALIZED leaves extras null and only logs PA.
        if (MainActivity.consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
            extras = new Bundle();
            extras.putString("npa", "1");
        }

        // NPA: Non-Personalized Ads
        // PA: Personalized Ads

        if(extras!=null) {
            Log.d("usageAnalyzer", "*** NPA");
            b.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        else {
            Log.d("usageAnalyzer", "*** PA");
        }
    }
}
