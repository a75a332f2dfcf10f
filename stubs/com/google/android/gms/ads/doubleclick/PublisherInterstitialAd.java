// Stands in for Google Mobile Ads' PublisherInterstitialAd (play-services-ads, not used here): no ad is
// ever available, so isLoaded stays false and show does nothing. Callers set no listener.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

public class PublisherInterstitialAd {

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(PublisherAdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
