/*
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter (a host library this machine lacks): only
 * its class is used, as the key of network extras.
 */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class AdMobAdapter implements MediationAdapter {
}
