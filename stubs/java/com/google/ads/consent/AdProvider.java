package com.google.ads.consent;

/**
 * Stand-in for the Google consent library's AdProvider (not the real library): an ad technology
 * provider; the stand-in ConsentInformation lists none.
 */
public class AdProvider {
}
