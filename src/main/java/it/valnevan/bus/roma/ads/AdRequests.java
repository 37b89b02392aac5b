/*
 * Builds AdMob requests that respect the user's stored consent and loads them into a view. loadAd
 * reads the consent status from the Consent SDK using the view's own context and registers the
 * listed test devices. Unless consent is PERSONALIZED, it adds the non-personalized flag to the
 * AdMob network extras.
 */
package it.valnevan.bus.roma.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdRequests {

    /**
     * Consent is read again for each request, so a change in consent applies from the next load.
     */
    private static AdRequest buildAdRequest(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        // The registered test devices get test ads instead of live ones.
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("ADB874E5B0009AB7858279FC2E1B8271")
                .addTestDevice("44BAC599C9E60FFCA18C8268D13BE449")
                .addTestDevice("D680753AE84FB6E10D05E1A161A824F9");
        // Without personalized consent, request non-personalized ads
        if (consentStatus != ConsentStatus.PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public static void loadAd(AdView mAdView) {
        mAdView.loadAd(buildAdRequest(mAdView.getContext()));
    }
}
