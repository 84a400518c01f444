package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (not the real library): only the key under which
 * AdRequest.Builder.addNetworkExtrasBundle files the AdMob extras.
 */
public final class AdMobAdapter {
}
