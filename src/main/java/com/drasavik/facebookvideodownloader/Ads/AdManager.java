package com.drasavik.facebookvideodownloader.Ads;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Loads the Audience Network banner and interstitial ads that the screens show.
 */
public class AdManager {
    // The publisher's placement ids of the app's ad units.
    private static final String BANNER_ID = "BANNER_PLACEMENT_ID";
    private static final String INTERSTITIAL_ID = "INTERSTITIAL_PLACEMENT_ID";

    /**
     * Holds the interstitial from the last load call until getFullAd hands it out. A newer load
     * call replaces one that was never handed out.
     */
    private InterstitialAd interstitialAd;

    /**
     * Puts a banner into the layout; the ad space is taken away when no banner can be had.
     */
    public void startBanner(LinearLayout banner, final RelativeLayout adSpace, Activity activity) {
        AdView adView = new AdView(activity, BANNER_ID, AdSize.BANNER_HEIGHT_50);
        banner.addView(adView);
        // The listener is set before loadAd, so both outcomes of this load reach it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Hides the whole ad space, not only the banner, so the layout keeps no empty
                // slot.
                adSpace.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adSpace.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adView.loadAd();
    }

    /**
     * Loads an interstitial that getFullAd hands out once it is loaded.
     */
    public void FullAdsLoad(Activity activity) {
        // No listener is set here; the ad is shown only by a caller of getFullAd.
        interstitialAd = new InterstitialAd(activity, INTERSTITIAL_ID);
        interstitialAd.loadAd();
    }

    /**
     * Loads an interstitial and shows it as soon as it is loaded.
     */
    public void FullAdLoadShow(Activity activity) {
        interstitialAd = new InterstitialAd(activity, INTERSTITIAL_ID);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Goes through getFullAd so the ad also leaves the field. It gets null, and shows
                // nothing, if a later load call has already put a new, unloaded ad there.
                InterstitialAd loaded = getFullAd();
                if (loaded != null) {
                    loaded.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Returns the loaded interstitial, or null; an ad is handed out once, since the caller shows it.
     */
    public InterstitialAd getFullAd() {
        InterstitialAd loaded = interstitialAd;
        // An ad still loading stays in the field, so a later call can get it once it has loaded.
        if (loaded == null || !loaded.isAdLoaded()) {
            return null;
        }
        interstitialAd = null;
        return loaded;
    }
}
