/*
 * Stand-in for the app's ad loader (Facebook, AdMob and MoPub ads). Ad services are not rebuilt
 * here: it takes the ids and the parent view the app passes and shows no ad.
 */
package com.fast.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdsLoader {

    public AdsLoader(Context context) {
    }

    public void setFaceBookId(String id) {
    }

    public void setAdMobId(String id) {
    }

    public void setMoPubId(String id) {
    }

    public void setAdViewParent(ViewGroup parent) {
    }

    public void loadAllAds() {
    }

    public void loaderNativeAdMobAd() {
    }

    public void destroy() {
    }
}
