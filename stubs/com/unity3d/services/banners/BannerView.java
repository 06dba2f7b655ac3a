/*
 * Stand-in for the Unity Ads 3.x banner (see com.unity3d.ads.UnityAds): an empty view, since no
 * ad ever loads.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    public void load() {
    }
}
