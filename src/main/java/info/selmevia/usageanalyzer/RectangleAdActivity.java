/*
 * Decides whether a medium-rectangle ad should appear, then requests consent, builds the ad and
 * loads it into adRelativeLayout. showAds first checks an adEnabled switch and then the purchase
 * flags, connectivity and platform level. On KitKat or later, allowed ads always go through
 * ConsentHelper, with no usage-stats check. The consent callbacks lead either to loadAdIfAllowed
 * or to UpgradeActivity. hideAds collapses an outer holder as well as the inner layout, and the
 * shared adView field follows the activity's pause, resume and destroy callbacks.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.chaoji.useing.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class RectangleAdActivity extends AppCompatActivity {

    /**
     * Checked in showAds before the purchase and network checks; while false, ads stay hidden
     * whatever was bought. Nothing in this class sets it to false.
     */
    private boolean adEnabled = true;

    private AdView adView;
    private RelativeLayout adContainer;
    /**
     * Context from showAds, used for the consent callbacks and to construct the AdView.
     */
    private Context context;

    public void showAds(Context context) {
        this.context = context;

        if (context == null) {
            return;
        }

        // A content view without adRelativeLayout makes showAds return without touching
        // visibility.
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);

        if (adLayout == null) {
            return;
        }

        // This check comes after the layout lookup, so a disabled switch hides ads only when the
        // layout exists.
        if (!adEnabled) {
            hideAds();
            return;
        }

        adLayout.setVisibility(View.VISIBLE);

        boolean isConnected = AppUtils.isConnectedOrConnecting(context);

        // isBuyApp stays true only when neither purchase flag is set and the network is connected
        // or connecting.
        boolean isBuyApp = !AppPreferences.buyRemoveAd;

        if (AppPreferences.buyFullApp) {
            isBuyApp = false;
        }

        if (!isConnected) {
            isBuyApp = false;
        }
        if (AppUtils.isKitKatOrLater()) {
            if (isBuyApp) {
                // Both the Marshmallow and the pre-Marshmallow branch request consent, so the
                // version split changes nothing here.
                if (AppUtils.isMarshmallowOrLater()) {
                    // show ads
                    requestConsent();
                } else {
                    // show ads
                    requestConsent();
                }
            } else {
                hideAds();
            }
        } else {
            // Below KitKat, consent is skipped and the load is attempted directly.
            if (isBuyApp) {
                loadAdIfAllowed();
            } else {
                hideAds();
            }
        }
    }

    /**
     * The first Runnable continues to loadAdIfAllowed and the second opens UpgradeActivity while
     * the context field is still set.
     */
    private void requestConsent() {
        ConsentHelper.requestConsent(
                context,
                context.getString(R.string.privacy_policy_url),
                new Runnable() {
                    @Override
                    public void run() {
                        loadAdIfAllowed();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            Intent intent = new Intent();
                            intent.setClass(context, UpgradeActivity.class);
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    /**
     * Repeats the connectivity and removal checks because it can also run later from the consent
     * callback.
     */
    private void loadAdIfAllowed() {
        if (this == null) {
            return;
        }

        if (!AppUtils.isConnectedOrConnecting(context)) {
            hideAds();
            return;
        }

        if (!AppPreferences.buyRemoveAd) {
            loadRectangleAd();
        } else {
            hideAds();
        }
    }

    /**
     * Collapses the holder, the inner layout and the current AdView. showLayout later reveals only
     * the inner layout, so once the holder is collapsed here it stays hidden.
     */
    private void hideAds() {
        try {
            RelativeLayout adLayoutHolder = (RelativeLayout) findViewById(R.id.adRelativeLayoutHolder);
            if (adLayoutHolder != null) {
                adLayoutHolder.setVisibility(View.GONE);
            }

            RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }

            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the load listener; a null layout is ignored, and exceptions are printed instead
     * of thrown.
     */
    private void showLayout(RelativeLayout layout) {
        if (layout == null) {
            return;
        }

        try {
            layout.setVisibility(View.VISIBLE);

            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call makes a new MEDIUM_RECTANGLE AdView and adds it to the container; the earlier one
     * is only set to GONE.
     */
    private void loadRectangleAd() {
        try {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

            adView = new AdView(this.context);
            adView.setAdUnitId(MainActivity.adUnitId);

            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);

            // If the container is missing, the exception is caught below and nothing is loaded.
            adContainer = (RelativeLayout) findViewById(R.id.adRelativeLayout);
            adContainer.setVisibility(View.VISIBLE);

            adContainer.addView(adView);

            // Requests from these test device ids receive test ads.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9BA44518B0AF99300F69B1AFAC1B80D3")
                    .addTestDevice("661812C5DE016F158048AFAF92581027")
                    .addTestDevice("FA3320E16F93C4EA245A00FF75747C74")
                    .addTestDevice("72DAA376096FB0B3E85828FF426645AA")
                    .addTestDevice("35F0A3A61D9CD787D2C8174690267A07")
                    .addTestDevice("7848F2065E6B9B5F1F3385CE6FB46F26")
                    .addTestDevice("C7E955FECB8E1EE845367E37FE55E10B")
                    .addTestDevice("D8EC1A8E85749EB11DCAB0AF4AC29D99")
                    .addTestDevice("8CACDF90302C1DB330C6BC201BE5AD13")
                    .addTestDevice("30DD1B3F0D8E939BB830122F7521167D")
                    .addTestDevice("1406DDD421602EA238EB61758729E6E3")
                    .addTestDevice("505BDD91E382B78EB997DBFBE43E4B20");

            // While the consent form is still pending, the area is hidden and no request is sent,
            // though the new AdView is already attached.
            if (ConsentHelper.shouldShowConsentForm(context)) {
                hideAds();
                return;
            }

            // Stored consent is applied to the builder before build.
            ConsentHelper.applyAdConsent(context, adRequestBuilder);

            AdRequest adRequest = adRequestBuilder.build();

            // The ad area is shown only after a successful load; a failure hides it and logs the
            // error code.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    showLayout(adContainer);

                    Log.d("usageAnalyzer", "onAdLoaded");
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    hideAds();

                    Log.d("usageAnalyzer", "onAdFailedToLoad:" + i);
                }

                @Override
                public void onAdOpened() {
                    Log.d("usageAnalyzer", "onAdOpened");
                    super.onAdOpened();
                }
            });
            // Loading is asynchronous; results arrive only through the listener.
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from destroy are printed and swallowed.
     */
    private void destroyAd() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseAd() {
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeAd() {
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lifecycle callbacks are forwarded to the current AdView, if one exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAd();
    }
}
