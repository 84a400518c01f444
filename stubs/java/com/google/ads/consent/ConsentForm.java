/*
 * Works without the network: load reports onConsentFormLoaded at once, and show opens even if load
 * was never called. The library instead fetches the form during load, and reports
 * onConsentFormError if show comes before that load finishes.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google consent library's ConsentForm (not the real library): a plain dialog
 * listing the options the Builder enabled. A chosen status is kept in ConsentInformation and
 * reported to onConsentFormClosed. Nothing is fetched from the privacy policy URL.
 */
public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        final List<String> labels = new ArrayList<String>();
        final List<ConsentStatus> statuses = new ArrayList<ConsentStatus>();
        if (builder.personalized) { labels.add("Personalized ads"); statuses.add(ConsentStatus.PERSONALIZED); }
        if (builder.nonPersonalized) { labels.add("Non-personalized ads"); statuses.add(ConsentStatus.NON_PERSONALIZED); }
        if (builder.adFree) { labels.add("Ad-free"); statuses.add(null); }
        new AlertDialog.Builder(builder.context)
                .setTitle(builder.privacyPolicyUrl.toString())
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ad-free gives no consent, so the status held stays.
                        ConsentInformation information = ConsentInformation.getInstance(builder.context);
                        boolean adFree = statuses.get(which) == null;
                        if (!adFree) information.consentStatus = statuses.get(which);
                        builder.listener.onConsentFormClosed(information.consentStatus, adFree);
                    }
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {

        private final Context context;
        private final URL privacyPolicyUrl;
        private ConsentFormListener listener = new ConsentFormListener() { };
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyPolicyUrl) {
            if (privacyPolicyUrl == null) throw new IllegalArgumentException("privacy policy URL is null");
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
