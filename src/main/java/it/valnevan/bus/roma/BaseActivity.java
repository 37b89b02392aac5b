/*
 * Collects helpers every screen shares on top of AlertActivity: action bar subtitle setters,
 * wrappers for alerts and errors, a parallel task runner, and a two-step ads consent flow.
 * checkConsent asks the consent service for the stored status of the one publisher id. Only when
 * the answer is UNKNOWN and the request may come from the EEA does it call showConsentForm. That
 * method builds a form with personalized and non-personalized options, loads it, and shows it from
 * the load callback. The form is kept in a field because that callback shows it later.
 */
package it.valnevan.bus.roma;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the app's screens: the toolbar, alerts and up navigation of AlertActivity, plus task
 * execution, action bar texts and the ads consent form.
 */
public class BaseActivity extends AlertActivity {

    private static final String TAG = "BaseActivity";
    private static final String PUBLISHER_ID = "pub-0000000000000000";
    private static final String PRIVACY_URL = "http://app.example/privacy";

    /**
     * Assigned in showConsentForm before load() and read in onConsentFormLoaded; each call to
     * showConsentForm replaces it with a new form.
     */
    private ConsentForm consentForm;

    protected void setActionBarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(resId);
        }
    }

    protected void setSubtitle(CharSequence subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Forwards to AlertActivity's showMessageRes; the finish flag is passed on unchanged.
     */
    protected void showAlert(int resId, boolean finish) {
        showMessageRes(resId, finish);
    }

    void showExceptionDialog(Exception e) {
        showError(e);
    }

    /**
     * THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one after another on the default
     * serial executor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected <T> void executeTask(AsyncTask task, T... params) {
        // The task is raw, so params pass unchecked; an AsyncTask runs only once, and a second
        // execute throws IllegalStateException.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Asks for the form only while no choice is stored and the user may be in the EEA.
     */
    protected void checkConsent() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The update is asynchronous, and one of the listener methods runs later; on failure the
        // error is only logged and no form is shown.
        consentInformation.requestConsentInfoUpdate(new String[]{PUBLISHER_ID}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // A status stored by an earlier form close, such as PERSONALIZED, skips the form;
                // only UNKNOWN together with an EEA-or-unknown location shows it.
                if (consentStatus == ConsentStatus.UNKNOWN && consentInformation.isRequestLocationInEeaOrUnknown()) {
                    showConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.w(TAG, errorDescription);
            }
        });
    }

    /**
     * Loads the consent form and shows it once loaded; the choice made is stored.
     */
    public void showConsentForm() {
        URL privacyUrl;
        try {
            // If the constant ever fails to parse, the error is logged and no form is built or
            // loaded.
            privacyUrl = new URL(PRIVACY_URL);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Loading ends asynchronously; if the activity is finishing by then, the
                        // form is never shown for this call.
                        if (!isFinishing()) {
                            consentForm.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Storing the choice makes the next checkConsent see a status other than
                        // UNKNOWN, so the form is not offered again.
                        ConsentInformation.getInstance(BaseActivity.this).setConsentStatus(consentStatus);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.w(TAG, errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Nothing appears until onConsentFormLoaded; load errors reach onConsentFormError and are
        // only logged.
        consentForm.load();
    }
}
