/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (a host library this machine lacks): no ads
 * are fetched, so there is nothing to initialize.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
