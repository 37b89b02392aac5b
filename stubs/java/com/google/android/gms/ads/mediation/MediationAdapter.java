/*
 * Stand-in for the Google Mobile Ads SDK's MediationAdapter type (a host library this machine
 * lacks), named by AdRequest.Builder.addNetworkExtrasBundle.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
